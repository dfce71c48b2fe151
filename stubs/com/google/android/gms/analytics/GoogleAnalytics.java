package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: one instance per app that makes trackers. Hits are logged by the
 * tracker, not sent anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context appContext;

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
