package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationCallback: receives the fixes a request asked for.
 */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
