/*
 * Shows one web page inside an in-app WebView, using the TITLE and URL strings it is given.
 * onCreate reads those two values from the saved state when the activity is being recreated, and
 * otherwise from the launching intent. onSaveInstanceState writes them back under the same keys,
 * so a recreated activity loads the same page again. The WebView is built in code, fills a
 * vertical LinearLayout, runs JavaScript and keeps link navigation inside itself.
 */
package com.priralin.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class PriraLinWebActivity extends Activity {

    private String theTitle = "";
    private String url;

    public static final String TITLE = "TITLE";
    public static final String URL = "URL";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A non-null saved state means the activity is being recreated, so the values last stored
        // by onSaveInstanceState are used instead of the intent extras.
        if (savedInstanceState != null) {
            theTitle = savedInstanceState.getString(TITLE);
            url = savedInstanceState.getString(URL);
        } else {
            theTitle = this.getIntent().getStringExtra(TITLE);
            url = this.getIntent().getStringExtra(URL);
        }
        this.setTitle(theTitle);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL); //LinearLayout will put things in a single vertical column
        layout.setBackgroundColor(Color.parseColor("#fff3f3f3"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        //This is where the WebView happens
        WebView wv = new WebView(this);
        wv.loadUrl(url);
        wv.setWebChromeClient(new WebChromeClient()); //Needed to allow JavaScript alerts
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true; //The link is already loading inside this WebView
            }


            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PriraLinWebActivity.this);
                alertDialog.setMessage(R.string.dialog_ssl_certificate_invalid);
                alertDialog.setNegativeButton(R.string.alert_url_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        PriraLinWebActivity.this.finish();
                    }
                });
                alertDialog.create().show();
            }
        });
        // The cache and history are cleared every time onCreate runs, so a recreated activity
        // starts without earlier responses in its cache.
        wv.clearCache(true);
        wv.clearHistory();
        wv.getSettings().setJavaScriptEnabled(true);

        layout.addView(wv, params);

        this.setContentView(layout);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the intent extra names, so onCreate reads either source with the same
        // constants.
        outState.putString(TITLE, theTitle);
        outState.putString(URL, url);
    }

}
