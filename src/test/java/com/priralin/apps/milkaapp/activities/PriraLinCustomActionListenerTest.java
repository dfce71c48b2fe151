/*
 * Opens the scan screen and waits until the SDK's background initialisation has run. It then feeds
 * MirageActivity.onOpenUrl a series of actions, each either a plain URL or an action name with a
 * JSON payload. Each is checked by what it produces: a web-dialog URL, a started intent, a
 * permission request, a confirm dialog or saved state. Tracker hits are read from the "Tracker"
 * log tag. All steps share one ScanActivity and run in order, and each started intent is removed
 * as it is read.
 */
package com.priralin.apps.milkaapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links from an experience reach the app's and the SDK's action listeners through
 * MirageActivity.onOpenUrl on a running scan screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PriraLinCustomActionListenerTest {

    /** Opens the scan screen and lets the SDK's background init and its first resume finish. */
    static ActivityController<ScanActivity> openScanScreen() throws InterruptedException {
        // setup queues the SDK's init task on AsyncTask's serial executor.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        // Counted down by the marker task queued behind the init task.
        final CountDownLatch initDone = new CountDownLatch(1);
        // Runs on the same serial executor right after the init task, whose result is then queued.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                initDone.countDown();
            }
        });
        // Waits at most 30 s; a false result fails the test instead of hanging it.
        assertTrue(initDone.await(30, TimeUnit.SECONDS));
        // Delivers the init's queued result on the main looper before the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String lastLoadedUrl(Dialog dialog) {
        // Expects the dialog to contain a WebView.
        return shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Depth-first search in child order; returns the first WebView found, or null when there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void experienceLinksReachTheListeners() throws Exception {
        ActivityController<ScanActivity> controller = openScanScreen();
        ScanActivity scan = controller.get();
        PackageManager pm = scan.getPackageManager();
        // From here on the device reports telephony, which the call step below runs under.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);

        // In-app URL: the app's web view.
        scan.onOpenUrl(null, "open-url", "{\"url\":\"https://example.org/in\"}", "E1", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/in", lastLoadedUrl(ShadowDialog.getLatestDialog()));
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        // Only the newest Tracker log line is checked, so it must be the hit from this step.
        assertTrue(hits.get(hits.size() - 1).msg.contains("&ea=WEB"));

        // A plain URL takes the same way.
        scan.onOpenUrl("https://example.org/plain", null, null, "E1", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/plain", lastLoadedUrl(ShadowDialog.getLatestDialog()));

        // Outside URL: the Android URL goes to another app.
        scan.onOpenUrl(null, "open-url", "{\"opens_outside_app\":true,\"url\":\"https://example.org/web\",\"url_android\":\"https://example.org/android\"}", "E1", false);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // When opens_outside_app is true, url_android is used instead of url.
        assertEquals("https://example.org/android", next.getDataString());

        // start-experience scheme: the current experience is removed (the SDK refuses this before its init) and the id kept pending.
        scan.onOpenUrl(null, "open-url", "{\"url\":\"start-experience://EXP42\"}", "E1", false);
        Bundle state = new Bundle();
        // The pending id is read back through the state the activity saves, under the key
        // initialExperienceId.
        controller.saveInstanceState(state);
        assertEquals("EXP42", state.getString("initialExperienceId"));

        // Profile: without the Facebook app, the SDK's web screen.
        scan.onOpenUrl(null, "open-facebook-profile", "{\"profile-id\":\"someone\"}", "E1", false);
        next = shadowOf(scan).getNextStartedActivity();
        assertEquals("com.priralin.sdk.PriraLinWebActivity", next.getComponent().getClassName());
        // No Facebook app is registered here, so the profile id is appended to the web profile
        // URL.
        assertEquals("https://www.facebook.com/someone", next.getStringExtra("URL"));

        // Phone call: first the permission request, once granted the confirm dialog, then the call.
        String call = "{\"phone-number\":\"555123\"}";
        scan.onOpenUrl(null, "call-phone", call, "E1", false);
        // Without the permission, the first call only requests it.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(scan).grantPermissions(Manifest.permission.CALL_PHONE);
        // The same action repeated after the grant shows the confirm dialog.
        scan.onOpenUrl(null, "call-phone", call, "E1", false);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to make a call to 555123?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the confirm click posts before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        next = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, next.getAction());
        assertEquals("tel:555123", next.getDataString());

        // SMS.
        scan.onOpenUrl(null, "send-sms", "{\"phone-number\":\"555\",\"message\":\"hi\"}", "E1", false);
        next = shadowOf(scan).getNextStartedActivity();
        // The SMS MIME type, with address and sms_body extras.
        assertEquals("vnd.android-dir/mms-sms", next.getType());
        assertEquals("555", next.getStringExtra("address"));
        assertEquals("hi", next.getStringExtra("sms_body"));

        // E-mail: a chooser around the mailto intent.
        scan.onOpenUrl(null, "send-email", "{\"address-to\":\"a@b.c\",\"email-subject\":\"S\",\"email-body\":\"B\"}", "E1", false);
        // The chooser carries the real intent in EXTRA_INTENT.
        Intent mail = shadowOf(scan).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("a@b.c", mail.getData().getSchemeSpecificPart());
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // WhatsApp without a number shares the text to WhatsApp.
        scan.onOpenUrl(null, "send-whatsapp", "{\"message\":\"hello\"}", "E1", false);
        next = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, next.getAction());
        // The share is targeted at that package.
        assertEquals("com.whatsapp", next.getPackage());
        assertEquals("hello", next.getStringExtra(Intent.EXTRA_TEXT));

        // App store.
        scan.onOpenUrl(null, "open-app-store", "{\"id-google-play\":\"com.example.app\"}", "E1", false);
        assertEquals("market://details?id=com.example.app", shadowOf(scan).getNextStartedActivity().getDataString());

        // Contact: once allowed, the insert form with the given fields.
        shadowOf(scan).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        scan.onOpenUrl(null, "add-contact", "{\"first-name\":\"Ana\",\"last-name\":\"Ruiz\",\"phone-number\":\"777\"}", "E1", false);
        next = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, next.getAction());
        // First and last names are joined with a single space.
        assertEquals("Ana Ruiz", next.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("777", next.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Malformed JSON does nothing.
        shadowOf(scan).clearNextStartedActivities();
        int count = ShadowLog.getLogsForTag("Tracker").size();
        scan.onOpenUrl(null, "send-sms", "{not json", "E1", false);
        assertNull(shadowOf(scan).getNextStartedActivity());
        // An unchanged Tracker count shows the malformed payload was dropped before any hit was
        // logged.
        assertEquals(count, ShadowLog.getLogsForTag("Tracker").size());
    }
}
