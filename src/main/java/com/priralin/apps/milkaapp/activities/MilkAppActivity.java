/*
 * Base activity for the app's screens: on creation it gets the analytics instance, sends
 * conversion pings through the tracking plugin and AdWords, and wraps the base context with
 * Calligraphy for fonts. It also offers toolbar helpers and a permission flow. The check methods
 * either run the callback at once, when the permission is already held, or store it and request
 * the permission, and onRequestPermissionsResult later calls it back. Only one pending callback is
 * kept, so a new request replaces an earlier unanswered one.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.utils.PermissionHelper;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorlerex.tracking.LorlerexTrackingPlugin;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MilkAppActivity extends AppCompatActivity {

    public interface OnPermissionRequested {
        void onPermissionGranted();
        void onPermissionDenied();
    }

    /**
     * Callback of the latest permission request that actually showed a dialog.
     */
    private OnPermissionRequested onPermissionRequested;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Tracking with LorleRex
        LorlerexTrackingPlugin myTrackingPlugin = new LorlerexTrackingPlugin(this, 2089, 7, "YOUR_LORLEREX_APP_ID");
        // IP tracking is switched on before the ping is sent.
        myTrackingPlugin.useIpTracking = true;
        myTrackingPlugin.conversionPing();

        // Tracking with Google AdWords
        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), getString(R.string.adwords_conversion_id), getString(R.string.adwords_conversion_label), "0.00", false);
    }

    /**
     * Must run after setContentView, since it looks up toolbar_back and toolbar_title in the
     * subclass layout; the back view just finishes the activity.
     */
    protected void setupToolbar(String title) {
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.toolbar_title)).setText(title);
    }

    public void hideToolbar() {
        findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    public void showToolbar() {
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    /**
     * Uses the activity's manifest label as the title; if the activity info cannot be found, the
     * title stays empty.
     */
    protected void setupToolbarFromLabel() {
        String title = "";

        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
            title = getResources().getString(info.labelRes);
        } catch (PackageManager.NameNotFoundException e) { }

        setupToolbar(title);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for exactly one permission are handled; any other count is ignored and no
        // callback runs.
        if (grantResults.length != 1) {
            return;
        }
        int grantResult = grantResults[0];
        if (requestCode == PermissionHelper.MILKAAPP_PERMISSION_CAMERA_REQUEST ||
                requestCode == PermissionHelper.MILKAAPP_PERMISSION_LOCATION_REQUEST ||
                requestCode == PermissionHelper.MILKAAPP_PERMISSION_CALL_REQUEST) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                // onPermissionRequested is set only when a request is made, and is lost when the
                // activity is recreated while the dialog shows; such a result has no callback.
                if (onPermissionRequested != null) onPermissionRequested.onPermissionGranted();
            } else {
                if (onPermissionRequested != null) onPermissionRequested.onPermissionDenied();
                // After a denial, the helper may tell the user to grant the permission from
                // settings, depending on the request code.
                PermissionHelper.notifyUserMustGrantPermissionsFromSettingsIfNeeded(this, requestCode);
            }
        }
    }

    /**
     * If the camera permission is already held, the callback runs at once and nothing is stored;
     * otherwise the callback waits for onRequestPermissionsResult.
     */
    public void checkCameraPermissionAndContinue(OnPermissionRequested onPermissionRequested) {
        if(PermissionHelper.needsToRequestCameraPermissions(this)) {
            this.onPermissionRequested = onPermissionRequested;
            PermissionHelper.requestCameraPermission(this);
        } else {
            onPermissionRequested.onPermissionGranted();
        }
    }

    /**
     * Same flow as the camera check, for the location permission.
     */
    public void checkLocationPermissionAndContinue(OnPermissionRequested onPermissionRequested) {
        if(PermissionHelper.needsToRequestLocationPermissions(this)) {
            this.onPermissionRequested = onPermissionRequested;
            PermissionHelper.requestLocationPermission(this);
        } else {
            onPermissionRequested.onPermissionGranted();
        }
    }

    /**
     * Same flow again, for the call permission.
     */
    public void checkCallPermissionAndContinue(OnPermissionRequested onPermissionRequested) {
        if(PermissionHelper.needsToRequestCallPermissions(this)) {
            this.onPermissionRequested = onPermissionRequested;
            PermissionHelper.requestCallPermission(this);
        } else {
            onPermissionRequested.onPermissionGranted();
        }
    }
}
