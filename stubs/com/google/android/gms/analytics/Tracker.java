package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Google Analytics tracker: keeps the fields set on it (tracking id, "&uid", screen
 * name) and adds them to every hit it is sent; the hit is logged, not sent anywhere. The hit's own
 * parameters win over the tracker's fields.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private final Map<String, String> fields = new TreeMap<>();

    private boolean autoActivityTracking;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        // The flag only shows in the log here; the real tracker installs an uncaught exception
        // handler that reports crashes.
        exceptionReporting = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(fields);
        hit.putAll(params);
        Log.d(TAG, "hit " + hit + " (auto activity tracking " + autoActivityTracking + ", exception reporting "
                + exceptionReporting + ", advertising id collection " + advertisingIdCollection + ")");
    }
}
