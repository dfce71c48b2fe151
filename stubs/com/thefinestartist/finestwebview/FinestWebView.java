package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for FinestWebView: shows a URL in an in-app WebView inside a full-screen dialog (a
 * dialog needs no manifest entry). A bar on top holds a close button, the page title and, unless
 * disabled, back and forward buttons. Links open in the same WebView. The stand-in's bar has no
 * menu, so disableIconMenu changes nothing.
 */
public class FinestWebView {

    public static class Builder {

        private final Activity activity;
        private boolean disableIconBack = false;
        private boolean disableIconForward = false;
        private boolean backPressToClose = false;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder disableIconBack(boolean disableIconBack) {
            this.disableIconBack = disableIconBack;
            return this;
        }

        public Builder disableIconMenu(boolean disableIconMenu) {
            return this;
        }

        public Builder disableIconForward(boolean disableIconForward) {
            this.disableIconForward = disableIconForward;
            return this;
        }

        /**
         * true: back closes the view at once; false: back first goes back in the page history.
         */
        public Builder backPressToClose(boolean backPressToClose) {
            this.backPressToClose = backPressToClose;
            return this;
        }

        /**
         * May be called from any thread; the dialog is shown on the activity's UI thread.
         */
        public void show(final String url) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(url);
                }
            });
        }

        /**
         * The library's show starts its own activity, which must be declared in the manifest; here
         * the whole view is built in a dialog on the caller's activity, and the builder's fields
         * are read only when this runs on the UI thread.
         */
        private void showDialog(String url) {
            final WebView webView = new WebView(activity);
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                @Override
                public void onBackPressed() {
                    if (!backPressToClose && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        dismiss();
                    }
                }
            };

            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setBackgroundColor(Color.WHITE);
            bar.addView(button(android.R.drawable.ic_menu_close_clear_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }));
            final TextView title = new TextView(activity);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextColor(Color.BLACK);
            title.setText(url);
            bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            if (!disableIconBack) {
                bar.addView(button(android.R.drawable.ic_media_previous, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }
                }));
            }
            if (!disableIconForward) {
                bar.addView(button(android.R.drawable.ic_media_next, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (webView.canGoForward()) {
                            webView.goForward();
                        }
                    }
                }));
            }

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    title.setText(TextUtils.isEmpty(view.getTitle()) ? url : view.getTitle());
                }
            });

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            content.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

            dialog.setContentView(content);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    webView.destroy();
                }
            });
            dialog.show();
            webView.loadUrl(url);
        }

        private ImageButton button(int iconResId, View.OnClickListener listener) {
            ImageButton button = new ImageButton(activity);
            button.setImageResource(iconResId);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setOnClickListener(listener);
            return button;
        }
    }
}
