/*
 * Runs the camera scanning screen on top of the SDK's MirageActivity, layering its own controls
 * over the content view and reacting to SDK callbacks. Detection hides the pulsing scan overlay
 * and vibrates. A started experience is recorded in ExperienceManager and brings in the capture
 * button, and a stopped one either starts the pending initial experience or returns to scanning.
 * initialExperienceId, read from the intent and kept across instance state, is shared by every
 * place that calls startExperienceWithId, and each clears it only when that call returns true. The
 * capture button takes a screenshot on tap and records video while held; finished screenshots go
 * to ShareImageVideoScreenshotActivity.
 */
package com.priralin.apps.milkaapp.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.domain.Experience;
import com.priralin.apps.milkaapp.domain.managers.ExperienceManager;
import com.priralin.apps.milkaapp.utils.ImageHelper;
import com.priralin.apps.milkaapp.utils.UIHelper;
import com.priralin.apps.milkaapp.utils.VideoRecordingHelper;
import com.priralin.sdk.COAError;
import com.priralin.sdk.COAExperienceInfo;
import com.priralin.sdk.base.MirageActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ScanActivity extends MirageActivity {

    private final boolean ENABLE_SCREENSHOT_EFFECT = false;

    /**
     * Optional string extra naming an experience to open directly once the camera is ready.
     */
    public static final String INTENT_EXTRA_INITIAL_EXPERIENCE_ID = "com.priralin.initial.experience.id";
    /**
     * Boolean extra; when true the close button stays visible after a detection.
     */
    public static final String INTENT_EXTRA_MODE_MAP = "com.priralin.initial.mode";

    /**
     * Set in onExperienceStarted and read there by showIconsWithExperience to choose whether to
     * show the capture button.
     */
    private COAExperienceInfo currentExperienceInfo = null;

    private RelativeLayout layout;

    private FrameLayout pnlFlash;
    private ImageView btnClose;
    private ImageView btnCloseExperience;
    private ImageView btnFlash;

    /**
     * Pending experience id; non-null means one still has to be started, which also hides the
     * close-experience icon on trackable changes.
     */
    private String initialExperienceId = null;
    private boolean modeIsMap = false;

    /**
     * Set when a screenshot is requested so onResume replays the flash effect once and then clears
     * it.
     */
    private boolean screenshotInProgress = false;
    public int screenWidth;

    /**
     * Mirrors the torch state so the flash button can toggle it; turnOnFlash and turnOffFlash keep
     * it in step with the icon's selected state.
     */
    private boolean flashIsOn;

    private View btnScreenshotContainer;
    private View btnScreenshot;


    /**
     * Created at the end of createView; the capture listeners that use it run only on user input,
     * which comes after that.
     */
    private VideoRecordingHelper recordingHelper;
    private CircularProgressIndicator screenshotProgress;

    private ScanOverlay scanOverlay;

    // Activity lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the initial experience and mode from the intent
        if (getIntent() != null) {
            // Each value is read only when present, so the field defaults of null and false apply
            // otherwise.
            if (getIntent().hasExtra(INTENT_EXTRA_INITIAL_EXPERIENCE_ID)) {
                this.initialExperienceId = getIntent().getStringExtra(INTENT_EXTRA_INITIAL_EXPERIENCE_ID);
            }
            if (getIntent().hasExtra(INTENT_EXTRA_MODE_MAP)) {
                this.modeIsMap = getIntent().getBooleanExtra(INTENT_EXTRA_MODE_MAP, false);
            }
        }

        createView();
    }

    private ViewGroup getView() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    public void createView() {
        // Add camon app view to the activity
        ViewGroup viewGroup = getView();
        // Inflated without a parent, so the layout params are set by hand before adding it to the
        // content view.
        layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_scan, null);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layout.setLayoutParams(layoutParams);
        // Added as a child of the content root, so these controls sit over whatever the base
        // activity placed there.
        viewGroup.addView(layout);

        scanOverlay = new ScanOverlay(layout.findViewById(R.id.lyScanOverlay));

        // Scan mode controls
        btnCloseExperience = (ImageView) layout.findViewById(R.id.imgCloseExperience);
        btnCloseExperience.setClickable(true);
        // Starts transparent and gone; UIHelper.fadeIn brings it in when a trackable is lost.
        btnCloseExperience.setAlpha(0.f);

        if (this.initialExperienceId != null) {
            // When opened for a specific experience, the same button shows a back icon instead.
            btnCloseExperience.setImageDrawable(getResources().getDrawable(R.drawable.app_icon_back));
        }

        btnCloseExperience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The torch is switched off before the experience is removed so the flash state
                // and icon do not outlive it.
                turnOffFlash();
                removeCurrentExperience();
            }
        });
        btnCloseExperience.setVisibility(View.GONE);

        // Get current device width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width in pixels of the default display, kept in the public screenWidth field.
        screenWidth = size.x;

        // Map mode controls
        btnClose = (ImageView) layout.findViewById(R.id.imgClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pnlFlash = (FrameLayout) layout.findViewById(R.id.pnlFlash);
        btnScreenshot = layout.findViewById(R.id.imgScreenshot);
        btnScreenshotContainer = layout.findViewById(R.id.imgScreenshotContainer);
        screenshotProgress = (CircularProgressIndicator) layout.findViewById(R.id.recording_progress_bar);
        // Hidden until an experience starts or, for positional ones, until an anchor point is
        // created.
        btnScreenshotContainer.setVisibility(View.GONE);
        btnScreenshotContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while recording stops the video; otherwise it asks for a screenshot,
                // delivered later to onScreenshotReady.
                if (recordingHelper.isRecording()) {
                    recordingHelper.stopVideoRecording();
                } else {
                    requestScreenshot();
                }
            }
        });

        // Long click for video
        btnScreenshotContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press during recording is consumed without starting a second recording.
                if (recordingHelper.isRecording()) {
                    return true;
                }
                recordingHelper.startVideoRecording("MilkaApp_capture", 1.0F);
                return true;
            }
        });

        // Touch event for stopping the video
        btnScreenshotContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The event is passed to the view's own handler so tap and long-press still fire.
                // Returning true then consumes it, and lifting the finger ends a recording started
                // by the long press.
                v.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP && recordingHelper.isRecording()) {
                    recordingHelper.stopVideoRecording();
                }
                return true;
            }
        });
        flashIsOn = false;

        btnFlash = (ImageView) layout.findViewById(R.id.imgFlash);
        // The flash button is wired and shown only on devices that report a camera flash.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            btnFlash.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (flashIsOn) {
                        turnOffFlash();
                    } else {
                        turnOnFlash();
                    }
                }
            });
            btnFlash.setVisibility(View.VISIBLE);
        } else {
            btnFlash.setVisibility(View.GONE);
        }

        btnScreenshotContainer.setVisibility(View.GONE);
        btnCloseExperience.setVisibility(View.GONE);

        // Tapping the scanner-disabled overlay's button resumes scanning, fades that overlay out
        // and restarts the pulsing placeholder.
        layout.findViewById(R.id.btnScannerEnable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableScanningMode();
                hideScannerDisabled();
                setScanOverlay(true);
            }
        });


        // Chooses between the loading and content screens depending on whether the camera is
        // already initialized.
        updateCurrentScreen();

        this.screenshotProgress.setProgressTextAdapter(new CircularProgressIndicator.ProgressTextAdapter() {
            @Override
            public String formatText(double time) {
                // An empty label leaves the recording indicator as a bare ring with no text.
                return "";
            }
        });

        recordingHelper = new VideoRecordingHelper(this, btnScreenshot, screenshotProgress);

        // We need to provide a callback listener in order to receive some information when the
        // user enters or leaves and experience
        // This onPriraLinActionListener also gives you the options to send callbacks when some
        // finite action has been trigger in your experience so you can display the results
        // on your UI.
        this.setActionListener(new PriraLinCustomActionListener(this));
    }

    @Override
    public void onTargetDetectionTimeoutReached() {
        showScannerDisabled();
        setScanOverlay(false);
    }

    private void takeScreenshotAfterFlashEffect() {
        // Request a screenshot for the current experience
        requestScreenshot();
        // The flag makes onResume replay the flash once the user returns from the share screen.
        screenshotInProgress = true;
        MediaPlayer mp = MediaPlayer.create(this, R.raw.camera_shutter_click);
        mp.start();
        // Shows the white-flash effect on pnlFlash for 500 ms alongside the shutter sound.
        ImageHelper.displayFlashVisualEffectOnViewWithDuration(pnlFlash, 500);
    }

    //region ScanAnimationScan

    // Overlay with a pulsing placeholder shown while scanning.
    private class ScanOverlay {
        private ImageView imgPlaceholder;
        private View overlay;

        ScanOverlay(View overlay) {
            this.overlay = overlay;
            imgPlaceholder = (ImageView) overlay.findViewById(R.id.imgPlaceholder);
        }

        void setupAnimation(ImageView img) {
            // The pulse runs from 0.8 to 0.25 alpha in 500 ms and back again, repeating until
            // cleared, so each full cycle takes one second.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.25f);
            alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            alphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);
            alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(false);
            img.startAnimation(alphaAnimation);
        }

        void hide() {
            overlay.setVisibility(View.GONE);
            // Clearing the animation stops the infinite pulse rather than leaving it running on a
            // hidden view.
            imgPlaceholder.clearAnimation();
        }

        void show() {
            overlay.setVisibility(View.VISIBLE);
            // The pulse is restarted on each show because hide cleared it.
            setupAnimation(imgPlaceholder);
        }
    }

    private void setScanOverlay(Boolean visible) {
        if (visible) {
            scanOverlay.show();
        } else {
            scanOverlay.hide();
        }
    }
    //endregion

    //region DashboardUILogic-Scanner disabled

    private void showScannerDisabled() {
        // The overlay is made visible before fading in to alpha 1; hideScannerDisabled fades it to
        // 0 and only sets it GONE when the fade ends.
        layout.findViewById(R.id.overlayScannerDisabled).setVisibility(View.VISIBLE);

        int mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        layout.findViewById(R.id.overlayScannerDisabled).animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }

    private void hideScannerDisabled() {

        int mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        layout.findViewById(R.id.overlayScannerDisabled).animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The overlay is set GONE only after the fade finishes so it disappears
                        // smoothly instead of vanishing at once.
                        layout.findViewById(R.id.overlayScannerDisabled).setVisibility(View.GONE);
                    }
                });
    }

    //endregion

    //region DashboardUI-FlashMode

    // Turn on flash mode
    private void turnOnFlash() {
        setFlashTorchMode(true);
        flashIsOn = true;

        if (layout != null) {
            // The icon is looked up again from layout; the null checks mean only the torch is
            // switched when the view cannot be found.
            ImageView flashImageView = (ImageView) layout.findViewById(R.id.imgFlash);
            if (flashImageView != null) {
                flashImageView.setSelected(true);
            }
        }
    }

    // Turn off flash mode
    private void turnOffFlash() {
        setFlashTorchMode(false);
        flashIsOn = false;

        if (layout != null) {
            ImageView flashImageView = (ImageView) layout.findViewById(R.id.imgFlash);
            if (flashImageView != null) {
                flashImageView.setSelected(false);
            }
        }
    }

    //endregion

    //region CamOnListener callbacks

    @Override
    public void onScreenshotReady(Bitmap bitmap) {
        // The logo is drawn over the captured bitmap using the current orientation before saving.
        final Bitmap logoOverlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_screenshot);

        bitmap = ImageHelper.applyScreenshotOverlay(this, bitmap, logoOverlayBitmap, getCurrentOrientation());

        final Intent shareScreenshotVideoIntent = new Intent(ScanActivity.this, ShareImageVideoScreenshotActivity.class);
        shareScreenshotVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The helper saves the image into the external cache directory, and its return value is
        // passed to the share screen as SHARE_IMAGE_URL.
        shareScreenshotVideoIntent.putExtra("SHARE_IMAGE_URL",
                ImageHelper.saveBitmapToGallery(bitmap, getCurrentOrientation(), getExternalCacheDir()));

        startActivity(shareScreenshotVideoIntent);
    }

    //endregion

    //region ExperienceListeners
    private void showIconsWithoutExperience() {
        // Returns early if the activity has no content root.
        if (getView() == null) return;

        UIHelper.fadeOut(btnCloseExperience);
        UIHelper.fadeOut(btnScreenshotContainer);

        UIHelper.fadeIn(btnClose);
    }

    private void showIconsWithExperience() {
        // The general close button is hidden only in plain scan mode: not map mode and with no
        // pending initial experience.
        if (!modeIsMap && this.initialExperienceId == null) {
            UIHelper.fadeOut(btnClose);
        }

        // Only show camera roll when not in positional experience
        if (this.currentExperienceInfo.type != COAExperienceInfo.ExperienceType.POSITIONAL) {
            UIHelper.fadeIn(btnScreenshotContainer);
        }
    }

    public void hideIconRemoveExperienceInScreen() {
        UIHelper.fadeOut(btnCloseExperience);
    }

    public void showIconRemoveExperienceInScreen() {
        UIHelper.fadeIn(btnCloseExperience);
    }
    //endregion

    //region CamMode UI Logic
    private void showLoadingScreen() {
        layout.findViewById(R.id.mainContainerLoading)
                .setVisibility(View.VISIBLE);

        layout.findViewById(R.id.mainContainerContent)
                .setVisibility(View.GONE);
    }

    private void showContentScreen() {
        // Flash is hidden for target mode 2 and on devices without one; other modes show it.
        if (getTargetMode() != 2 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            btnFlash.setVisibility(View.VISIBLE);
        }

        // startExperienceWithId runs only when an id is pending. On success the id is cleared so
        // it is not started again; if it fails or nothing is pending, normal scanning is enabled.
        if (this.initialExperienceId != null && startExperienceWithId(this.initialExperienceId)) {
            this.initialExperienceId = null;
        } else {
            enableScanningMode();
        }

        layout.findViewById(R.id.mainContainerLoading)
                .setVisibility(View.GONE);

        layout.findViewById(R.id.mainContainerContent)
                .setVisibility(View.VISIBLE);
    }

    /**
     * Verifies if the camera is initialized.
     * If camera is initialized, displays content; otherwise,
     * displays loading.
     */
    private void updateCurrentScreen() {
        if (cameraInitialized()) {
            showContentScreen();
        } else {
            showLoadingScreen();
        }
    }
    //endregion

    /**
     * Camera activity resume
     */
    @Override
    public void onResume() {
        super.onResume();

        // Update the screen
        if (!anyExperienceRunning()) {
            updateCurrentScreen();
        }

        // Check for screenshot/video capture
        if (screenshotInProgress) {
            ImageHelper.displayFlashVisualEffectOnViewWithDuration(pnlFlash, 500);
            // Cleared so the flash plays once per screenshot.
            screenshotInProgress = false;
        }
    }


    /**
     * Camera activity pause
     */
    @Override
    public void onPause() {
        // Turn off flash mode
        turnOffFlash();

        // Icons and the scanner-disabled overlay are reset only when no experience is running,
        // leaving an active experience's controls untouched.
        if (!anyExperienceRunning()) {
            showIconsWithoutExperience();
            hideScannerDisabled();
        }

        // Pause the activity
        super.onPause();
    }

    /**
     * Called when a PriraLin error has occurred
     * @param error Occurred error
     */
    @Override
    public void onError(final COAError error) {
        // Every error type other than SDK_NOT_INITIALIZED shows the generic unknown-error message.
        String errorMessage = getString(R.string.camera_error_unknown);
        if (error.getType() == COAError.Type.SDK_NOT_INITIALIZED) {
            errorMessage = getString(R.string.camera_error_sdk_not_initialized);
        }

        // Display the error
        new AlertDialog.Builder(this)
                .setTitle(R.string.camera_error_title)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // SDK_NOT_INITIALIZED and EXPERIENCE_NOT_FOUND close the screen; any other
                        // error only removes the current experience and stays on the camera. The
                        // dialog cannot be cancelled, so one of these always runs.
                        if (error.getType() != COAError.Type.SDK_NOT_INITIALIZED
                                && error.getType() != COAError.Type.EXPERIENCE_NOT_FOUND) {
                            removeCurrentExperience();
                        } else {
                            finish();
                        }
                    }
                }).show();
    }

    /**
     * Camon app interface
     * Called when an experience has been detected and shows different views
     * depending on the type of experience detected
     * @param experienceId The ID of the detected experience
     */
    @Override
    public void onExperienceDetected(String experienceId) {
        setScanOverlay(false);
        if (!modeIsMap && this.initialExperienceId == null) {
            UIHelper.fadeOut(btnClose);
        }

        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // A 400 ms vibration signals the detection.
        v.vibrate(400);
    }

    /**
     * Camon app interface
     * Called when the camera can no longer detect the previous experience
     */
    @Override
    public void onTrackableLost() {
        // The close-experience icon appears only when no initial experience is still pending.
        if (this.initialExperienceId == null) {
            showIconRemoveExperienceInScreen();
        }
    }

    /**
     * Camon app interface
     * Called when the camera finds again the trackable
     */
    @Override
    public void onTrackableFound() {
        if (this.initialExperienceId == null) {
            hideIconRemoveExperienceInScreen();
        }
    }


    /**
     * Camon app interface
     * The experience that has been started
     */
    @Override
    public void onExperienceStarted(COAExperienceInfo experienceInfo, boolean fromLastSession) {
        // Stored first because showIconsWithExperience below reads its type.
        currentExperienceInfo = experienceInfo;

        // Hide the scanner disabled icon
        hideScannerDisabled();

        // Log event through our ExperienceManager
        Experience experience = ExperienceManager.getInstance().getExperience(experienceInfo.id);
        // The first scan of an id creates and registers an Experience; later scans reuse it. In
        // both cases the last scan date is updated and every experience is saved.
        if (experience == null) {
            // Get all required info the user might need
            experience = new Experience(experienceInfo);

            // And add it to the experience manager
            ExperienceManager.getInstance().addExperience(experience);
        }

        experience.updateLastScanDate();

        // Save all experiences
        ExperienceManager.getInstance().saveExperiences();

        showIconsWithExperience();

        // Positional experiences start in the ground plane lost state
        if (experienceInfo.type == COAExperienceInfo.ExperienceType.POSITIONAL) {
            // Positional experiences begin with the ground plane overlay in its no-plane state.
            onGroundPlaneLost();
        }
    }

    /**
     * Starts the pending initial experience if there is one; otherwise
     * returns to the scan overlay and the icons without experience
     */
    @Override
    public void onExperienceStopped() {
        // A pending id is started here and cleared only on success; otherwise the pulsing overlay
        // and no-experience icons return.
        if (this.initialExperienceId != null && startExperienceWithId(initialExperienceId)) {
            this.initialExperienceId = null;
        } else {
            setScanOverlay(true);
            showIconsWithoutExperience();
        }
    }

    //region Ground plane callbacks
    @Override
    public void onCameraPresented() {
        // The base class's own overlay is turned off so only this activity's ScanOverlay is used.
        setShowScanOverlay(false);

        if (isInternetAvailable()) {
            // The pulsing overlay shows only with internet and when no initial experience is
            // pending; otherwise its previous visibility is kept.
            setScanOverlay(this.initialExperienceId == null);
        }

        showContentScreen();
        disableGroundPlaneHint();

    }

    @Override
    public void onGroundPlaneLost() {
        findViewById(R.id.overlayGroundPlane).setVisibility(View.VISIBLE);
        // Lost state shows the overlay with its icon and the no-plane text; the found state hides
        // the icon and switches the text.
        findViewById(R.id.groundPlaneIcon).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.groundPlaneText)).setText(getResources().getString(R.string.ground_plane_no_plane));

    }

    @Override
    public void onGroundPlaneFound() {
        findViewById(R.id.overlayGroundPlane).setVisibility(View.VISIBLE);
        findViewById(R.id.groundPlaneIcon).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.groundPlaneText)).setText(getResources().getString(R.string.ground_plane_plane_found));

    }

    @Override
    public void onAnchorPointCreated() {
        // The anchor point ends the ground plane guidance, and only positional experiences get the
        // capture button here.
        findViewById(R.id.overlayGroundPlane).setVisibility(View.GONE);
        if (this.currentExperienceInfo != null
                && this.currentExperienceInfo.type == COAExperienceInfo.ExperienceType.POSITIONAL) {
            UIHelper.fadeIn(btnScreenshotContainer);
        }

    }
    //endregion

    //region Public methods
    public void startNewExperience(String experienceId) {
        // The id is stored before the current experience is removed; onExperienceStopped,
        // onInternetReachable and showContentScreen each try to start a pending id.
        this.initialExperienceId = experienceId;
        removeCurrentExperienceAndLeaveScanningMode();
    }
    //endregion

    //region InternetCallback
    @Override
    public void onInternetNotReachable() {
        // Ignored once an experience is detected or running, so a dropped connection does not
        // interrupt it.
        if (anyExperienceDetected() || anyExperienceRunning())
            return;

        if (cameraInitialized()) {
            handleInternetNotReachable();
        } else {
            // Camera not ready yet, handle it a moment later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleInternetNotReachable();
                }
            }, 1000);
        }
    }

    private void handleInternetNotReachable() {
        // The scanner-disabled overlay is hidden so the no-internet dialog is shown on its own.
        hideScannerDisabled();
        showDialogNoInternet();
    }

    @Override
    public void onInternetReachable() {
        hideScannerDisabled();
        hideDialogNoInternet();

        // A pending initial experience is started once the connection returns, and cleared only on
        // success.
        if (initialExperienceId != null && startExperienceWithId(initialExperienceId)) {
            initialExperienceId = null;
        }
    }

    private void showDialogNoInternet() {
        findViewById(R.id.dialogNoInternet).setVisibility(View.VISIBLE);
        // The pulsing overlay is hidden while the dialog is visible.
        setScanOverlay(false);
    }

    private void hideDialogNoInternet() {
        findViewById(R.id.dialogNoInternet).setVisibility(View.GONE);
        // The overlay comes back only when no experience is alive.
        setScanOverlay(!anyExperienceAlive());
    }
    //endregion

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Serialize data so we can restore it at a later stage
        outState.putString("initialExperienceId", this.initialExperienceId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the data we have stored
        this.initialExperienceId = savedInstanceState.getString("initialExperienceId");
    }

    //region Calligraphy integration
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    //endregion
}
