package com.priralin.sdk.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/**
 * The SDK's analytics user id and its screen, event and timing hits, as the tracker logs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    /** The last hit the tracker logged, as its parameter map. */
    static Map<String, String> lastHit() {
        // Only the newest line under the "Tracker" tag is read. With none, get(-1) throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tracker");
        String msg = logs.get(logs.size() - 1).msg;
        Map<String, String> hit = new HashMap<String, String>();
        // The hit is the text between the first "{" and "} (". It is taken as "key=value" pairs
        // joined by ", ", so a value holding ", " would be split apart.
        for (String pair : msg.substring(msg.indexOf('{') + 1, msg.indexOf("} (")).split(", ")) {
            hit.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return hit;
    }

    /** Asserts the last hit holds each given name/value pair. */
    static void assertHit(String... pairs) {
        Map<String, String> hit = lastHit();
        for (int i = 0; i < pairs.length; i += 2) {
            // A name missing from the hit reads as null and fails against the expected value. The
            // name itself is the assertion message.
            assertEquals(pairs[i], pairs[i + 1], hit.get(pairs[i]));
        }
    }

    @Test
    public void userIdAndHits() {
        Context context = RuntimeEnvironment.getApplication();
        // The helper is shared, so the user id carries over from any earlier test. This test
        // therefore reads the current one instead of assuming a fresh start.
        AnalyticsHelper analytics = AnalyticsHelper.getSharedAnalytics();

        // Each launch configures with no id: the first one made is kept; a given id replaces it for good.
        analytics.configure(context, null);
        String first = analytics.getUserId();
        // An empty id counts as no id and keeps the stored one.
        analytics.configure(context, "");
        assertEquals(first, analytics.getUserId());
        analytics.configure(context, "user-7");
        assertNotEquals(first, analytics.getUserId());
        analytics.configure(context, null);
        assertEquals("user-7", analytics.getUserId());

        analytics.trackScreen(context, "Home");
        assertHit("&t", "screenview", "&cd", "Home");

        // Arguments map by position: 1st to &cd4, 2nd to &cd15, 3rd to &cd3, 4th to &cd5, 5th to
        // &cd6. The 6th is the bundle, then come category, action, label and value, then &cd10 and
        // &cd14. &cd11 is always the configured id.
        analytics.trackEvent(context, "E1", "S1", "Name", "C1", "K1", "ignored", "ACCION", "WEB", "https://x", 5L, "SCAN1", "false");
        assertHit("&t", "event", "&ec", "ACCION", "&ea", "WEB", "&el", "https://x", "&ev", "5", "&cd3", "Name", "&cd4", "E1",
                "&cd5", "C1", "&cd6", "K1", "&cd10", "SCAN1", "&cd11", "user-7", "&cd14", "false", "&cd15", "S1");

        // Timing has no &cd15 argument. The 9th argument is the time in seconds.
        analytics.trackTiming(context, "E2", "Name2", "C2", "K2", null, "LOAD", "download", "model", 3, "SCAN2", "true");
        assertHit("&t", "timing", "&utc", "LOAD", "&utv", "download", "&utl", "model", "&cd3", "Name2", "&cd4", "E2",
                "&cd5", "C2", "&cd6", "K2", "&cd10", "SCAN2", "&cd11", "user-7", "&cd14", "true");
    }

    @Test
    public void dimensionRules() {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsHelper analytics = AnalyticsHelper.getSharedAnalytics();
        analytics.configure(context, "user-8");

        // Empty and missing values set no dimension; the bundle is the host app's package, not the argument.
        analytics.trackEvent(context, "", "", null, "", null, "other.bundle", "ACCION", "TEL", "555", -1L, "", null);
        // A value of -1 is still sent, so a negative value does not count as missing.
        assertHit("&cd7", context.getPackageName(), "&cd11", "user-8", "&ev", "-1");
        Map<String, String> hit = lastHit();
        for (String dimension : new String[] {"&cd3", "&cd4", "&cd5", "&cd6", "&cd10", "&cd14", "&cd15"}) {
            assertFalse(dimension, hit.containsKey(dimension));
        }

        // Timing values are given in seconds and sent in milliseconds.
        analytics.trackTiming(context, null, null, null, null, "other.bundle", "LOAD", "v", "l", 2, null, null);
        assertHit("&utt", "2000", "&cd7", context.getPackageName());
        // A null experience id leaves &cd4 out, just as empty values do for events.
        assertFalse(lastHit().containsKey("&cd4"));
    }
}
