package com.priralin.apps.milkaapp.utils;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private HomeActivity home;
    private int denials;

    @Test
    public void secondDenialOffersRetryThenSettings() {
        // The screen's conversion ping is queued, not sent: nothing leaves the machine.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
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
            ask(i, permission, code);
            deny(permission, code);
            assertEquals(shown, ShadowDialog.getShownDialogs().size());

            // Second denial while the system still asks: the retry dialog asks again.
            shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            ask(i, permission, code);
            deny(permission, code);
            AlertDialog dialog = latestDialog(shown + 1);
            assertEquals(home.getString((Integer) cases[i][2]), message(dialog));
            assertEquals(home.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            ShadowActivity.PermissionsRequest before = shadowOf(home).getLastRequestedPermission();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotSame(before, shadowOf(home).getLastRequestedPermission());
            assertArrayEquals(new String[]{permission}, shadowOf(home).getLastRequestedPermission().requestedPermissions);

            // The system stops asking: the dialog points to the settings and asks nothing.
            shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
            ask(i, permission, code);
            deny(permission, code);
            dialog = latestDialog(shown + 2);
            assertEquals(home.getString((Integer) cases[i][3]), message(dialog));
            assertEquals(home.getString(R.string.accept), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            before = shadowOf(home).getLastRequestedPermission();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(before, shadowOf(home).getLastRequestedPermission());
        }
        assertEquals(3, denials);
        // Nothing but the system's permission prompts was opened.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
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
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        assertEquals(code, request.requestCode);
    }

    private void deny(String permission, int code) {
        home.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog(int shownCount) {
        assertEquals(shownCount, ShadowDialog.getShownDialogs().size());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
