package com.priralin.apps.milkaapp.utils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.activities.HomeActivity;
import com.priralin.apps.milkaapp.activities.MilkAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private HomeActivity home;
    private int denials;

    @Test
    public void secondDenialOffersRetryThenSettings() {
        // The screen's conversion ping is queued, not sent: nothing leaves the machine.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        // Built after the executor override, so its startup tasks go to the no-op executor.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs what setup posted, so the dialog counts below start from a settled state.
        shadowOf(Looper.getMainLooper()).idle();
        // Permission, request code, what the retry dialog says, what the settings dialog says.
        Object[][] cases = {
                {Manifest.permission.CAMERA, 100, R.string.camera_permissions_explained, R.string.camera_permissions_explained_stop_ask},
                {Manifest.permission.ACCESS_FINE_LOCATION, 102, R.string.location_permissions_explained, R.string.location_permissions_explained_stop_ask},
                {Manifest.permission.CALL_PHONE, 103, R.string.call_permissions_explained, R.string.call_permissions_explained_stop_ask},
        };
        for (int i = 0; i < cases.length; i++) {
            String permission = (String) cases[i][0];
            int code = (Integer) cases[i][1];

            // First denial: noted, no dialog.
            int shown = ShadowDialog.getShownDialogs().size();
            // Counts are taken relative to shown because ShadowDialog keeps the dialogs of earlier
            // permissions.
            ask(i, permission, code);
            deny(permission, code);
            assertEquals(shown, ShadowDialog.getShownDialogs().size());

            // Later denials: while the system still asks, a retry dialog that asks again; once it
            // stops asking, a dialog pointing to the settings that asks nothing.
            for (int stop = 0; stop < 2; stop++) {
                // stop 0 makes the system still ask, giving the retry dialog; stop 1 makes it
                // stop, giving the settings dialog.
                shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(permission, stop == 0);
                ask(i, permission, code);
                deny(permission, code);
                // Each later denial adds exactly one dialog: shown + 1, then shown + 2.
                assertEquals(shown + 1 + stop, ShadowDialog.getShownDialogs().size());
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                // Column 2 holds the retry text and column 3 the settings text, chosen by stop.
                assertEquals(home.getString((Integer) cases[i][2 + stop]), message(dialog));
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                assertEquals(home.getString(stop == 0 ? R.string.retry : R.string.accept), button.getText().toString());
                // Compared by reference: a new request is a new object, so a different one means
                // the button asked again.
                ShadowActivity.PermissionsRequest before = shadowOf(home).getLastRequestedPermission();
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Retry must request the permission again; Accept on the settings dialog must not.
                assertEquals(stop == 0, before != shadowOf(home).getLastRequestedPermission());
            }
        }
        // Only the call path has a callback; each of its three denials reaches the callback passed
        // with that ask.
        assertEquals(3, denials);
        // Nothing but the system's permission prompts was opened.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            // Only intents without a component, as the permission prompts use, may have been
            // started.
            assertNull(next.getComponent());
        }
    }

    /**
     * Camera through Home's scan button, location through its map button; the app has no screen
     * of its own that asks for calls, so that one goes through the activity's check.
     */
    private void ask(int i, String permission, int code) {
        if (i == 0) home.findViewById(R.id.home_scan_layout).performClick();
        if (i == 1) home.findViewById(R.id.home_map_layout).performClick();
        if (i == 2) home.checkCallPermissionAndContinue(new MilkAppActivity.OnPermissionRequested() {
            @Override
            public void onPermissionGranted() { }

            @Override
            public void onPermissionDenied() {
                denials++;
            }
        });
        // Each path must request exactly the one permission, with the request code from its case.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        assertEquals(code, request.requestCode);
    }

    private void deny(String permission, int code) {
        // The result is delivered by hand as the system would after the prompt; the shadow records
        // requests but never answers them.
        home.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs anything the result handling posted before dialogs are counted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
