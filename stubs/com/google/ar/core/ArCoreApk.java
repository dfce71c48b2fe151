package com.google.ar.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/**
 * Stand-in for ARCore's ArCoreApk: answers from this device's state through the PackageManager. AR
 * is supported when the device declares the feature android.hardware.camera.ar; ARCore is
 * installed when the package com.google.ar.core is. The answer is never transient.
 */
public class ArCoreApk {

    private static final String TAG = "ArCoreApk";

    private static final String FEATURE_CAMERA_AR = "android.hardware.camera.ar";
    private static final String ARCORE_PACKAGE = "com.google.ar.core";

    private static final ArCoreApk instance = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED(true),
        SUPPORTED_NOT_INSTALLED(true),
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false);

        private final boolean isSupported;

        Availability(boolean isSupported) {
            this.isSupported = isSupported;
        }

        /**
         * The device's state is read at once, so no answer waits on a background check.
         */
        public boolean isTransient() {
            return false;
        }

        public boolean isSupported() {
            return isSupported;
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    public enum InstallBehavior {
        REQUIRED
    }

    public enum UserMessageType {
        USER_ALREADY_INFORMED
    }

    public static ArCoreApk getInstance() {
        return instance;
    }

    public Availability checkAvailability(Context context) {
        if (!context.getPackageManager().hasSystemFeature(FEATURE_CAMERA_AR)) {
            return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        }
        return isInstalled(context) ? Availability.SUPPORTED_INSTALLED : Availability.SUPPORTED_NOT_INSTALLED;
    }

    /**
     * When ARCore is missing and the user asked for it, the store page of ARCore is opened and
     * INSTALL_REQUESTED returned; missing without the user asking (e.g. on return from that page
     * without installing) throws UnavailableUserDeclinedInstallationException. The install
     * behaviour and message type only shape the original prompt, which is not rebuilt.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall, InstallBehavior installBehavior,
                                        UserMessageType messageType)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        Availability availability = checkAvailability(activity);
        if (!availability.isSupported()) {
            throw new UnavailableDeviceNotCompatibleException();
        }
        if (availability == Availability.SUPPORTED_INSTALLED) {
            return InstallStatus.INSTALLED;
        }
        if (!userRequestedInstall) {
            throw new UnavailableUserDeclinedInstallationException();
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ARCORE_PACKAGE)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app can open the store page of " + ARCORE_PACKAGE, e);
        }
        return InstallStatus.INSTALL_REQUESTED;
    }

    private static boolean isInstalled(Context context) {
        try {
            // Any installed version counts. ARCore also reports SUPPORTED_APK_TOO_OLD for an
            // outdated one, which this stub never returns.
            context.getPackageManager().getPackageInfo(ARCORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
