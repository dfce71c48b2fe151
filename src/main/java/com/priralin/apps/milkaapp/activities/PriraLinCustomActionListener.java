/*
 * Extends the SDK's default action handling for a MirageActivity. A custom scheme named
 * start-experience makes a ScanActivity host start the experience whose id is the URI host. Other
 * schemes go to the default handling, and hosts of any other activity type are ignored. URLs open
 * either in an in-app web view or through the system's view handler, depending on isInternal.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.priralin.sdk.PriraLinDefaultActionListener;
import com.priralin.sdk.base.MirageActivity;
import com.thefinestartist.finestwebview.FinestWebView;

public class PriraLinCustomActionListener extends PriraLinDefaultActionListener {

    private static final String START_EXPERIENCE_SCHEME = "start-experience";

    /**
     * Kept separately from the superclass so the listener can check the host's type and start
     * activities from it.
     */
    private MirageActivity mirageActivity;

    public PriraLinCustomActionListener(MirageActivity activity) {
        super(activity);

        mirageActivity = activity;
    }

    @Override
    public void onProcessCustomSchema(String scheme, String host) {
        Log.d("CustomActionListener", "Custom Schema: " + scheme + "://" + host);

        if(mirageActivity instanceof ScanActivity) {
            ScanActivity scanActivity = (ScanActivity)mirageActivity;

            if(scheme.equalsIgnoreCase(START_EXPERIENCE_SCHEME)) {
                scanActivity.startNewExperience(host);
            } else {
                super.onProcessCustomSchema(scheme, host);
            }
        }
    }

    @Override
    public void onOpenUrlInBrowser(String url, boolean isInternal) {
        // Non-internal URLs open in FinestWebView with the back, menu and forward icons hidden,
        // and the back key closes it. Internal URLs go to whatever app handles ACTION_VIEW.
        if (!isInternal) {
            new FinestWebView.Builder(mirageActivity)
                    .disableIconBack(true)
                    .disableIconMenu(true)
                    .disableIconForward(true)
                    .backPressToClose(true)
                    .show(url);
        } else {
            mirageActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
