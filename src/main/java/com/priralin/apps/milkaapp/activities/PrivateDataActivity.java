/*
 * Screen that shows the personal data protection layout under a toolbar with a back button and
 * that title.
 */
package com.priralin.apps.milkaapp.activities;

import android.os.Bundle;

import com.priralin.apps.milkaapp.R;

public class PrivateDataActivity extends MilkAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_data);
        setupToolbar("Protección de datos personales");
    }
}
