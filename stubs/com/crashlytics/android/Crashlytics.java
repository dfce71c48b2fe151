package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit: the app only hands it to Fabric.with; no crash is reported
 * anywhere.
 */
public class Crashlytics extends Kit {
}
