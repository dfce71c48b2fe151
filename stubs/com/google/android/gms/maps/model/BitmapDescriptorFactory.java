package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps BitmapDescriptorFactory: only icons from drawable resources.
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
