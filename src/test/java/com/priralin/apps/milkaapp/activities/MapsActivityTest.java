/*
 * Drives MapsActivity with location and camera permissions granted, AsyncTask work discarded, and
 * GPS positions simulated through the shadow LocationManager. Tests read the activity's private
 * markers map and clickableArea circle by reflection, and get the map through getMapAsync. They
 * read marker views as the ImageView children of the map fragment's view. The tests check marker
 * placement around the first position, the 50 m reach that enables markers and swaps icons, the
 * experience each type opens, and request-code routing of permission results.
 */
package com.priralin.apps.milkaapp.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.model.landmarks.Landmark;
import com.priralin.apps.milkaapp.service.MilkaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    // The first two landmarks of res/raw/landmarks.json (types 2 and 3).
    private static final LatLng LANDMARK_2 = new LatLng(-34.603722, -58.381592);
    private static final LatLng LANDMARK_3 = new LatLng(-34.608147, -58.370226);
    // Metres per degree of latitude on the sphere MapsActivity measures with.
    private static final double METRES_PER_DEGREE = 3958.75 * 1609 * Math.PI / 180;

    /**
     * Set in setUp and replaced in the permission test; every helper reads this field, so they
     * follow the replacement.
     */
    private MapsActivity activity;

    @Before
    public void setUp() {
        // Granted before the build, so the screen does not need to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // The screen's conversion ping is queued, not sent: nothing leaves the machine.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Drains main-looper tasks posted during setup.
        idle();
    }

    @Test
    public void firstFixFillsTheMapAndTheUserMovesThroughIt() throws Exception {
        fix(LANDMARK_2);

        Map<Marker, MapsActivity.MarkerInfo> markers = markers();
        // 7 landmarks + 100 random markers, all drawn, plus the user's marker.
        assertEquals(107, markers.size());
        // Every map child view: 107 markers plus the user's own marker view.
        assertEquals(108, views(0).size());
        // Besides the landmarks, 100 markers of types 100 to 103 within 2 km (1% for the ellipsoid).
        List<LatLng> landmarks = new ArrayList<>();
        for (Landmark landmark : MilkaService.getLandmarks(activity)) landmarks.add(position(landmark));
        int random = 0;
        for (Map.Entry<Marker, MapsActivity.MarkerInfo> entry : markers.entrySet()) {
            LatLng p = entry.getKey().getPosition();
            int type = entry.getValue().type;
            // The landmark test uses exact LatLng equality; the 2020 m bound is 2 km plus 1%.
            if (!landmarks.contains(p) && type >= 100 && type <= 103 && metres(p, LANDMARK_2) < 2020) random++;
        }
        assertEquals(100, random);
        assertEquals(1, views(R.drawable.map_user_location).size());
        // Read by reflection, so renaming the field breaks this test.
        Circle circle = (Circle) field("clickableArea");
        assertEquals(LANDMARK_2, circle.getCenter());
        // The circle's 50 m radius matches the reach that makes markers clickable.
        assertEquals(50.0, circle.getRadius(), 0);
        assertEquals(LANDMARK_2, map().getCameraPosition().target);

        // Landmark 2 is under the user, landmark 3 is 1.1 km away.
        assertEquals(R.drawable.map_marker_open25, markerAt(LANDMARK_2).getIcon().getResourceId());
        assertEquals(R.drawable.map_marker_365_disable, markerAt(LANDMARK_3).getIcon().getResourceId());
        // Taps the first map view drawn with the clickable icon.
        views(R.drawable.map_marker_open25).get(0).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("1fcd6081898744989e3757c47e564e4e", scan.getStringExtra("com.priralin.initial.experience.id"));
        assertTrue(scan.getBooleanExtra("com.priralin.initial.mode", false));

        // The user walks to landmark 3: the icons swap and the camera and circle follow.
        fix(LANDMARK_3);
        assertEquals(R.drawable.map_marker_open25_disable, markerAt(LANDMARK_2).getIcon().getResourceId());
        assertEquals(R.drawable.map_marker_365, markerAt(LANDMARK_3).getIcon().getResourceId());
        // Still 108 views: moving adds no new markers.
        assertEquals(108, views(0).size());
        assertEquals(LANDMARK_3, circle.getCenter());
        assertEquals(LANDMARK_3, map().getCameraPosition().target);

        // The user pans away; the centre button brings the camera back to the user.
        map().animateCamera(CameraUpdateFactory.newLatLngZoom(LANDMARK_2, 16f));
        activity.findViewById(R.id.mapCenterImageView).performClick();
        assertEquals(LANDMARK_3, map().getCameraPosition().target);
        // The centre button also resets the zoom to 18.5.
        assertEquals(18.5f, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void markersWithin50MetresAreClickable() throws Exception {
        // Placed on the first fix (49 m), then re-checked on each later fix.
        fix(north(LANDMARK_2, 49));
        assertTrue(markers().get(markerAt(LANDMARK_2)).clickable);
        // At 51 m, just past the 50 m reach, the marker turns unclickable and gets its disabled
        // icon.
        fix(north(LANDMARK_2, 51));
        assertFalse(markers().get(markerAt(LANDMARK_2)).clickable);
        assertEquals(R.drawable.map_marker_open25_disable, markerAt(LANDMARK_2).getIcon().getResourceId());
        // Negative metres move south; 49 m is in reach again.
        fix(north(LANDMARK_2, -49));
        assertTrue(markers().get(markerAt(LANDMARK_2)).clickable);

        // A tap on a marker out of reach opens nothing.
        fix(north(LANDMARK_2, 500));
        views(R.drawable.map_marker_open25_disable).get(0).performClick();
        // A tap on an out-of-reach marker starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachMarkerTypeHasItsIconsAndExperience() throws Exception {
        // type, clickable icon, disabled icon, experience id; type 1 stands for any other type.
        Object[][] types = {
                {2, R.drawable.map_marker_open25, R.drawable.map_marker_open25_disable, "1fcd6081898744989e3757c47e564e4e"},
                {3, R.drawable.map_marker_365, R.drawable.map_marker_365_disable, "62bac24a63a448b1993f5e13b6dc5865"},
                {100, R.drawable.map_marker_portal, R.drawable.map_marker_portal_disable, "13a4cadfb08e43d2a33322d8a7fd66f2"},
                {101, R.drawable.map_marker_boxes, R.drawable.map_marker_boxes_disable, "442fa5c8b19e45dd835ef9f3a5a7de14"},
                {102, R.drawable.map_marker_memotest, R.drawable.map_marker_memotest_disable, "a68bbea4a23948c7ac233e216b7243b0"},
                {103, R.drawable.map_marker_puzzle, R.drawable.map_marker_puzzle_disable, "7895ce45fd1f47f1acd33f2926176f03"},
                {1, R.drawable.map_marker, R.drawable.map_marker_disable, "7895ce45fd1f47f1acd33f2926176f03"},
        };
        // Markers are placed around this first position, 500 m from landmark 2, so landmark 2
        // starts out of reach.
        fix(north(LANDMARK_2, 500));
        for (Object[] type : types) {
            LatLng position = null;
            for (Landmark landmark : MilkaService.getLandmarks(activity)) {
                // The last landmark with the type wins; if no landmark has it, position stays null
                // and the location helper throws NullPointerException.
                if (landmark.getType() == (Integer) type[0]) position = position(landmark);
            }
            // Standing on the landmark puts it in reach.
            fix(position);
            assertEquals(type[1], markerAt(position).getIcon().getResourceId());
            views((Integer) type[1]).get(0).performClick();
            assertEquals(type[3], shadowOf(activity).getNextStartedActivity().getStringExtra("com.priralin.initial.experience.id"));
            // Moving 500 m north takes it out of reach again, so the disabled icon is expected.
            fix(north(position, 500));
            assertEquals(type[2], markerAt(position).getIcon().getResourceId());
        }
    }

    @Test
    public void permissionResultsReachTheRequestThatIsStillPending() throws Exception {
        // As after the screen was recreated under the dialog: a result with no request pending.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The result is ignored when no request is pending.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Location allowed from the dialog the map asks with: the map follows the user.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        // The assertion shows the map asks for location with request code 102.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is set before the result is delivered, so any permission check run on receipt
        // sees it.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        fix(LANDMARK_2);
        // 107 markers show location updates reach the new screen once the grant arrives.
        assertEquals(107, markers().size());
    }

    private void fix(LatLng position) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        // Fixes come no faster than the 5 s interval MapsActivity asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the location to listeners registered with the LocationManager; idle then runs
        // any callbacks they post.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static LatLng north(LatLng position, double metres) {
        // Uses the spherical constant: 3958.75 miles × 1609 m × π/180 ≈ 111,170 m per degree, so
        // for example 500 m is about 0.0045°.
        return new LatLng(position.latitude + metres / METRES_PER_DEGREE, position.longitude);
    }

    private static LatLng position(Landmark landmark) {
        return new LatLng(landmark.getLatitude(), landmark.getLongitude());
    }

    private static float metres(LatLng a, LatLng b) {
        float[] result = new float[1];
        // distanceBetween measures on the WGS84 ellipsoid, which is why the 2 km bound above
        // allows 1% over the sphere.
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    private Marker markerAt(LatLng position) throws Exception {
        for (Marker marker : markers().keySet()) {
            // Exact equality, so only landmark positions are expected here, not positions built by
            // north.
            if (marker.getPosition().equals(position)) return marker;
        }
        // Thrown as an AssertionError, so a missing marker reports as a test failure.
        throw new AssertionError("no marker at " + position);
    }

    @SuppressWarnings("unchecked")
    private Map<Marker, MapsActivity.MarkerInfo> markers() throws Exception {
        return (Map<Marker, MapsActivity.MarkerInfo>) field("markers");
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on MapsActivity itself; NoSuchFieldException
        // propagates to the test.
        Field field = MapsActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private GoogleMap map() {
        final GoogleMap[] map = new GoogleMap[1];
        // A one-slot array holds the callback's result; idle runs the callback if it was posted,
        // and the method returns null if the callback never fires.
        fragment().getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    private SupportMapFragment fragment() {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /** The marker views the map shows with the given icon, or all of them for 0. */
    private List<ImageView> views(int icon) {
        List<ImageView> views = new ArrayList<>();
        ViewGroup mapView = (ViewGroup) fragment().getView();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            ImageView view = (ImageView) mapView.getChildAt(i);
            // An icon of 0 matches every view; getCreatedFromResId gives the resource each
            // drawable was loaded from.
            if (icon == 0 || shadowOf(view.getDrawable()).getCreatedFromResId() == icon) views.add(view);
        }
        return views;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
