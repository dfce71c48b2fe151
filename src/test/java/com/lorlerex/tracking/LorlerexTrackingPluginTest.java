/*
 * Drives the tracking plugin's conversion ping against a local HTTP server that logs each request
 * URI and answers with the status in the status field. After each ping the test idles the main
 * looper, then checks the requests that arrived and the rows in the tracked_conversion_urls table
 * of the wcm_data database. The tests cover three things: a successful ping is stored and skipped
 * next time, a failed one is not stored, and odd characters in the ids survive the trip.
 */
package com.lorlerex.tracking;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LorlerexTrackingPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This holds the raw path and query of each request, in order of arrival.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * This is the reply status for every request; a test changes it before a ping to choose
     * success or failure.
     */
    private int status = 200;
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into host below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        // The request runs at once on the test's thread; its result still comes back through
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, so the next test can bind its own.
        server.stop(0);
    }

    @Test
    public void successfulPingIsRecordedAndNotRepeated() {
        LorlerexTrackingPlugin plugin = new LorlerexTrackingPlugin(context, 2089, 7, host);
        plugin.useIpTracking = true;
        plugin.conversionPing();
        idle();
        assertEquals(1, requests.size());
        // Only the prefix is compared, because the stored URL orders its parameters differently
        // and has no g.did, so the stored URL is matched whole through history instead.
        assertTrue(requests.get(0), requests.get(0).startsWith("/fcgi-bin/dispatch.fcgi?a.A=co&a.si=2089&a.cp=7&g.ism=1&g.did=&"));
        assertEquals(1, history("http://" + host + "/fcgi-bin/dispatch.fcgi?a.si=2089&a.A=co&a.cp=7&g.ism=1&a.iid=&a.cid=&a.re=&a.inu="));

        // The same conversion, not repeatable: skipped; repeatable: sent again.
        new LorlerexTrackingPlugin(context, 2089, 7, host).conversionPing();
        idle();
        assertEquals(1, requests.size());
        new LorlerexTrackingPlugin(context, 2089, 7, host).conversionPing(true);
        idle();
        assertEquals(2, requests.size());
    }

    @Test
    public void failedPingIsNotRecorded() {
        status = 500;
        LorlerexTrackingPlugin plugin = new LorlerexTrackingPlugin(context, 2089, 8, host);
        plugin.conversionPing();
        idle();
        assertEquals(1, requests.size());
        assertEquals(0, history("http://" + host + "/fcgi-bin/dispatch.fcgi?a.si=2089&a.A=co&a.cp=8&g.ism=1&a.iid=&a.cid=&a.re=&a.inu="));

        // Not recorded, so the next ping of the same conversion is sent.
        status = 204;
        plugin.conversionPing();
        idle();
        assertEquals(2, requests.size());
    }

    @Test
    public void idsArriveAsGivenAndAMissingDeviceIdIsSentEmpty() throws Exception {
        LorlerexTrackingPlugin plugin = new LorlerexTrackingPlugin(context, 2089, 9, host);
        // These values hold &, =, # and ?, which would split or end the query unless they are
        // encoded.
        plugin.invoiceId = "INV 1&a.re=0";
        plugin.clientId = "c#1?";
        plugin.conversionPing();
        idle();
        Map<String, String> params = new HashMap<>();
        // getRawQuery keeps the encoding, so splitting on & and = cannot cut inside a value. The
        // limit of 2 keeps any further = in the value, which is decoded afterwards.
        for (String pair : new URI(requests.get(0)).getRawQuery().split("&")) {
            params.put(pair.split("=", 2)[0], URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
        }
        assertEquals("INV 1&a.re=0", params.get("a.iid"));
        assertEquals("c#1?", params.get("a.cid"));
        // No value was set for this parameter, so it arrives empty.
        assertEquals("", params.get("a.re"));
        // Robolectric has no ANDROID_ID, as some devices.
        assertEquals("", params.get("g.did"));
    }

    private int history(String url) {
        // The plugin's database file is opened read-only and closed in finally, after the cursor.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("wcm_data").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The match is on the exact string, so parameter order matters; the count is 0 when the
        // URL is absent, 1 when it is stored once, or more for duplicates.
        try (Cursor cursor = db.rawQuery("SELECT conversion_urls FROM tracked_conversion_urls WHERE conversion_urls = ?", new String[]{url})) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    private static void idle() {
        // This runs every task queued on the paused main looper, including the result of each
        // ping, before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
