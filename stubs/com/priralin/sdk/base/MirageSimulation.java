/*
 * Stand-in for MirageSimulation, the Java side of the native AR engine (library "Mirage"), which is
 * not here and is not rebuilt. The engine's licence check is not rebuilt either and always refuses:
 * configure returns false, so the camera never starts and the engine detects, starts and reports no
 * experience (the Observer is never called). The stand-in keeps the plain state the Java side sets
 * (scanning mode, overlay and loading flags, flash, orientation, country, internet, device motion),
 * answers the experience queries from that (no experience), runs the SDK's own OrientationHelper
 * between resume and pause, and hands analytics events on to the SDK's AnalyticsHelper.
 */
package com.priralin.sdk.base;

import android.content.Context;
import android.content.res.AssetManager;

import com.priralin.sdk.COAExperienceInfo;
import com.priralin.sdk.sensors.OrientationHelper;
import com.priralin.sdk.sensors.OrientationSensorInterface;
import com.priralin.sdk.utils.AnalyticsHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MirageSimulation implements OrientationSensorInterface {

    /**
     * Events of the engine, called from its own thread.
     */
    public interface Observer {
        void onGroundPlaneLost();

        void onGroundPlaneFound();

        void onAnchorPointCreated();

        void onExperienceSourceChanged(boolean experienceIs360);

        void onExperienceDetected(String experienceId);

        void onExperienceStarted(COAExperienceInfo experienceInfo, boolean experienceIs360);

        void onExperienceStopped();

        void onExperiencePaused();

        void onExperienceResumed();

        void onOpenUrl(String url, String actionType, String actionData, String experienceId, boolean isOffline);

        void onError(int code, String description);

        void onInputTextRequsted(long elementId);

        void onTrackableFound();

        void onTrackableLost();
    }

    private static final String LOCAL_DBS_FOLDER = "local-dbs";

    private final Context context;
    private final Observer observer;
    private final AssetManager assetManager;
    private final String packageName;
    private final String assetsFolder;
    private final String filesFolder;
    private final OrientationHelper orientationHelper;

    // Set by configure: true only when the licence check accepts the keys, which it never does.
    private boolean configured = false;
    private int screenWidth;
    private int screenHeight;
    private String language;
    private int targetMode;

    private boolean scanning = false;
    private boolean showScanOverlay = false;
    private boolean showLoadingScene = false;
    private boolean flashTorchOn = false;
    private boolean internetAvailable = true;
    private int deviceOrientation = 0;
    private String countryRegion;
    private final float[] deviceMotion = new float[16];
    private final Map<Long, String> inputTexts = new HashMap<Long, String>();

    // What the engine detected and runs: nothing while the licence check refuses.
    private String detectedExperienceId = null;
    private COAExperienceInfo currentExperience = null;
    private boolean trackableFound = false;

    public MirageSimulation(Context context, Observer observer, AssetManager assetManager, String packageName, String assetsFolder, String filesFolder) {
        this.context = context;
        this.observer = observer;
        this.assetManager = assetManager;
        this.packageName = packageName;
        this.assetsFolder = assetsFolder;
        this.filesFolder = filesFolder;
        this.orientationHelper = new OrientationHelper(this.context, this);
    }

    /**
     * Takes the screen size, language, the SDK licence keys, the session and the target mode.
     * The licence check is not rebuilt and refuses every key: nothing is started and false is
     * returned, so the camera is never initialised.
     */
    public boolean configure(int screenWidth, int screenHeight, String language, String userKey, String secretKey, String draftUserKey, String draftSecretKey, String licenseKey, String draftLicenseKey, String visageLicenseKey, String authToken, boolean draftMode, int targetMode) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.language = language;
        this.targetMode = targetMode;

        configured = false;
        Log.info("Mirage: licence check refused, the engine does not start");
        return configured;
    }

    public boolean cameraInitialized() {
        return configured;
    }

    public void resume() {
        orientationHelper.start();
    }

    public void pause() {
        orientationHelper.stop();
    }

    public void stop() {
        pause();
        scanning = false;
        currentExperience = null;
        detectedExperienceId = null;
        trackableFound = false;
    }

    public OrientationHelper getOrientationHelper() {
        return orientationHelper;
    }

    @Override
    public void onDeviceMotionChanged(float[] rotationMatrix) {
        // The helper reuses its array, so the values are copied.
        System.arraycopy(rotationMatrix, 0, deviceMotion, 0, Math.min(rotationMatrix.length, deviceMotion.length));
    }

    public void updateCurrentDeviceOrientation(int orientation) {
        deviceOrientation = orientation;
    }

    public void setCurrentCountryRegion(String countryRegion) {
        this.countryRegion = countryRegion;
    }

    public void setInternetAvailable(boolean internetAvailable) {
        this.internetAvailable = internetAvailable;
    }

    public void enterScanningMode() {
        scanning = true;
    }

    public void leaveScanningMode() {
        scanning = false;
    }

    public void setShowScanOverlay(boolean showScanOverlay) {
        this.showScanOverlay = showScanOverlay;
    }

    public void setShowLoadingScene(boolean showLoadingScene) {
        this.showLoadingScene = showLoadingScene;
    }

    public void setFlashTorchMode(boolean flashOn) {
        flashTorchOn = flashOn;
    }

    /**
     * The camera never starts while the licence check refuses, so there is no camera to switch.
     */
    public void switchCamera() {
    }

    public boolean anyExperienceRunning() {
        return currentExperience != null;
    }

    public boolean anyExperienceDetected() {
        return detectedExperienceId != null;
    }

    public boolean anyExperienceAlive() {
        return currentExperience != null || detectedExperienceId != null;
    }

    public boolean anyCurrentTrackable() {
        return trackableFound;
    }

    /**
     * Ordinal of the running experience's {@link COAExperienceInfo.ExperienceType}, or -1 when no
     * experience runs.
     */
    public int getCurrentExperienceTargetType() {
        if (currentExperience == null || currentExperience.type == null) { return -1; }

        return currentExperience.type.ordinal();
    }

    /**
     * Only the running experience carries an audience rating; with none, nothing is restricted.
     */
    public boolean isAllowedForAllAudiences() {
        return true;
    }

    /**
     * The engine loads experiences only once licensed, so the request is refused while it is not.
     */
    public void startExperienceWithId(String experienceId) {
        if (!configured) {
            Log.info("Mirage: experience " + experienceId + " not started, the engine is not licensed");
        }
    }

    /**
     * Offline bundles are installed by the engine only once licensed.
     */
    public void installBundleExperience(String bundleId, boolean forceDownload) {
        if (!configured) {
            Log.info("Mirage: bundle " + bundleId + " not installed, the engine is not licensed");
        }
    }

    public void removeCurrentExperience() {
        currentExperience = null;
        detectedExperienceId = null;
        trackableFound = false;
    }

    public void removeCurrentExperienceAndLeaveScanningMode() {
        removeCurrentExperience();
        leaveScanningMode();
    }

    public void resumeCurrentExperience() {
    }

    public void pauseExperienceFlow() {
    }

    public void resumeExperienceFlow() {
    }

    /**
     * Keeps the text entered for an input element of the running experience.
     */
    public void inputTextDelivered(long elementId, String text) {
        inputTexts.put(elementId, text);
    }

    // Touches and gestures go to the running experience; with none running they change nothing.

    public void onTouchBegan(float[][] touches) {
    }

    public void onTouchMoved(float[][] touches) {
    }

    public void onTouchEnded(float[][] touches) {
    }

    public void updateInputAxes(int pointerCount, float deltaX, float deltaY) {
    }

    public void updateExperiencePan(float translationY, float translationX) {
    }

    public void updateExperienceScale(float scale) {
    }

    // Video events go to the experience's video element; with none running they change nothing.

    public void raiseVideoLoadingStarted(String videoId, String videoUrl) {
    }

    public void raiseVideoLoadingEnded(String videoId, String videoUrl) {
    }

    public void raiseVideoLoadingError(String videoId, String videoUrl) {
    }

    public void raiseVideoEnded(String videoId, String videoUrl) {
    }

    /**
     * Hands the event on to the SDK's analytics; the experience's name, campaign, client, scan id
     * and draft flag are known only to the engine, so those dimensions stay empty.
     */
    public void trackEvent(String experienceId, String category, String action, String label, long value) {
        AnalyticsHelper.getSharedAnalytics().trackEvent(context, experienceId, null, null, null, null, packageName, category, action, label, value, null, null);
    }

    public String getBaseAbsolutePath() {
        return filesFolder;
    }

    public String getLocalDbsDirectory() {
        return filesFolder + File.separator + LOCAL_DBS_FOLDER;
    }
}
