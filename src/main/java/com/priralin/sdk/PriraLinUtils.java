package com.priralin.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.priralin.sdk.utils.BundleResourcesHelper;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/**
 * Static helpers for bundle data and ARCore checks.
 */
public class PriraLinUtils {

    /**
     * Initializes the AR targets data bundle.
     * @param context Application context
     */
    public static void initBundleData (Context context) {

        BundleResourcesHelper.getInstance(context).init();

    }

    /**
     * Check whether ARCore is supported on this device.
     * @param activity    the current active activity context
     * @param callback    callback that is called after the check is completed
     */
    public static void checkARCoreSupported(final Activity activity, final ARCoreSupportedCallback callback) {
        // Check availability of ARCore.
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(activity);

        // Handle the availability check.
        if (availability.isTransient()) {
            // Re-query at 5Hz while compatibility is checked in the background.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkARCoreSupported(activity, callback);
                }
            }, 200);
        } else if (availability.isSupported()) {
            // ARCore reports the device as supported, although the definitive
            // check occurs when an ArSession is instantiated.
            callback.supported();
        } else {
            // Indicates ARCore is currently not installed or not supported for another reason.
            callback.notSupported();
        }
    }

    /**
     * Returns whether ARCore is installed
     */
    public static boolean isARCoreInstalled(Activity activity) {
        // Checks only that the package is present, not its version or whether it is supported.
        try {
            activity.getPackageManager().getPackageInfo("com.google.ar.core", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Puede ser llamado desde onResume para verificar que Google Play Services for AR (libreria que utiliza ARCore)
     * esta instalado y actualizado en el dispositivo, e informa el resultado mediante el callback.
     *
     * @param activity La referencia a la actividad principal que invoca CamOn.
     * @param userRequestedInstall <code>true</code> para indicar el metodo se puede iniciar el flujo de instalacion de GooglePlay si se necesita.
     * @param callback Callback que recibe el resultado de la verificacion.
     */
    public static void checkARCoreAvailability(final Activity activity, final boolean userRequestedInstall,
                                               final ARCoreAvailabilityCallback callback) {
        // Every callback invocation is guarded for null, so a null callback is allowed.
        try {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(activity);

            if (availability.isTransient()) {
                // Re-query at 5Hz while compatibility is checked in the background.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkARCoreAvailability(activity, userRequestedInstall, callback);
                    }
                }, 200);
            } else if (availability.isSupported()) {
                // Request installation or update of ARCore if needed.
                switch (ArCoreApk.getInstance().requestInstall(activity, userRequestedInstall, ArCoreApk.InstallBehavior.REQUIRED,
                        ArCoreApk.UserMessageType.USER_ALREADY_INFORMED)) {
                    case INSTALLED:
                        if (callback != null) {
                            callback.installed();
                        }
                        break;
                    case INSTALL_REQUESTED:
                        if (callback != null) {
                            callback.installRequested();
                        }
                        break;
                }
            } else {
                if (callback != null) {
                    callback.error();
                }
            }
        } catch (UnavailableDeviceNotCompatibleException e) {
            if (callback != null) {
                callback.error();
            }
        } catch (UnavailableUserDeclinedInstallationException e) {
            if (callback != null) {
                callback.userDeclinesInstallation();
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.error();
            }
        }
    }

    /**
     * Result of checkARCoreSupported. Exactly one method is called once the state settles.
     */
    public interface ARCoreSupportedCallback {

        /**
         * Device is supported
         */
        void supported();

        /**
         * The app is not running on a compatible device
         */
        void notSupported();

    }

    /**
     * Result of checkARCoreAvailability.
     */
    public interface ARCoreAvailabilityCallback {

        /**
         * ARCore is installed and up-to-date
         */
        void installed();

        /**
         * ARCore is not available or an unexpected error occurred
         */
        void error();

        /**
         * User declines to install or update ARCore
         */
        void userDeclinesInstallation();

        /**
         * ARCore is not installed or not up-to-date
         */
        void installRequested();

    }

}
