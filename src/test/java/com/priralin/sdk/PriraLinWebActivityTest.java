/*
 * Checks that the SDK's web activity shows the URL and the title from its intent extras, in a
 * WebView with JavaScript on. It also checks that it shows them again when it is rebuilt from
 * saved state with an intent that no longer has the extras. The WebView is found by searching the
 * content view tree.
 */
package com.priralin.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PriraLinWebActivityTest {

    @Test
    public void showsTheGivenUrlAndTitleAgainAfterRecreation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PriraLinWebActivity.class)
                .putExtra(PriraLinWebActivity.URL, "http://127.0.0.1/page.html")
                .putExtra(PriraLinWebActivity.TITLE, "Page title");
        ActivityController<PriraLinWebActivity> controller = Robolectric.buildActivity(PriraLinWebActivity.class, intent).setup();
        assertShows(controller.get());

        // Recreated from its saved state, with an intent that no longer carries the extras.
        Bundle saved = new Bundle();
        // This captures the state the system would save before it destroyed the activity.
        controller.saveInstanceState(saved);
        Intent bare = new Intent(RuntimeEnvironment.getApplication(), PriraLinWebActivity.class);
        // setup(saved) passes the bundle to creation and restore, so the bundle alone must supply
        // the URL and the title.
        assertShows(Robolectric.buildActivity(PriraLinWebActivity.class, bare).setup(saved).get());
    }

    private static void assertShows(PriraLinWebActivity activity) {
        assertEquals("Page title", activity.getTitle().toString());
        WebView webView = findWebView(activity.findViewById(android.R.id.content));
        // The shadow records the last URL passed to loadUrl.
        assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    /**
     * Searches depth first in child order and returns the first WebView found, or null if the
     * subtree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
