package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Answers kit: events are logged, not sent anywhere.
 */
public class Answers extends Kit {

    private static final String TAG = "Answers";

    /**
     * The Answers kit Fabric was started with; null before Fabric.with or when it was not given.
     */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logSignUp(SignUpEvent event) {
        Log.d(TAG, "logSignUp: " + event);
    }
}
