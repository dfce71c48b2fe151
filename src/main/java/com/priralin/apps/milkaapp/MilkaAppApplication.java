/*
 * Runs once when the app process starts and sets up shared services: Fabric with Crashlytics and
 * Answers, Firebase Analytics, and a default Calligraphy font. It also stores itself in a static
 * field, so any code can get an application Context through getContext(). That call returns null
 * until onCreate has run.
 */
package com.priralin.apps.milkaapp;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MilkaAppApplication extends Application {

    public static final String USER_PREF_NAME = "muu.user";

    /**
     * Written once in onCreate and never cleared. It holds the Application, which lives as long as
     * the process.
     */
    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics(), new Answers());
        // Fabric.with runs first because Answers.getInstance() depends on the kits registered
        // there. The sign-up event is logged on every process start.
        Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Digits").putSuccess(true));

        MilkaAppApplication.appContext = this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Views that Calligraphy wraps and that set no fontPath attribute of their own fall back
        // to this bold font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/FuturaBoldBT.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

    }
}
