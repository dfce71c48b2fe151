package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps GoogleMap. The map renderer is not rebuilt: the map keeps its markers,
 * circles, camera and zoom bounds. animateCamera moves the camera at once, its zoom kept within
 * the zoom preferences. A tap on a marker (from SupportMapFragment's view) goes to the marker
 * click listener.
 */
public class GoogleMap implements Marker.Owner {

    private static final String TAG = "GoogleMap";

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();

    private float minZoom = 2.0f;
    private float maxZoom = 21.0f;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), minZoom);

    private OnMarkerClickListener onMarkerClickListener;

    /**
     * Told when markers or the camera change, so the view showing the markers follows.
     */
    private Runnable onChangeListener;

    GoogleMap() {
    }

    /**
     * Returns whether the style is a valid JSON style array; an invalid one is not applied.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            return true;
        }
        try {
            new JSONArray(style.getJson());
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Map style is not a valid JSON style array", e);
            return false;
        }
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
        if (maxZoom < minZoom) {
            maxZoom = minZoom;
        }
        moveCamera(cameraPosition);
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
        if (minZoom > maxZoom) {
            minZoom = maxZoom;
        }
        moveCamera(cameraPosition);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * This stub has no main-thread check; the real map throws IllegalStateException when called
     * from another thread.
     */
    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update.position);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    @Override
    public void onMarkerMoved(Marker marker) {
        changed();
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        if (markers.remove(marker)) {
            changed();
        }
    }

    List<Marker> getMarkers() {
        return markers;
    }

    void setOnChangeListener(Runnable listener) {
        onChangeListener = listener;
    }

    void onMarkerTapped(Marker marker) {
        if (onMarkerClickListener != null) {
            // The returned value is ignored here. On false, the real map centres the camera on the
            // marker and opens its info window.
            onMarkerClickListener.onMarkerClick(marker);
        }
    }

    private void moveCamera(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        cameraPosition = new CameraPosition(position.target, zoom);
        changed();
    }

    private void changed() {
        if (onChangeListener != null) {
            onChangeListener.run();
        }
    }
}
