package com.priralin.apps.milkaapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Entry point: the tour until it has been shown once, then the home screen.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag defaults to false, so when it was never stored the tour opens.
        boolean tourShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TourActivity.PREF_TOUR_SHOWN, false);
        startActivity(new Intent(this, tourShown ? HomeActivity.class : TourActivity.class));
        // Finishing takes the launcher off the back stack, so Back from the next screen does not
        // return to it.
        finish();
    }
}
