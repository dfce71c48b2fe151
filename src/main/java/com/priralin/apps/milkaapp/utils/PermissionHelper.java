/*
 * Runtime permission flow for the camera, fine location and phone calls, each with a "needs
 * request" check, a request call and a rationale query. A request code travels from
 * requestPermissions to the activity's result callback. The activity then hands it to
 * notifyUserMustGrantPermissionsFromSettingsIfNeeded, which dispatches to one per-permission
 * notifier. Each notifier keeps a "denied before" flag in the "muu.user" shared preferences. It
 * combines that flag with the rationale query to decide whether to show nothing, a retry dialog or
 * a dialog that sends the user to settings.
 */
package com.priralin.apps.milkaapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.priralin.apps.milkaapp.R;

public class PermissionHelper {
    /**
     * Passed as the cancelable argument of Utils.showMessage, so every explanation dialog here can
     * be dismissed with back or an outside tap.
     */
    private static final boolean EXPLAIN_PERMISSIONS = true;

    /**
     * These codes go to requestPermissions and come back in the activity's result callback; the
     * switch in notifyUserMustGrantPermissionsFromSettingsIfNeeded matches on the same three
     * values, so they must stay distinct.
     */
    public static final int MILKAAPP_PERMISSION_CAMERA_REQUEST = 100;
    public static final int MILKAAPP_PERMISSION_LOCATION_REQUEST = 102;
    public static final int MILKAAPP_PERMISSION_CALL_REQUEST = 103;

    //region Camera
    public static boolean needsToRequestCameraPermissions(Activity activity){
        // Below Android 6.0 (API 23) permissions are granted at install time, so there is never
        // anything to request at run time.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity){
        // Asynchronous: the user's answer arrives later in the activity's
        // onRequestPermissionsResult, tagged with the camera request code.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, MILKAAPP_PERMISSION_CAMERA_REQUEST);
    }

    public static boolean shouldShowCameraRequestPermissionRationale(Activity activity){
        // True only after an earlier denial without "don't ask again"; false both before the first
        // request and once the user has chosen not to be asked again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }
    //endregion

    //region Location
    public static boolean needsToRequestLocationPermissions(Activity activity){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity){
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MILKAAPP_PERMISSION_LOCATION_REQUEST);
    }

    public static boolean shouldShowLocationRequestPermissionRationale(Activity activity){
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }
    //endregion

    //region Call
    public static boolean needsToRequestCallPermissions(Activity activity){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCallPermission(Activity activity){
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, MILKAAPP_PERMISSION_CALL_REQUEST);
    }

