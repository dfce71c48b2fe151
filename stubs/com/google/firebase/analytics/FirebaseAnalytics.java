package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics: one instance per app; nothing is collected or sent anywhere.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Context appContext;

    private FirebaseAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }
}
