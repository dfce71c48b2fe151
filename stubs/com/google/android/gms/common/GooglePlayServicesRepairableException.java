package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception telling that the services need a repair or an
 * update. This build has no Play services, so nothing throws it; callers still catch it.
 */
public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