    public static boolean shouldShowCallRequestPermissionRationale(Activity activity){
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE);
    }
    //endregion

    //region Utils
    public static void notifyUserMustGrantPermissionsFromSettingsIfNeeded(Activity activity, int requestCode){
        // No runtime dialogs exist below API 23, so no explanation is shown there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        // Any request code other than the three constants falls through and shows nothing.
        switch (requestCode){
            case MILKAAPP_PERMISSION_CAMERA_REQUEST:{
                notifyForCamaraPermissions(activity);
                break;
            }
            case MILKAAPP_PERMISSION_LOCATION_REQUEST:{
                notifyForLocationPermissions(activity);
                break;
            }
            case MILKAAPP_PERMISSION_CALL_REQUEST:{
                notifyForCallPermissions(activity);
                break;
            }
        }
    }

    private static void notifyForCamaraPermissions(final Activity activity){
        // The three notifiers share the "muu.user" preferences file, each with its own flag key.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("muu.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The value read here, before the write below, drives the decision; the stored true only
        // affects the next call.
        boolean cameraPermissionWasRejectedAtLeastOnce = sharedPreferences.getBoolean("cameraPermissionWasRejectedAtLeastOnce", false);

        if(!cameraPermissionWasRejectedAtLeastOnce) {
            editor.putBoolean("cameraPermissionWasRejectedAtLeastOnce", true);
            editor.apply();
        }

        boolean shouldAskAgain = shouldShowCameraRequestPermissionRationale(activity);
        // Trace: first denial reads false, so no dialog. A later denial reads true; with rationale
        // true it shows the retry text. With rationale false, meaning "don't ask again", it shows
        // the stop-asking text.
        final boolean userCheckStopAsking = !shouldAskAgain && cameraPermissionWasRejectedAtLeastOnce;

        // userCheckStopAsking can only be true when the flag was already set, so a dialog appears
        // on every denial after the first and never on the first.
        if(userCheckStopAsking || cameraPermissionWasRejectedAtLeastOnce){
            String title = activity.getString(R.string.permissions_needed_title);
            String message = activity.getString(userCheckStopAsking? R.string.camera_permissions_explained_stop_ask:R.string.camera_permissions_explained);
            String buttonName = activity.getString(userCheckStopAsking? R.string.accept:R.string.retry);
            Utils.showMessage(activity, title, message, buttonName,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // In the stop-asking case the system no longer shows the prompt, so the button
                    // only closes the dialog; otherwise it requests again, which can lead back
                    // here on another denial.
                    if(!userCheckStopAsking)
                        requestCameraPermission(activity);
                }
            },EXPLAIN_PERMISSIONS);
        }
    }

    /**
     * Same flow as the camera notifier, using the location flag key, location strings and the
     * location request.
     */
    private static void notifyForLocationPermissions(final Activity activity){
        SharedPreferences sharedPreferences = activity.getSharedPreferences("muu.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean locationPermissionWasRejectedAtLeastOnce = sharedPreferences.getBoolean("locationPermissionWasRejectedAtLeastOnce", false);

        if(!locationPermissionWasRejectedAtLeastOnce){
            editor.putBoolean("locationPermissionWasRejectedAtLeastOnce", true);
            editor.apply();
        }

        boolean shouldAskAgain = shouldShowLocationRequestPermissionRationale(activity);
        final boolean userCheckStopAsking = !shouldAskAgain && locationPermissionWasRejectedAtLeastOnce;

        if(userCheckStopAsking || locationPermissionWasRejectedAtLeastOnce){
            String title = activity.getString(R.string.permissions_needed_title);
            String message = activity.getString(userCheckStopAsking? R.string.location_permissions_explained_stop_ask:R.string.location_permissions_explained);
            String buttonName = activity.getString(userCheckStopAsking? R.string.accept:R.string.retry);
            Utils.showMessage(activity, title, message, buttonName,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(!userCheckStopAsking)
                                requestLocationPermission(activity);
                        }
                    },EXPLAIN_PERMISSIONS);
        }
    }

    /**
     * Same flow as the camera notifier, using the call flag key, call strings and the call
     * request.
     */
    private static void notifyForCallPermissions(final Activity activity){
        SharedPreferences sharedPreferences = activity.getSharedPreferences("muu.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean callPermissionWasRejectedAtLeastOnce = sharedPreferences.getBoolean("callPermissionWasRejectedAtLeastOnce", false);

        if(!callPermissionWasRejectedAtLeastOnce){
            editor.putBoolean("callPermissionWasRejectedAtLeastOnce", true);
            editor.apply();
        }

        boolean shouldAskAgain = shouldShowCallRequestPermissionRationale(activity);
        final boolean userCheckStopAsking = !shouldAskAgain && callPermissionWasRejectedAtLeastOnce;

        if(userCheckStopAsking || callPermissionWasRejectedAtLeastOnce){
            String title = activity.getString(R.string.permissions_needed_title);
            String message = activity.getString(userCheckStopAsking? R.string.call_permissions_explained_stop_ask:R.string.call_permissions_explained);
            String buttonName = activity.getString(userCheckStopAsking? R.string.accept:R.string.retry);
            Utils.showMessage(activity, title, message, buttonName,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(!userCheckStopAsking)
                                requestCallPermission(activity);
                        }
                    },EXPLAIN_PERMISSIONS);
        }
    }
    //endregion
}
