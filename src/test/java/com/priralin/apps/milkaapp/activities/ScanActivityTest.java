/*
 * Drives the app's scan screen, built on the SDK's base activity, under Robolectric, with one
 * scenario per test. open() builds the activity, optionally with an initial experience id and map
 * mode as extras. settle() drains the paused executor that AsyncTasks run on, then the main
 * looper, so each callback's effects are visible before the next assertion. engine() reads the
 * activity's private simulation observer by reflection, and the tests fire the engine's callbacks
 * through it. Results are read from view visibility, the latest dialog, the next started activity,
 * the ExperienceManager singleton and the app's shared preferences.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.domain.Experience;
import com.priralin.apps.milkaapp.domain.managers.ExperienceManager;
import com.priralin.sdk.COAExperienceInfo;
import com.priralin.sdk.base.MirageActivity;
import com.priralin.sdk.base.MirageSimulation;
import com.priralin.sdk.base.MirageView;

import org.json.JSONObject;
import org.junit.Before;
import com.priralin.sdk.base.MirageActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan screen on the SDK. The engine's licence check refuses, so what lies behind it is reached
 * by calling the SDK callbacks that the engine calls once licensed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    // The SDK's background tasks (its init, the connectivity check) run when the test says so.
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void holdBackgroundTasks() {
        // Runs before each test, so AsyncTasks the activity starts during setup queue on the
        // paused executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void opensInitialisesTheSdkAndStaysOnTheLoadingViewWhileTheLicenceCheckRefuses() {
        // Both ways in are checked: opened plainly, and opened for an experience id.
        for (String experienceId : new String[]{null, "Milka-Bis-45g"}) {
            ScanActivity activity = open(experienceId);

            assertNotNull(activity.getSimulation());
            // The SDK's view is the root's first child and has been laid out with a width before
            // anything is checked on it.
            assertTrue(activity.getRootView().getChildAt(0) instanceof MirageView);
            assertTrue(activity.getRootView().getChildAt(0).getWidth() > 0);
            // The SDK writes its image assets under the app's private "assets" directory; each
            // listed file must exist with content, since a missing file reports length 0.
            File images = new File(activity.getDir("assets", Context.MODE_PRIVATE), "images");
            for (String name : new String[]{"loading_logo.png", "loading_text_en.png", "scanline.png",
                    "ground_plane_tile.png", "video_unavailable.png", "System Font.tga", "System Font.txt"}) {
                assertTrue(name, new File(images, name).length() > 0);
            }

            // With the licence refused the camera never starts, so the loading container stays up
            // and the content container stays hidden.
            assertFalse(activity.cameraInitialized());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContainerLoading).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.mainContainerContent).getVisibility());
            // Opened for a given experience, closing it is shown as going back.
            ImageView closeExperience = (ImageView) activity.findViewById(R.id.imgCloseExperience);
            // The close icon is the back drawable exactly when an experience id was passed.
            assertEquals(experienceId != null,
                    shadowOf(closeExperience.getDrawable()).getCreatedFromResId() == R.drawable.app_icon_back);
        }
    }

    @Test
    public void experienceDetectedStartedLostFoundAndStoppedDriveTheScanScreen() throws Exception {
        ScanActivity activity = open(null);
        // Calls on the observer reach the activity as the engine's own would.
        MirageSimulation.Observer engine = engine(activity);

        // Presenting the camera swaps loading for content and shows the scan overlay, the state
        // the rest of this test starts from.
        activity.onCameraPresented();
        assertEquals(View.GONE, activity.findViewById(R.id.mainContainerLoading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContainerContent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyScanOverlay).getVisibility());

        // Detecting a target hides the scan overlay; settle lets the callback's UI work run.
        engine.onExperienceDetected("scan-test-target");
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.lyScanOverlay).getVisibility());

        engine.onExperienceStarted(info("scan-test-target", COAExperienceInfo.ExperienceType.TARGET), false);
        settle();
        // A started experience is recorded in the shared manager and written into the stored
        // experiences preference string.
        Experience recorded = ExperienceManager.getInstance().getExperience("scan-test-target");
        assertNotNull(recorded);
        assertTrue(storedExperiences().contains("scan-test-target"));
        // While an experience runs, the capture button shows and the screen's close button hides.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgScreenshotContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgClose).getVisibility());

        // Losing the tracked target offers the close-experience button; finding it again hides it.
        engine.onTrackableLost();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgCloseExperience).getVisibility());
        engine.onTrackableFound();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.imgCloseExperience).getVisibility());

        // Stopping undoes the experience's UI: the scan overlay and close button return and
        // capture hides, while the activity stays open.
        engine.onExperienceStopped();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyScanOverlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imgScreenshotContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgClose).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pendingExperienceIsRequestedOnCameraPresentedAndAKnownExperienceOnlyGetsANewScanDate() throws Exception {
        // Seeded with a last scan date of 1000 ms after the epoch, so any later scan gives a
        // larger time.
        Experience known = new Experience(new JSONObject("{\"id\":\"scan-test-known\",\"title\":\"Known\",\"lastScanDate\":1000}"));
        ExperienceManager.getInstance().addExperience(known);
        ScanActivity activity = open("scan-test-known");

        // With an initial id pending, presenting the camera asks for that experience instead of
        // showing the scan overlay.
        activity.onCameraPresented();
        // The pending id was requested: asking for it again is refused, and no scan overlay is shown.
        assertFalse(activity.startExperienceWithId("scan-test-known"));
        assertEquals(View.GONE, activity.findViewById(R.id.lyScanOverlay).getVisibility());

        MirageSimulation.Observer engine = engine(activity);
        engine.onExperienceDetected("scan-test-known");
        engine.onExperienceStarted(info("scan-test-known", COAExperienceInfo.ExperienceType.TARGET), false);
        settle();
        // The manager still holds the very same object, updated in place rather than replaced.
        assertTrue(known == ExperienceManager.getInstance().getExperience("scan-test-known"));
        assertTrue(known.getLastScanDate().getTime() > 1000);
        assertTrue(storedExperiences().contains("scan-test-known"));
        // Opened from the map mode, the way out stays.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgClose).getVisibility());
    }

    @Test
    public void timeoutShowsTheScannerDisabledOverlayAndItsButtonScansAgain() {
        ScanActivity activity = open(null);
        activity.onCameraPresented();

        // The detection timeout swaps the scan overlay for the scanner-disabled overlay.
        activity.onTargetDetectionTimeoutReached();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayScannerDisabled).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lyScanOverlay).getVisibility());

        // Its button hides that overlay and brings the scan overlay back.
        activity.findViewById(R.id.btnScannerEnable).performClick();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.overlayScannerDisabled).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyScanOverlay).getVisibility());
    }

    @Test
    public void engineErrorsShowTheErrorDialogAndCloseOnlyForSdkOrExperienceNotFound() throws Exception {
        // code: 1 SDK not initialised, 2 experience not found, 9 any other
        int[] codes = {1, 2, 9};
        // Codes 2 and 9 both show the unknown-error text; only code 1 has its own message.
        int[] messages = {R.string.camera_error_sdk_not_initialized, R.string.camera_error_unknown, R.string.camera_error_unknown};
        // Whether tapping the positive button finishes the activity, per code.
        boolean[] closes = {true, true, false};
        for (int i = 0; i < codes.length; i++) {
            // A fresh activity per code, so one dialog's close does not carry into the next.
            ScanActivity activity = open(null);
            engine(activity).onError(codes[i], "engine error");
            settle();

            // The latest dialog Robolectric recorded, expected to be the error dialog just shown.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(messages[i]),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            // The message names the code, so a failure shows which one behaved wrongly.
            assertEquals("code " + codes[i], closes[i], activity.isFinishing());
        }

        // A download failure is retried by the SDK, with no dialog.
        ShadowDialog.reset();
        // Resetting first clears the loop's dialogs, so a null latest dialog means code 3 showed
        // none.
        ScanActivity activity = open(null);
        engine(activity).onError(3, "not downloaded");
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lostInternetShowsTheNoInternetViewAndRegainedInternetHidesIt() throws Exception {
        ScanActivity activity = open(null);
        activity.onCameraPresented();

        // The SDK test helper changes the reported connection; settle runs the background
        // connectivity check and its UI update.
        MirageActivityTest.setNetworkConnected(false);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dialogNoInternet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lyScanOverlay).getVisibility());
        // The activity's own availability flag follows the connection too.
        assertFalse(activity.isInternetAvailable());

        MirageActivityTest.setNetworkConnected(true);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.dialogNoInternet).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyScanOverlay).getVisibility());
        assertTrue(activity.isInternetAvailable());

        // While an experience runs, the connection coming back brings no scan overlay over it.
        Field running = MirageSimulation.class.getDeclaredField("currentExperience");
        // Setting the simulation's private current experience makes it report one as running
        // without the engine.
        running.setAccessible(true);
        running.set(activity.getSimulation(), info("scan-test-online", COAExperienceInfo.ExperienceType.TARGET));
        // Detection is called on the activity directly, hiding the scan overlay.
        activity.onExperienceDetected("scan-test-online");
        MirageActivityTest.setNetworkConnected(false);
        settle();
        MirageActivityTest.setNetworkConnected(true);
        settle();
        // After the connection is lost and regained, the overlay stays hidden over the running
        // experience.
        assertEquals(View.GONE, activity.findViewById(R.id.lyScanOverlay).getVisibility());
    }

    @Test
    public void positionalExperienceShowsGroundPlaneTextsAndAllowsCaptureOnceAnchored() throws Exception {
        ScanActivity activity = open(null);
        activity.onCameraPresented();
        MirageSimulation.Observer engine = engine(activity);
        // The same text view is read at each step as its text changes.
        TextView text = (TextView) activity.findViewById(R.id.groundPlaneText);

        engine.onExperienceDetected("scan-test-positional");
        // A positional experience starts by asking for a ground plane: the overlay, the icon and
        // the no-plane text show, and capture stays hidden.
        engine.onExperienceStarted(info("scan-test-positional", COAExperienceInfo.ExperienceType.POSITIONAL), false);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayGroundPlane).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.groundPlaneIcon).getVisibility());
        assertEquals(activity.getString(R.string.ground_plane_no_plane), text.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.imgScreenshotContainer).getVisibility());

        // A found plane hides the icon and changes the text, while the overlay stays.
        engine.onGroundPlaneFound();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.groundPlaneIcon).getVisibility());
        assertEquals(activity.getString(R.string.ground_plane_plane_found), text.getText().toString());

        // Once the anchor is set, the overlay goes and capture becomes available.
        engine.onAnchorPointCreated();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.overlayGroundPlane).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgScreenshotContainer).getVisibility());

        // Losing the plane brings the overlay back with the no-plane text.
        engine.onGroundPlaneLost();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayGroundPlane).getVisibility());
        assertEquals(activity.getString(R.string.ground_plane_no_plane), text.getText().toString());
    }

    @Test
    public void inputTextRequestShowsThePasswordDialogAndDeliversTheText() throws Exception {
        ScanActivity activity = open(null);
        // 7 is the input element id the engine asks about; the delivered text is later looked up
        // under the same key.
        engine(activity).onInputTextRequsted(7L);
        settle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.scene_password_subtitle),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The test knows no id for the dialog's field, so it takes the first EditText in the
        // dialog's view tree.
        EditText password = findEditText(dialog.getWindow().getDecorView());
        password.setText("s3cret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // The engine stand-in keeps what it was delivered, per input element.
        Field delivered = MirageSimulation.class.getDeclaredField("inputTexts");
        delivered.setAccessible(true);
        // The map is keyed by element id, so the text typed above must sit under 7L.
        assertEquals("s3cret", ((Map<?, ?>) delivered.get(activity.getSimulation())).get(7L));
    }

    @Test
    public void captureButtonSavesTheStampedScreenshotAndOpensTheShareScreen() throws Exception {
        ScanActivity activity = open(null);
        activity.onCameraPresented();
        engine(activity).onExperienceDetected("scan-test-capture");
        engine(activity).onExperienceStarted(info("scan-test-capture", COAExperienceInfo.ExperienceType.TARGET), false);
        settle();
        // The SDK view, whose size the saved image must match.
        View surface = activity.getRootView().getChildAt(0);

        // Tapping capture saves the screenshot and starts the share screen with its path.
        activity.findViewById(R.id.imgScreenshotContainer).performClick();
        settle();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageVideoScreenshotActivity.class.getName(), share.getComponent().getClassName());
        // The path comes under the SHARE_IMAGE_URL extra; the file must lie in the external cache
        // directory and end in .jpeg.
        File saved = new File(share.getStringExtra("SHARE_IMAGE_URL"));
        assertEquals(activity.getExternalCacheDir(), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpeg"));
        Bitmap image = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertEquals(surface.getWidth(), image.getWidth());
        assertEquals(surface.getHeight(), image.getHeight());
        // The logo is stamped 30 px from the left and bottom edges of the black frame.
        Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_screenshot);
        // Samples the centre of the logo's spot: for a 100x40 logo on a 640 px high image, that is
        // pixel (80, 590); a brightness above 60 shows the logo was drawn there.
        assertTrue(brightness(image.getPixel(30 + logo.getWidth() / 2, image.getHeight() - 30 - logo.getHeight() / 2)) > 60);
        // The image centre stays nearly black, below 20, since no camera picture is drawn into it.
        assertTrue(brightness(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)) < 20);
    }

    // helpers

    private ScanActivity open(String experienceId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class);
        if (experienceId != null) {
            // As HomeActivity's banners open the scan screen
            intent.putExtra(ScanActivity.INTENT_EXTRA_INITIAL_EXPERIENCE_ID, experienceId);
            // Map mode goes along with the id, and with it the close button stays through an
            // experience, as checked above.
            intent.putExtra(ScanActivity.INTENT_EXTRA_MODE_MAP, true);
        }
        // setup() runs create, start and resume; settle then lets the SDK's queued init run.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    // Runs the SDK's background work, then the main looper over the animations and delayed posts.
    private void settle() {
        // Loops because work on one side can queue more on the other; it ends only after a pass
        // leaves no background task queued.
        do {
            background.runAll();
            // Each pass moves the main looper's clock on by 2100 ms, running posts and animation
            // frames due within that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        } while (background.hasQueuedTasks());
    }

    private static MirageSimulation.Observer engine(MirageActivity activity) throws Exception {
        // The observer field is private to MirageActivity, which ScanActivity extends, so it is
        // read through the base class.
        Field observer = MirageActivity.class.getDeclaredField("simulationObserver");
        observer.setAccessible(true);
        return (MirageSimulation.Observer) observer.get(activity);
    }

    private static COAExperienceInfo info(String id, COAExperienceInfo.ExperienceType type) {
        // Only id, name, title and type are set; name repeats the id and the title is built from
        // it, e.g. "Title scan-test-target".
        COAExperienceInfo info = new COAExperienceInfo();
        info.id = id;
        info.name = id;
        info.title = "Title " + id;
        info.type = type;
        return info;
    }

    private static String storedExperiences() {
        // Reads the stored experiences string from the app's preferences; with none stored it is
        // empty, so contains() gives false.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getString("com.priralin.preferences.experiences", "");
    }


    private static int brightness(int color) {
        // Mean of the red, green and blue channels with integer division, from 0 to 255: black
        // gives 0 and white gives 255.
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    /**
     * Depth-first search that returns the first EditText found, or null if the tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
