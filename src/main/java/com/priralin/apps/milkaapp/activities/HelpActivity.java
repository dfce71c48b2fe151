package com.priralin.apps.milkaapp.activities;

import android.os.Bundle;

import com.priralin.apps.milkaapp.R;

/**
 * Help screen, titled via the shared toolbar from its manifest label.
 */
public class HelpActivity extends MilkAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Runs after setContentView, so the inflated layout is in place before the toolbar is set
        // up.
        setupToolbarFromLabel();
    }
}
