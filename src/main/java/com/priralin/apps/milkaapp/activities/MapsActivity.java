/*
 * Shows a styled map centred on the device's location, with a shaded 50 m circle around it.
 * Markers for landmarks and for randomly scattered points use icons that show whether they lie
 * inside that circle. The map must be ready before location work starts: onMapReady sets up the
 * map and circle, then calls initLocationUpdates, which asks for permission if needed, builds the
 * location request and starts updates. Each fix moves the user marker and circle, and the first
 * fix places all markers. Later fixes swap icons as markers cross the circle edge. Tapping a
 * marker inside the circle opens the scanner with that type's experience id once camera permission
 * is granted.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.model.landmarks.Landmark;
import com.priralin.apps.milkaapp.service.MilkaService;
import com.priralin.apps.milkaapp.utils.PermissionHelper;
import com.priralin.apps.milkaapp.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MapsActivity extends MilkAppActivity implements OnMapReadyCallback {
    /**
     * Zoom limits for the map; centring uses the initial zoom, which is the closest allowed, 18.5.
     */
    private final static float ZOOM_MIN = 15.5f;
    private final static float ZOOM_MAX = 18.5f;
    private final static float ZOOM_INITIAL = ZOOM_MAX;
    /**
     * Radius in meters of the shaded circle, and the distance within which a marker counts as
     * clickable.
     */
    private final static int CLICKABLE_RATIO_IN_METERS = 50;
    /**
     * Radius in meters over which random markers after the first two are scattered.
     */
    private final static int ALL_EXPERIENCES_RATIO_IN_METERS = 2000;
    /**
     * Halved to give the number of random markers, 100, that are added on the first fix.
     */
    private final static int MAX_MARKERS = 200;

    private GoogleMap map;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Loaded once in onCreate and turned into markers only on the first location fix.
     */
    private List<Landmark> landmarks;
    /**
     * Every placed marker with its type and clickability; the click listener looks markers up
     * here, so a marker not in this map ignores taps.
     */
    private Map<Marker, MarkerInfo> markers;
    /**
     * Fourteen icons in enabled/disabled pairs; their order must match the indices used in
     * getBitmapDescriptorByType.
     */
    private List<BitmapDescriptor> markerBitmapDescriptors;

    /**
     * Created in onMapReady at 0,0 and moved on each fix; updateMyCurrentLocationLandmark relies
     * on it already existing.
     */
    private Circle clickableArea = null;
    /**
     * Created on the first fix; while it is null, centerAtMyLocation does nothing.
     */
    private Marker myLocationMarker = null;
    /**
     * Last fix seen by the location callback, used to measure how far the device has moved.
     */
    private Location previousLocation = null;

    /**
     * Set while updateMarkers runs, so a nested call returns at once.
     */
    private boolean updatingMarkers = false;
    /**
     * When true, landmark markers are created clickable whatever their distance, and new fixes do
     * not call updateMarkers; it starts false.
     */
    private boolean allowClickOutsideClickableArea = false;

    /**
     * Per-marker state: type chooses the icon and experience id, and clickable records which icon
     * variant is showing, so updateMarkers can tell when the icon must change.
     */
    class MarkerInfo {
        public int type;
        public boolean clickable;

        public MarkerInfo(int type, boolean clickable) {
            this.type = type;
            this.clickable = clickable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setupToolbar("MAPA");

        markerBitmapDescriptors = new ArrayList<>();
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_disable));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_open25));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_open25_disable));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_365));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_365_disable));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_portal));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_portal_disable));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_boxes));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_boxes_disable));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_memotest));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_memotest_disable));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_puzzle));
        markerBitmapDescriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_puzzle_disable));

        landmarks = MilkaService.getLandmarks(this);
        markers = new HashMap<>();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the first location in the batch is used; on the first fix previousLocation
                // is null, so the change counts as 0 and the camera is not moved here.
                Location location = locationResult.getLocations().get(0);
                float locationChangeInMeter = previousLocation == null ? 0 : location.distanceTo(previousLocation);

                if(map != null) {
                    // The camera follows the user only after a move of more than 5 m and keeps the
                    // current zoom, so small jitter leaves the view alone.
                    if(locationChangeInMeter > 5.0f)
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), map.getCameraPosition().zoom));
                    updateMyCurrentLocationLandmark(location);
                }
                previousLocation = location;

                // Icons are checked against the new position only while clicks are limited to the
                // circle.
                if(!allowClickOutsideClickableArea)
                    updateMarkers(location);
            }
        };

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later; until then map is null and no location updates have been
        // requested.
        mapFragment.getMapAsync(this);
    }

    /**
     * Picks the icon for a type and state: for example, type 101 that is not clickable gives index
     * 9, and any unknown type uses the plain pair at indices 0 and 1.
     */
    private BitmapDescriptor getBitmapDescriptorByType(int type, boolean clickable) {
        BitmapDescriptor bitmapDescriptor;

        // Each type has its enabled icon followed by its disabled one
        switch (type) {
            case 2:
                bitmapDescriptor = this.markerBitmapDescriptors.get(clickable ? 2 : 3);
                break;
            case 3:
                bitmapDescriptor = this.markerBitmapDescriptors.get(clickable ? 4 : 5);
                break;
            case 100:
                bitmapDescriptor = this.markerBitmapDescriptors.get(clickable ? 6 : 7);
                break;
            case 101:
                bitmapDescriptor = this.markerBitmapDescriptors.get(clickable ? 8 : 9);
                break;
            case 102:
                bitmapDescriptor = this.markerBitmapDescriptors.get(clickable ? 10 : 11);
                break;
            case 103:
                bitmapDescriptor = this.markerBitmapDescriptors.get(clickable ? 12 : 13);
                break;

            default:
                bitmapDescriptor = this.markerBitmapDescriptors.get(clickable ? 0 : 1);
                break;
        }

        return bitmapDescriptor;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Does nothing until initLocationUpdates has created locationRequest, so on the first
        // resume updates start from onMapReady instead; later resumes restart the updates stopped
        // in onPause.
        startLocationUpdates();
        // Re-centres only if the user marker already exists from an earlier fix.
        centerAtMyLocation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the callback stops fixes while the screen is hidden; onResume asks for them
        // again.
        stopLocationUpdates();
    }

    public void startLocationUpdates() {
        if(fusedLocationClient != null && locationRequest != null) {
            // Fixes are delivered on the calling thread's looper, the main thread here, so the
            // callback can work on the map directly.
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    Looper.myLooper());
        }
    }

    public void stopLocationUpdates() {
        if(fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Utils.log("onMapReady:" + googleMap);

        map = googleMap;

        // Map init
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        map.setMinZoomPreference(ZOOM_MIN);
        map.setMaxZoomPreference(ZOOM_MAX);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);


        // Marker click opens the scanner for clickable markers
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                final MarkerInfo markerInfo = markers.get(marker);

                // Markers not in the map, such as the user marker, consume the tap and do nothing.
                if(markerInfo == null)
                    return true;

                // A clickable marker returns false, so the map also applies its default tap
                // behaviour, and the scanner opens only once camera permission is granted; a
                // disabled marker returns true and the tap is swallowed.
                if(markerInfo.clickable) {
                    checkCameraPermissionAndContinue(new com.priralin.apps.milkaapp.activities.MilkAppActivity.OnPermissionRequested() {
                        @Override
                        public void onPermissionGranted() {
                            startScanWithExperienceId(getExperienceIdForType(markerInfo.type));
                        }
                        @Override
                        public void onPermissionDenied() { }
                    });
                    return false;
                }
                return true;
            }
        });

        // Center button
        findViewById(R.id.mapCenterImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerAtMyLocation();
            }
        });
        // end center button

        // clickable area
        CircleOptions circleOptions = new CircleOptions().center(new LatLng(0,0))
                .radius(CLICKABLE_RATIO_IN_METERS)
                .strokeWidth(0)
                .strokeColor(Color.argb(60, 88, 67, 139))
                .fillColor(Color.argb(60, 88, 67, 139))
                .clickable(true);
        // Must exist before initLocationUpdates runs at the end of this method, because every fix
        // handler calls setRadius and setCenter on it; stroke width 0 leaves only the translucent
        // fill.
        this.clickableArea = map.addCircle(circleOptions);
        // end clickable area

        initLocationUpdates();
    }

    public void centerAtMyLocation() {
        // Centres on the user marker's last position rather than asking for a new fix, and always
        // at ZOOM_INITIAL, which replaces any zoom the user chose.
        if(this.map == null || this.myLocationMarker == null || this.myLocationMarker.getPosition() == null)
            return;
        LatLng location = this.myLocationMarker.getPosition();
        final CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.zoom(ZOOM_INITIAL);
        builder.target(location);
        this.map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    private void startScanWithExperienceId(String experienceId) {
        Intent intent = new Intent(MapsActivity.this, ScanActivity.class);
        // The extras name the experience to start with and set the mode flag to true.
        intent.putExtra("com.priralin.initial.experience.id", experienceId);
        intent.putExtra("com.priralin.initial.mode", true);
        startActivity(intent);
    }


    @SuppressWarnings("MissingPermission")
    private void initLocationUpdates() {
        // If permission is missing, only the request is made here; locationRequest stays null
        // until the permission is granted and this runs again.
        if(PermissionHelper.needsToRequestLocationPermissions(this)) {
            checkLocationPermissionAndContinue(new OnPermissionRequested() {
                @Override
                public void onPermissionGranted() {
                    initLocationUpdates();
                }
                @Override
                public void onPermissionDenied() { }
            });
        } else {
            // read last location
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location lastLocation) {
                            // Got last known location. In some rare situations this can be null.
                            if (lastLocation != null) {
                                // The last known fix moves the camera and may create the user
                                // marker and all other markers before the first live update
                                // arrives.
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), ZOOM_INITIAL));
                                updateMyCurrentLocationLandmark(lastLocation);
                            }
                        }
                    });

            // Updates are requested every 5 s, at most every 2 s, with high accuracy; the request
            // must exist before startLocationUpdates does anything.
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(2000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            startLocationUpdates();
        }
    }

    private void populateMarkers(List<Landmark> landmarks, Location location) {
        // With no landmarks nothing is placed, not even the random markers.
        if(landmarks == null)
            return;

        for(int i = 0; i < landmarks.size(); i++) {
            Landmark landmark = landmarks.get(i);
            LatLng position;
            BitmapDescriptor bitmapDescriptor;
            boolean isClickable = true;

            // Distance is checked only when a fix is known and clicks are limited to the circle;
            // otherwise the landmark starts clickable.
            if(!this.allowClickOutsideClickableArea && location != null)
                isClickable = this.distBetween(landmark.getLatitude(), landmark.getLongitude(), location.getLatitude(), location.getLongitude()) <= CLICKABLE_RATIO_IN_METERS;

            bitmapDescriptor = getBitmapDescriptorByType(landmark.getType(), isClickable);

            // A landmark whose type yields no icon is skipped and never added to markers.
            if(bitmapDescriptor != null) {
                position = new LatLng(landmark.getLatitude(), landmark.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions().position(position).icon(bitmapDescriptor);
                Marker marker = map.addMarker(markerOptions);
                markers.put(marker, new MarkerInfo(landmark.getType(), isClickable));
            }
        }

        // Adds 100 random markers around the same fix.
        generateRandomMarkersForType(location, MAX_MARKERS/2);
    }

    private void generateRandomMarkersForType(Location location, int markerCount) {
        Random rand = new Random();
        // Each random marker takes one of these four types with equal chance, and each type has
        // its own icon pair and experience id.
        int[] types = new int[] {101, 102, 100, 103};

        int i = 0;
        while (i < markerCount) {
            LatLng position;

            // The first two markers are always placed inside the clickable area
            if(i == 0 || i == 1)
                position = getRandomLocationNearby(location, CLICKABLE_RATIO_IN_METERS);
            else {
                // These land inside the 50 m circle only with chance (50/2000)^2, about 1 in 1600,
                // so nearly all of them start disabled.
                position = getRandomLocationNearby(location, ALL_EXPERIENCES_RATIO_IN_METERS);
            }

            BitmapDescriptor bitmapDescriptor;
            double randomLat = position.latitude;
            double randomLon = position.longitude;
            boolean isClickable = true;

            // Clickability comes from the measured distance, not from the radius that was used, so
            // the same 50 m rule applies to every random marker.
            if(location != null)
                isClickable = distBetween(randomLat, randomLon, location.getLatitude(), location.getLongitude()) <= CLICKABLE_RATIO_IN_METERS;

            int randType = types[rand.nextInt(types.length)];

            bitmapDescriptor = getBitmapDescriptorByType(randType, isClickable);
            position = new LatLng(randomLat, randomLon);
            MarkerOptions markerOptions = new MarkerOptions().position(position).icon(bitmapDescriptor);
            Marker marker = map.addMarker(markerOptions);
            markers.put(marker, new MarkerInfo(randType, isClickable));
            i++;
        }
    }

    public void updateMyCurrentLocationLandmark(Location location) {
        // Runs on every fix; the radius is reset to 50 m each time.
        clickableArea.setRadius(CLICKABLE_RATIO_IN_METERS);

        // The first fix creates the user marker and places every landmark and random marker around
        // it; later fixes only move the circle and the user marker.
        if(myLocationMarker == null) {
            try {
                myLocationMarker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_user_location))
                        .anchor(0.5f, 0.5f)
                );
                centerAtMyLocation();
            } catch (Exception e){
                // If adding the marker throws, the marker stays null, and the circle and marker
                // are not moved on this fix.
                myLocationMarker = null;
            }
            populateMarkers(this.landmarks, location);
        }

        if(myLocationMarker != null) {
            clickableArea.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
            myLocationMarker.setPosition( new LatLng(location.getLatitude(), location.getLongitude()) );
        }
    }

    /**
     * Returns a point spread evenly over a disc of the given radius in meters: sqrt(u) keeps the
     * density even across the area instead of bunching at the centre, and t is a random angle.
     */
    public LatLng getRandomLocationNearby(Location location, int clickableRatioInMeters) {
        Random random = new Random();

        // Convert radius from meters to degrees
        double radiusInDegrees = (float)clickableRatioInMeters / 111000f;

        // At about 111000 m per degree, a 50 m radius becomes about 0.00045 degrees and 2000 m
        // about 0.018.
        double u = random.nextDouble();
        double v = random.nextDouble();
        double w = radiusInDegrees * Math.sqrt(u);
        double t = 2 * Math.PI * v;
        double x = w * Math.cos(t);
        double y = w * Math.sin(t);

        // Adjust the x-coordinate for the shrinking of the east-west distances
        double new_x = x / Math.cos(Math.toRadians(location.getLatitude()));

        // Dividing by cos(latitude) widens the longitude offset, for example doubling it at
        // latitude 60, so the east-west spread in meters matches the north-south one.
        double foundLongitude = new_x + location.getLongitude();
        double foundLatitude = y + location.getLatitude();
        return new LatLng(foundLatitude, foundLongitude);
    }

    private void updateMarkers(Location location) {
        // Guards against re-entry while the marker map is being rebuilt.
        if(this.updatingMarkers)
            return;
        this.updatingMarkers = true;

        Iterator it = this.markers.entrySet().iterator();
        // Changes are gathered in separate maps because adding to or removing from markers while
        // iterating it would break the iterator.
        Map<Marker, MarkerInfo> markersToRemove = new HashMap<>();
        Map<Marker, MarkerInfo> markersToAdd = new HashMap<>();
        while (it.hasNext()) {
            Map.Entry<Marker, MarkerInfo> entry = (Map.Entry)it.next();
            Marker marker = entry.getKey();
            MarkerInfo markerInfo = entry.getValue();

            boolean wasClickable = markerInfo.clickable;
            boolean isClickable = true;

            // Each marker is measured again against the new fix; for example, one that was 60 m
            // away and is now 40 m away flips from disabled to clickable.
            if(!this.allowClickOutsideClickableArea)
                isClickable = this.distBetween(marker.getPosition().latitude, marker.getPosition().longitude, location.getLatitude(), location.getLongitude()) <= CLICKABLE_RATIO_IN_METERS;

            // Replace the marker so it shows the icon matching its new state
            if(wasClickable != isClickable) {
                marker.remove();
                markersToRemove.put(marker, markerInfo);

                BitmapDescriptor bitmapDescriptor = getBitmapDescriptorByType(markerInfo.type, isClickable);
                // The same MarkerInfo moves to the new Marker key, with its flag updated, so later
                // fixes compare against the icon now shown.
                markerInfo.clickable = isClickable;
                markersToAdd.put(this.map.addMarker(new MarkerOptions().position(marker.getPosition()).icon(bitmapDescriptor)), markerInfo);
            }
        }

        // Only after the loop is markers changed: the old Marker keys are dropped and their
        // replacements are added.
        for (Map.Entry<Marker, MarkerInfo> pair : markersToRemove.entrySet()) {
            this.markers.remove(pair.getKey());
        }

        for (Map.Entry<Marker, MarkerInfo> pair : markersToAdd.entrySet()) {
            this.markers.put(pair.getKey(), pair.getValue());
        }

        this.updatingMarkers = false;

    }

    /**
     * Haversine distance in meters: the Earth radius is given in miles, 3958.75, and the result is
     * scaled by 1609 meters per mile; for example, 0.001 degrees of latitude gives about 0.0691
     * miles, or about 111 m.
     */
    private float distBetween(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;
        return (float) (dist * 1609);
    }

    /**
     * Maps a marker type to the experience id sent to the scanner; types without their own case
     * share the id of type 103.
     */
    private String getExperienceIdForType(int type) {
        switch (type) {
            case 2:
                return "1fcd6081898744989e3757c47e564e4e";
            case 3:
                return "62bac24a63a448b1993f5e13b6dc5865";
            case 100:
                return "13a4cadfb08e43d2a33322d8a7fd66f2";
            case 101:
                return "442fa5c8b19e45dd835ef9f3a5a7de14";
            case 102:
                return "a68bbea4a23948c7ac233e216b7243b0";
            case 103:
                return "7895ce45fd1f47f1acd33f2926176f03";

            default:
                return "7895ce45fd1f47f1acd33f2926176f03";
        }
    }
}
