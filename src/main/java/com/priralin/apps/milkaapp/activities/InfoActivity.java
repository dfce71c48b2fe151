/*
 * Shows the info screen under a toolbar titled "INFO". Its three rows open the tour, the private
 * data screen and the help screen.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.priralin.apps.milkaapp.R;

public class InfoActivity extends MilkAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        setupToolbar("INFO");

        findViewById(R.id.tour_linear_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, TourActivity.class);
                // With this flag, the tour opens in its hide-skip mode. The key must match exactly
                // what the tour screen reads.
                intent.putExtra("muu.hide_skip", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.tyc_linear_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InfoActivity.this, PrivateDataActivity.class));
            }
        });

        findViewById(R.id.help_linear_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InfoActivity.this, HelpActivity.class));
            }
        });

    }
}
