package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' FusedLocationProviderClient: hands the work to the platform's
 * LocationManager. The last location is the newest last-known fix of the device's providers;
 * updates are the providers' updates at the request's interval, each delivered to the callback as
 * a LocationResult on the given looper. High accuracy requests use every provider, the others
 * every provider but GPS (GPS alone when it is the only one). Location permissions are the
 * platform's: without them LocationManager throws SecurityException.
 */
public class FusedLocationProviderClient {

    private static final String TAG = "FusedLocationClient";

    private final LocationManager locationManager;

    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return new Task<>(newest);
    }

    /**
     * Returns nothing, unlike the real client, whose requestLocationUpdates returns a Task.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (request == null || callback == null) {
            Log.w(TAG, "requestLocationUpdates without a request or a callback: nothing requested");
            return;
        }
        // A new request for the same callback replaces the earlier one.
        removeLocationUpdates(callback);

        List<String> providers = new ArrayList<>(locationManager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY && providers.size() > 1) {
            providers.remove(LocationManager.GPS_PROVIDER);
        }

        List<LocationListener> callbackListeners = new ArrayList<>();
        listeners.put(callback, callbackListeners);
        for (String provider : providers) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            };
            callbackListeners.add(listener);
            // The fastest interval is not used here, while the fused provider caps the delivery
            // rate by it.
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> callbackListeners = listeners.remove(callback);
        if (callbackListeners != null) {
            for (LocationListener listener : callbackListeners) {
                locationManager.removeUpdates(listener);
            }
        }
    }
}
