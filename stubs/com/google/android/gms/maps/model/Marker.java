package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps Marker: a marker held by its map. Moving or removing it tells the map.
 */
public final class Marker {

    /**
     * What the map does when one of its markers moves or is removed.
     */
    public interface Owner {

        void onMarkerMoved(Marker marker);

        void onMarkerRemoved(Marker marker);
    }

    private final Owner owner;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private LatLng position;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        owner.onMarkerMoved(this);
    }

    public void remove() {
        owner.onMarkerRemoved(this);
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
