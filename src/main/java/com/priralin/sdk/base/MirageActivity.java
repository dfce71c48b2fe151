package com.priralin.sdk.base;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priralin.sdk.COAError;
import com.priralin.sdk.COAExperienceInfo;
import com.priralin.sdk.COASessionManager;
import com.priralin.sdk.PriraLinActionListener;
import com.priralin.sdk.PriraLinDefaultActionListener;
import com.priralin.sdk.PriraLinDeviceOrientation;
import com.priralin.sdk.PriraLinRuntimeException;
import com.priralin.sdk.PriraLinUtils;
import com.priralin.sdk.R;
import com.priralin.sdk.media.MediaFullscreenVideoPlayerActivity;
import com.priralin.sdk.media.MirageAndroidVideoPlayer;
import com.priralin.sdk.media.MirageAudioPlayer;
import com.priralin.sdk.recording.MediaRecorder;
import com.priralin.sdk.recording.encoders.MediaEncoder;
import com.priralin.sdk.recording.encoders.MediaVideoEncoder;
import com.priralin.sdk.utils.AnalyticsHelper;
import com.priralin.sdk.utils.ExperienceLinkHandler;
import com.priralin.sdk.utils.FileSystemUtils;
import com.priralin.sdk.utils.LicenseHelper;
import com.priralin.sdk.utils.MirageSoundPoolManager;
import com.priralin.sdk.utils.PendingExperienceInstallHelper;
import com.priralin.sdk.utils.UITouchHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.vuforia.Vuforia;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The MirageActivity class is the entry point of the SDK.
 * You should extend this class in order to integrate CamOn into your App.<br/><br/>
 * If you plan to start CamOn directly, use {@link #startExperienceWithId(String)}.<br/>
 * In case you need access to device's camera first, do it from within the {@link #onCameraPresented()} callback.<br/><br/>
 * All callback methods are optional, so if you don't override one, nothing will happen.<br/><br/>
 * It's HIGHLY recommended that you don't call heavy methods or blocking calls from these methods.<br/>
 * If you override any of the lifecycle methods ({@link #onPause()}, {@link #onResume()} and {@link #onDestroy()}),
 * call the corresponding super() method.<br/><br/>
 * This Activity also provides helper methods in order to configure different parts of the SDK, like analytics or AR-related features.
 */
public class MirageActivity extends AppCompatActivity implements MirageRenderer.Delegate {
	/**
	 * This public static field allows to access the current instance of MirageActivity.<br/>
	 * With this instance you can call methods like {@link #startExperienceWithId(String)}
	 */
	public static MirageActivity INSTANCE;

	private static final String LAST_KNOWN_COUNTRY_CODE = "LAST_KNOWN_COUNTRY_CODE";

	/* internal */

	private static final String ANALYTICS_CATEGORY_APP_EXPERIENCE = "APP_EXPERIENCE";

    private static boolean nativeLibrariesLoaded = false;

    private Handler handler;
    private MirageRenderer glRenderer;
    private MirageView glView;
    private MirageSimulation simulation;
    private final int SCANNER_MAX_TIME_BEFORE_DISABLE = 12000;
    private boolean arInitDone = false;
    // 1: targets from the network, 2: targets from a local bundle, 3: Visage
    private int targetSourceMode = 1;
    private boolean glViewRequiresAlpha = true;

    private int currentOrientation;
    private long lastOrientationChange;
    private OrientationEventListener orientationEventListener;

    private boolean geolocationEnabled = false;

    private boolean mirageAlreadyInited = false;
    private boolean deinitAlreadyDone = false;

    private PriraLinActionListener actionListener;
    private MediaRecorder mediaRecorder = null;

    private boolean exitAfterExperienceStopped = false;

    private RelativeLayout rootView;
    private UITouchHelper touchHelper = null;

    private String requestedExperienceId = null;
    private String detectedExperienceId = null;
    private String startedExperienceId = null;
    private boolean groundPlaneFound = false;
    private boolean anchorPointCreated = false;
    private boolean groundPlaneHintDisabled = false;
    private TextView groundPlaneIndicator;

    private CountDownTimer anyTargetDetectedTimer = null;
    private boolean withDefaultScanOverlay = false;
    private boolean withInternetConnection = true;
    private boolean internetConnectionChecked = false;
    private boolean scannerOnRequested = false;
    private BroadcastReceiver connReceiver = null;

    private COAError lastError = null;

    /**
     * Any previous timer is cancelled first so only one countdown can ever disable scanning. The
     * timer runs SCANNER_MAX_TIME_BEFORE_DISABLE (12 s) with unused 1 s ticks.
     */
    private void targetDetectedTimerStart() {
		if (anyTargetDetectedTimer != null) {
			// Clean up the previous CountDownTimer object.
			anyTargetDetectedTimer.cancel();
			anyTargetDetectedTimer = null;
		}
		anyTargetDetectedTimer = new CountDownTimer(SCANNER_MAX_TIME_BEFORE_DISABLE, 1000) {
			@Override
			public void onTick(long millisUntilFinished) { }

			@Override
			public void onFinish() {
				disableInternalScanningMode();

				onTargetDetectionTimeoutReached();
			}
		};
		anyTargetDetectedTimer.start();
	}

	private void targetDetectedTimerStop() {
		if (anyTargetDetectedTimer == null) return;

		anyTargetDetectedTimer.cancel();
		anyTargetDetectedTimer = null;
	}

	/**
	 * This method is used in order to disable the SDK scanning mode, which is to say the state where it looks for trackables.<br/>
	 * In case the {@link #setShowScanOverlay(boolean)} method was called with TRUE, this scan overlay will also be hidden.<br/>
	 * <br/>
	 * The scanning mode might also stop by itself when the device couldn't find a valid target in the scanned area in time.
	 * In this case the SDK will also trigger the {@link #onTargetDetectionTimeoutReached()} callback.
	 */
	public void disableScanningMode() {
		// Public disable clears the request flag so that connectivity or lifecycle events will not
		// turn scanning back on by themselves.
		scannerOnRequested = false;
		if (!cameraInitialized() || !acceptsScanningMode()) { return; }

		disableInternalScanningMode();
	}

	private void disableInternalScanningMode() {
		if (!acceptsScanningMode()) { return; }

		leaveScanningMode();

		if (withDefaultScanOverlay) {
			showSimulationScanOverlay(false);
		}

		targetDetectedTimerStop();

		onScanningModeDisabled();
	}

	/**
	 * Only target modes 1 (network) and 2 (local bundle) have a scanning mode; mode 3 ignores
	 * every scan request.
	 */
	private boolean acceptsScanningMode() {
		return getTargetMode() == 1 || getTargetMode() == 2;
	}

	/**
	 * This method is used in order to enable the SDK scanning mode, which is to say the state where it looks for trackables.<br/>
	 * Additionally in case the {@link #setShowScanOverlay(boolean)} was set to TRUE a default scan overlay will be shown.<br/>
	 * <br/>
	 * Be aware that this can also happen by itself if the Activity is resumed.<br/>
	 * To dismiss the scanning mode you can use the method {@link #disableScanningMode()}.<br/>
	 * <br/>
	 * NOTE: the target detection runs for a limited time. If it's reached without any detection, the scanning mode is finished.
	 */
    public void enableScanningMode() {
		if (!acceptsScanningMode()) { return; }

		scannerOnRequested = true;
    	enableInternalScanningMode();
	}

	private void enableInternalScanningMode() {
    	// All conditions must hold: camera ready, mode allows scanning, scanning was requested,
    	// and either connectivity was last seen or targets are local (mode 2).
    	if (!cameraInitialized() || !acceptsScanningMode() || !scannerOnRequested || (!isInternetAvailable() && getTargetMode() != 2)) { return; }

		enterScanningMode();

		// While an experience runs, the simulation still enters scanning, but no overlay is shown
		// and no timeout is armed, so a running experience is never cut off by the timer.
		if (!anyExperienceRunning()) {
			if (withDefaultScanOverlay) {
				showSimulationScanOverlay(true);
			}

			targetDetectedTimerStart();
		}

		onScanningModeEnabled();
    }

    /**
     * Library loading happens at most once per process. Vuforia and Visage failures are only
     * logged because those libraries serve specific modes; a missing Mirage library shows the
     * unsupported-device dialog.
     */
    private void loadLibraries() {
		if (nativeLibrariesLoaded) { return; }

		try {
			System.loadLibrary("Vuforia");
			System.loadLibrary("VuforiaDL");
		} catch (UnsatisfiedLinkError e) {
			Log.info(e.getMessage());
		}

		try {
			System.loadLibrary("VisageVision");
		} catch (UnsatisfiedLinkError e) {
			Log.info(e.getMessage());
		}

		try {
			System.loadLibrary("Mirage");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();

			// This runs in the background init task, so the dialog is shown on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUnsupportedDeviceErrorDialog();
				}
			});
		}

		// The flag is set even when loading failed, so a later Activity instance won't retry or
		// show the dialog again.
		nativeLibrariesLoaded = true;
	}

	private void showUnsupportedDeviceErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.error_unsupported_device))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.error_unsupported_device_close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
	}


    /**
     * Use this method to obtain a reference to the object which is in charge of holding and handling all the operations related to the CamOn SDK
     * @return An instance of MirageSimulation or NULL in case the SDK wasn't initialized yet
     */
    @Override
    public MirageSimulation getSimulation() {
		return simulation;
	}

    /**
     * Use this method in order to change from where the SDK should retrieve the targets.<br/>
     * The possible values are:<br/>
     * <ul>
     *  <li><b>1:</b> The default value. The targets are retrieved from the network. The SDK requires Internet connection to work properly.</li>
     *  <li><b>2:</b> The targets are loaded from a local bundle, no Internet connection is required.</li>
     *  <li><b>3:</b> Visage mode.</li>
     * </ul><br/>
     * This has to be called before the SDK starts.
     * @param targetSourceMode The new target source mode
     */
    public void setTargetMode(final int targetSourceMode) {
    	this.targetSourceMode = targetSourceMode;
	}

	/**
	 * Use this method to determine the target source mode.
	 * See {@link #setTargetMode(int)} for the possible values.
	 * @return An int value indicating which Target Source Mode is active
	 */
	public int getTargetMode() {
    	return targetSourceMode;
	}

	/**
	 * Use this method in order to determine if current device supports 360 degrees experiences
	 * @return True if device supports 360 degrees experiences, false otherwise
	 */
    public boolean deviceSupports360Experiences() {
		if (getSimulation() != null) {
			return getSimulation().getOrientationHelper().deviceSupports360Experiences();
		}
		return false;
	}

	/**
	 * Use this method to set if the SDK should use the device's location in order to provide geolocation features
	 * @param geolocationEnabled TRUE to use device's location, FALSE otherwise
	 */
	public void setGeolocationEnabled(boolean geolocationEnabled) {
		this.geolocationEnabled = geolocationEnabled;
	}

	/**
	 * Use this method to determine if the SDK is using device's locations
	 * @return TRUE if SDK is configured to use device's locations, FALSE otherwise
	 */
	public boolean isGeolocationEnabled() {
		return geolocationEnabled;
	}

	/**
	 * Without geolocation, the system locale's country is used. With it, the saved country is
	 * applied first and then refreshed in the background from the device location.
	 */
	private void setupCountryRegion() {
		if (!isGeolocationEnabled()) {
			getSimulation().setCurrentCountryRegion(Locale.getDefault().getCountry());
			return;
		}

		//Init with last known location from sharedprefs
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.contains(LAST_KNOWN_COUNTRY_CODE)) {
			// The "AR" fallback is never used because contains() was checked just before.
			String countryCode = prefs.getString(LAST_KNOWN_COUNTRY_CODE, "AR");
			getSimulation().setCurrentCountryRegion(countryCode);
		} else {
			getSimulation().setCurrentCountryRegion(Locale.getDefault().getCountry());
		}

		// Before API 23 location permissions are granted at install time, so no runtime check is
		// needed there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				updateCountryWithLastKnownLocation();
			}
		} else {
			updateCountryWithLastKnownLocation();
		}

	}

	private void updateCountryWithLastKnownLocation() {
		try {
			LocationServices.getFusedLocationProviderClient(this).getLastLocation()
			.addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					// getLastLocation may give null when no fix is cached; a fresh location
					// request is then made instead.
					if (location != null) {
						saveCountryFromLocation(location);
					} else {
						updateCountryWithCurrentLocation();
					}
				}
			});
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	private void saveCountryFromLocation(Location location) {
		try {
			Geocoder geocoder;
			List<Address> addresses;
			geocoder = new Geocoder(this, Locale.getDefault());

			// Geocoder does blocking network I/O here and may throw when no backend is available;
			// the catch ignores that and keeps the earlier country.
			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses.size() > 0) {
				String countryCode = addresses.get(0).getCountryCode();
				SharedPreferences.Editor prefs;
				prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefs.putString(LAST_KNOWN_COUNTRY_CODE, countryCode);
				// commit() writes synchronously, so the country is saved even if the process dies
				// right after.
				prefs.commit();
				getSimulation().setCurrentCountryRegion(countryCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateCountryWithCurrentLocation() {
		try {
			final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(5000);
			locationRequest.setFastestInterval(5000);
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

			fusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					// The callback unregisters itself after the first non-empty result, so only
					// one fix is used per request.
					if (locationResult.getLocations().size() > 0){
						Location location = locationResult.getLocations().get(0);
						if (location != null) {
							saveCountryFromLocation(location);
						}

						fusedLocationClient.removeLocationUpdates(this);
					}
				}
			}, Looper.myLooper());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Returns the current device orientation<br/>
     * <br/>
     * Possible values are:<br/>
     * <p> 0 for portrait<br/>
     *   1 and 2 for the two landscape orientations
     * @return Current device orientation
     */
    @Override
    public int getCurrentOrientation() {
		return currentOrientation;
	}

    private boolean isNetworkAvailable() {
		boolean status = false;
		try{
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			if (netInfo!=null && netInfo.isConnected()) {
				status = true;

			}
		} catch(Exception ex) {
			status = false;
		}

		return status;
	}

	/**
	 * Cancels any recording in progress, resets the ground-plane hint state and releases all
	 * audio, sound-pool and video players when an experience stops.
	 */
	private void cleanUpResources() {
		if (mediaRecorder != null && mediaRecorder.isRecording()) {
			mediaRecorder.cancelRecording();
		}

		groundPlaneFound = false;
		anchorPointCreated = false;
		updateGroundPlaneText();

		MirageAudioPlayer.cleanAllPlayers();
		MirageSoundPoolManager.getInstance().release();
		MirageAndroidVideoPlayer.cleanAllPlayers();
	}

	/**
	 * Mode 2 needs no connectivity, so no receiver is used. Unregistering first keeps a single
	 * registration across repeated resumes.
	 */
	private void registerReceivers() {
		if (getTargetMode() == 2) { return; }

		unregisterReceivers();

		if (connReceiver == null) {
			connReceiver = new InternetBroadcastReceiver(handler);
		}

		try {
			registerReceiver(
				connReceiver,
				new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION
				)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterReceivers() {
		if (getTargetMode() == 2) { return; }

		if (connReceiver != null) {
			try {
				unregisterReceiver(connReceiver);
				// The field is cleared only after a successful unregister; a failed unregister
				// keeps the receiver so the next register call tries to remove it again.
				connReceiver = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only on transitions away from the last known state, so repeated broadcasts with the
	 * same status fire no callbacks. The checked flag is set but never read in this class.
	 */
	private void updateInternetConnectionStatus(boolean connected) {
		internetConnectionChecked = true;
		if (connected && !isInternetAvailable()) {
			internetConnectionRecovered();
		} else if (!connected && isInternetAvailable()) {
			internetConnectionLost();
		}
	}

	private void internetConnectionLost() {
		withInternetConnection = false;
		if (getSimulation() != null) {
			getSimulation().setInternetAvailable(false);
		}

		disableInternalScanningMode();

		// Before the camera is up, the callback is posted 1 s later, presumably so it reaches a
		// subclass whose UI is ready; the delay is not tied to any camera event.
		if (cameraInitialized()) {
			onInternetNotReachable();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
                    onInternetNotReachable();
				}
			}, 1000);
		}
	}

	private void internetConnectionRecovered() {
		withInternetConnection = true;
		if (getSimulation() != null) {
			getSimulation().setInternetAvailable(true);
		}

		enableInternalScanningMode();

		if (cameraInitialized()) {
			onInternetReachable();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onInternetReachable();
				}
			}, 1000);
		}
	}

	/**
	 * The connectivity query runs on a background thread and its result is applied on the UI
	 * thread in onPostExecute.
	 */
	private void checkInternetConnection() {
		if (getTargetMode() == 2) { return; }

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(final Void... params) {
				return isNetworkAvailable();
			}

			@Override
			protected void onPostExecute(final Boolean connected) {
				updateInternetConnectionStatus(connected);
			}

		}.execute();
	}

	private String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Configures the SDK with the current screen resolution
	 * @param screenWidth The current screen's width, in pixels
	 * @param screenHeight The current screen's height, in pixels
	 */
	@Override
	public void configureMirage(int screenWidth, int screenHeight) {
		// Credential values come from LicenseHelper by fixed key names; a missing key gives null.
		// loadingEnded runs only when configure reports success.
		Map<String, String> licenseKeys = LicenseHelper.getLicenseData(this);
        if (getSimulation() != null && getSimulation().configure(screenWidth, screenHeight, getCurrentLanguage(),
                licenseKeys.get("UserKey"),
                licenseKeys.get("SecretKey"),
                licenseKeys.get("DraftUserKey"),
                licenseKeys.get("DraftSecretKey"),
                licenseKeys.get("LicenseKey"),
                licenseKeys.get("DraftLicenseKey"),
                licenseKeys.get("VisageLicenseKey"),
                COASessionManager.getInstance(this).getAuthToken(),
                COASessionManager.getInstance(this).isDraftMode(),
                getTargetMode())) {
			loadingEnded();
		}
	}

	/**
	 * arInitDone becomes true only inside onResumeFull, so calls guarded by this are rejected
	 * before the first full resume even if the simulation exists.
	 */
	private boolean validSimulationState() {
    	return arInitDone && getSimulation() != null;
	}

	private void checkSimulationReady() {
		if (!validSimulationState()) {
			throw new PriraLinRuntimeException("Invalid method invocation. PriraLin SDK must be initialized first.");
		}
	}

	/**
	 * This method is used in order to enter the SDK scanning mode, allowing the SDK to scan targets that are in front of the device's camera.
	 * This method won't activate the Scanning overlay
	 */
	private void enterScanningMode() {
		if (!validSimulationState()) {
			return;
		}

		getSimulation().enterScanningMode();
	}

	/**
	 * This method is used in order to leave the SDK scanning mode (the SDK stops looking for trackables that are in front of the device's camera).
	 */
	private void leaveScanningMode() {
		if (!validSimulationState()) {
			return;
		}

		getSimulation().leaveScanningMode();
	}

    /**
     * The first resume after init builds the GL view and renderer, then marks AR as ready before
     * resuming, so the scanning calls that follow pass validSimulationState.
     */
    private void onResumeFull() {
    	if (getSimulation() == null) { return; }

        init();
        arInitDone = true;
        simulation.resume();
        enableInternalScanningMode();

		if (orientationEventListener.canDetectOrientation()) { orientationEventListener.enable(); }
		registerReceivers();
		checkInternetConnection();
    }

    /**
     * Later resumes continue a running experience instead of scanning; scanning resumes only when
     * nothing is running.
     */
    private void onResumeOnly() {
		if (getSimulation() == null) { return; }

		simulation.resume();

        if (anyExperienceRunning()) {
			simulation.resumeCurrentExperience();
        } else {
        	enableInternalScanningMode();
		}

		if (orientationEventListener.canDetectOrientation()) { orientationEventListener.enable(); }
		registerReceivers();
		checkInternetConnection();
	}

    private void resumeSDK() {
		if (getSimulation() == null) { return; }

		if (arInitDone) {
			onResumeOnly();
		} else {
			onResumeFull();
		}
	}

    private void init() {
        // The activity is locked to portrait; device rotation reaches the engine only through the
        // orientation listener.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initAR();
    }

    /**
     * Vuforia is initialized once per process with the draft or normal license key chosen by
     * session mode; glViewRequiresAlpha keeps its default true if Vuforia was already up.
     */
    private void initQCAR() {
		if (!Vuforia.isInitialized()) {
	        Log.debug("Initializing QCAR");

	        Vuforia.setInitParameters(this, Vuforia.GL_20, LicenseHelper.getLicenseData(this).get(COASessionManager.getInstance(this).isDraftMode() ? "DraftLicenseKey" : "LicenseKey"));
	        // The value 5 is passed to setAllowedFusionProviders as given.
	        Vuforia.setAllowedFusionProviders(5);
	        Vuforia.init();

	        Log.debug("QCAR initialised correctly");
			glViewRequiresAlpha = Vuforia.requiresAlpha();
		}
    }

    /**
     * The GL view is added at index 0 so the ground-plane hint and other overlays stay above it.
     * The null renderer check makes this run once per Activity.
     */
    private void initAR() {
        Log.debug("Initializing AR application");

		if (glRenderer == null) {
            // Create OpenGL view:
            glView = new MirageView(this);
            glView.setBackgroundColor(Color.TRANSPARENT);
            rootView.addView(glView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // glViewRequiresAlpha must be set by initQCAR before this, since the view is set up
            // only once.
            glView.init(glViewRequiresAlpha, 24, 0);

            // Sets the Renderer to be used in the GLView
            glRenderer = new MirageRenderer(this);
            glView.setRenderer(glRenderer);

            // now start:
			start();
		}
    }

    /**
     * The recorder is created only once and stays until its encoders stop; fileName and sizeFactor
     * are ignored while a previous recorder still exists.
     */
    public void startVideoRecording(final MediaRecorder.MediaRecorderListener listener, final String fileName, float sizeFactor) {
    	checkSimulationReady();

		if (mediaRecorder == null) {
			File cacheDir = MediaRecorder.getVideoCacheDir(this);
			if (cacheDir == null) {
				if (listener != null) {
					listener.recordingFailed("Cannot access cache directory");
				}
				return;
			}

			mediaRecorder = new MediaRecorder(this, listener, fileName);
			mediaRecorder.setVideoPath(cacheDir.getAbsolutePath());
			mediaRecorder.setEncoderListener(encoderListener);

			Point displaySize = MediaRecorder.getDisplayDimensions(this);
			int displayWidth = displaySize.x;
			int displayHeight = displaySize.y;

			// sizeFactor is limited to (0, 1]; anything else records at full display size. For
			// example, 1080x1920 with 0.5 records 540x960.
			if (sizeFactor > 1 || sizeFactor <= 0) {
				sizeFactor = 1;
			}

			int videoWidth = (int) (displayWidth * sizeFactor);
			int videoHeight = (int) (displayHeight * sizeFactor);

			mediaRecorder.setWidth(videoWidth);
			mediaRecorder.setHeight(videoHeight);
		}

		// A second start while recording is ignored, with no callback.
		if (mediaRecorder.isRecording()) return;

		try {
			mediaRecorder.startRecording(false);
		} catch (Exception e) {
			if (listener != null) {
				listener.recordingFailed(e.getMessage());
			}
		}
    }

    public void stopVideoRecording() {
		checkSimulationReady();

		if (mediaRecorder == null) return;

		// Stopping when idle still reports recordingStopped(null) on the main thread so callers
		// always get a stop callback.
		if (!mediaRecorder.isRecording()) {
			if (mediaRecorder.getListener() != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mediaRecorder.getListener().recordingStopped(null);
					}
				});
			}

			return;
		}

		mediaRecorder.stopRecording();
	}

	public boolean isVideoRecording() {
		checkSimulationReady();

    	return mediaRecorder != null && mediaRecorder.isRecording();
	}

    private void start() {
        Log.debug("Starting simulation");

		glRenderer.setActive(true);
    }

    private void loadingEnded() {
        if (Log.IS_SDK) { enableLogging(); }

        Log.sdk("SDK Loaded");

		cameraPresented();
    }

    /**
	 * Notifies the SDK that the camera is ready for use.<br/>
	 * It also triggers the "onCameraPresented" method.
	 */
	private void cameraPresented() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// install experiences that were pending
				installPendingInstallExperiences();
				onCameraPresented();
			}
		});
	}

    /**
     * Runs on the UI thread; the GL renderer is deactivated and hidden before the simulation stops
     * and Vuforia is torn down, so nothing renders during teardown.
     */
    protected void deinitMirage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (glRenderer != null) {
					glRenderer.setActive(false);
					glView.setVisibility(View.GONE);
				}
				// removeCurrentExperience throws unless AR init finished; anyExperienceRunning is
				// only true with a live simulation.
				if (anyExperienceRunning()) { removeCurrentExperience(); }
				if (getSimulation() != null) {
					getSimulation().stop();
					simulation = null;
				}
				if (Vuforia.isInitialized()) {
					Vuforia.deinit();
				}
				System.gc();
				deinitAlreadyDone = true;
			}
		});
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	return touchHelper.onTouchEvent(event, this, simulation);
	}

	public boolean isAllowedForAllAudiences() {
    	checkSimulationReady();

		return getSimulation().isAllowedForAllAudiences();
	}

	/**
     * This method is used to switch the camera to the next available camera on the device.
	 */
	public void switchCamera() {
		checkSimulationReady();

		getSimulation().switchCamera();
	}

    /**
     * This method is used to activate or disable the camera's Flash Torch Mode
     * @param flashOn It can be TRUE or FALSE
     */
    public void setFlashTorchMode(boolean flashOn) {
    	if (!validSimulationState()) {
    		return;
		}

		getSimulation().setFlashTorchMode(flashOn);
    }

    protected PriraLinActionListener getActionListener() {
		return actionListener;
	}

	/**
	 * Requests a Screenshot from the running experience.<br/>
	 * After calling this method you will receive the screenshot in the "onScreenshotReady" callback as an Android Bitmap instance
	 */
	public void requestScreenshot() {
		checkSimulationReady();

		if (glRenderer != null) {
			glRenderer.requestScreenshot();
		}
	}

    /**
     * If the SDK is managing a running Experience, you can use this method to close that experience.
     */
    public void removeCurrentExperience() {
		checkSimulationReady();

		getSimulation().removeCurrentExperience();
	}

    public void removeCurrentExperienceAndLeaveScanningMode() {
		checkSimulationReady();

    	getSimulation().removeCurrentExperienceAndLeaveScanningMode();
	}

	/**
	 * In case the SDK is managing a running Experience, this method will return true
	 * @return True if SDK is managing an Experience, false otherwise.
	 */
	public boolean anyExperienceRunning() {
		if (getSimulation() != null) {
			return getSimulation().anyExperienceRunning();
		}
		return false;
    }

	/**
	 * Use this method in order to determine if an experience was detected.
	 * @return true if is an experience detected, even if the experience isn't loaded yet
	 */
    public boolean anyExperienceDetected() {
		if (getSimulation() != null) {
			return getSimulation().anyExperienceDetected();
		}
		return false;
    }

	/**
	 * Alive means that an experience is being shown, or in the process of being loaded at that moment
	 * @return true if there's an alive experience or false otherwise
	 */
	public boolean anyExperienceAlive() {
		if (getSimulation() != null) {
			return getSimulation().anyExperienceAlive();
		}

		return false;
	}

	/**
	 * Sets the listener used by the SDK to handle the actions triggered by the experiences.<br>
	 * By default a {@link PriraLinDefaultActionListener} is used. In case you want to change the default behavior,
	 * you can provide your own {@link PriraLinActionListener}.
	 * @param actionListener The custom class listener
	 */
	public void setActionListener(PriraLinActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Call this method in order to disable displaying "scan the ground" hint
	 */
	public void disableGroundPlaneHint() {
    	groundPlaneHintDisabled = true;
	}

	private void setupGroundPlaneUI() {
		groundPlaneIndicator = new TextView(this);
		groundPlaneIndicator.setVisibility(View.GONE);
		groundPlaneIndicator.setGravity(Gravity.CENTER);
		groundPlaneIndicator.setBackgroundColor(Color.parseColor("#AA000000"));
		groundPlaneIndicator.setTextColor(Color.WHITE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		groundPlaneIndicator.setLayoutParams(params);

		rootView.addView(groundPlaneIndicator);
	}

	private void updateGroundPlaneText() {
    	if (!groundPlaneHintDisabled) {
    		if (!anyExperienceRunning() && !anyExperienceDetected()) {
    			groundPlaneIndicator.setVisibility(View.GONE);
    			return;
			}

    		if (anchorPointCreated) {
				groundPlaneIndicator.setVisibility(View.GONE);
			} else {
   				groundPlaneIndicator.setVisibility(View.VISIBLE);
   				if (groundPlaneFound) {
   					groundPlaneIndicator.setText(getString(R.string.scan_groundplane_tap_to_anchor));
				} else {
					groundPlaneIndicator.setText(getString(R.string.scan_groundplane_search_place));
				}
			}
		}
	}

	/**
	 * Use this method to determinate if the SDK is showing the camera preview
	 * @return A boolean value indicating if the camera is initialized
	 */
	public boolean cameraInitialized() {
		return getSimulation() != null && getSimulation().cameraInitialized();
	}

	/**
	 * Deferring the close while an experience is alive lets it shut down and report its stop
	 * before the Activity goes away.
	 */
	@Override
	public void finish() {
		// avoid closing the Activity as usual in case we have an
		// experience running, so that we give a change to close the experience
		// if needed and also to keep track of the experience finalization
		// in order to notify the user later
		if (getSimulation() != null && anyExperienceAlive()) {
			// The flag makes repeated finish() calls while the experience is shutting down trigger
			// only one removal; the real finish happens in onExperienceStopped.
			if (!exitAfterExperienceStopped) {
				exitAfterExperienceStopped = true;
				removeCurrentExperienceAndLeaveScanningMode();
			}
		} else {
			super.finish();
		}
	}

    public void onVideoLoadingStarted(String videoId, String videoUrl) {
		if (getSimulation() != null) {
			getSimulation().raiseVideoLoadingStarted(videoId, videoUrl);
		}
	}

	public void onVideoLoadingEnded(String videoId, String videoUrl) {
		if (getSimulation() != null) {
			getSimulation().raiseVideoLoadingEnded(videoId, videoUrl);
		}
	}

	public void onVideoLoadingError(String videoId, String videoUrl) {
		if (getSimulation() != null) {
			getSimulation().raiseVideoLoadingError(videoId, videoUrl);
		}
	}

	public void onVideoEnded(String videoId, String videoUrl) {
		if (getSimulation() != null) {
			getSimulation().raiseVideoEnded(videoId, videoUrl);
		}
	}

	/**
	 * Called when a link should be opened.<br/>
	 * The link is handled through the current action listener; you can override the method in order to add your custom behavior.
	 * @param linkUrl The URL to open
	 * @param actionType Type of the action, used by the SDK in order to provide specific functionality
	 * @param actionData Additional metadata associated to the action
	 * @param experienceId ID of the Experience that triggered this method
	 * @param isOfflineExperience Flag indicating if this is an offline Experience
	 */
	public void onOpenUrl(final String linkUrl, String actionType, String actionData, String experienceId, boolean isOfflineExperience) {
		if (getActionListener() == null) return;

		// Type-and-data links take priority; the plain URL is used only when either field is null
		// or empty.
		if (actionType != null && actionType.length() > 0 && actionData != null && actionData.length() > 0) {
			ExperienceLinkHandler.handleLinkFromTypeAndData(
				getActionListener(),
				getSimulation(),
				actionType,
				actionData,
				experienceId,
				isOfflineExperience
			);
		} else {
			ExperienceLinkHandler.handleLinkFromUrl(
				getActionListener(),
				linkUrl
			);
		}
	}

	/**
	 * <p>You can use this method in order to start an Experience automatically by using its ID.<br/>
	 * If another experience is alive, it is removed first and the requested one is started after it stops.</p>
	 * <br/>
	 * Without Internet connection this only works when targets are loaded from a local bundle.
	 *
	 * @param experienceId The ID of the experience you'd like start.
	 * @return TRUE if the request was started, FALSE otherwise
	 *
	 */
	public boolean startExperienceWithId(String experienceId) {
		checkSimulationReady();

		// Returns false for null, for the id already pending, and when offline outside
		// local-bundle mode.
		if (
			experienceId == null ||
			experienceId.equals(requestedExperienceId) ||
			(getTargetMode() != 2 && !isInternetAvailable())
		) {
			return false;
		}

		requestedExperienceId = experienceId;

		startRequestedExperience();

		return true;
	}

	/**
	 * Two-phase start: if an experience is alive it is only removed here, and the requested one is
	 * started later from onExperienceStopped, which calls this again once nothing is alive.
	 */
	private void startRequestedExperience() {
		if (getSimulation().anyExperienceAlive()) {
			removeCurrentExperience();
		} else if (requestedExperienceId != null) {
			getSimulation().startExperienceWithId(requestedExperienceId);
		}
	}

	private void pauseExperienceFlow() {
		checkSimulationReady();

		getSimulation().pauseExperienceFlow();
	}

	private void resumeExperienceFlow() {
		checkSimulationReady();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getSimulation().resumeExperienceFlow();
			}
		});
	}

	/**
	 * Triggers a custom, non-interactive event.
	 * This method is useful when you want to track a specific user behavior.<br>
	 * First you must configure the Analytics system calling {@link #configureAnalytics(String)} with
     * your tracking ID. Then if you want to track a User Screen (each time
     * it's opened or presented to the user) use {@link #trackScreen(String)} with a different name for each View or Activity you want to track.<br>
	 * The method parameters are as follows, from left to right.
	 * @param action The action name is the feature that we want to track, the one that the developer
	 * associates with a function for the App logic.
	 * @param label A detail of the action, usually a value taken from the user, specific for each user of the App.
	 * @param valueString A text value, that might be shown by the Analytics System or might be not.
	 * @param value A numeric detail of the type of action (similar to the "action" field), this time
	 * prepared for collecting numbers, in order to be ordered or thresholded.
	 */
	public void trackEvent(String action, String label, String valueString, long value) {
		if (getSimulation() != null) {
			getSimulation().trackEvent(action, ANALYTICS_CATEGORY_APP_EXPERIENCE, label, valueString, value);
		}
	}

	/**
	 * Notifies that a new screen is being presented to the user.
	 * This method is useful when you want to track a User Screen.<br>
	 * First you must configure the Analytics system calling {@link #configureAnalytics(String)} with
     * your tracking ID once. Then you can track each View you want to track
     * by using a different name for each Screen.<br>
	 * @param screenName Each useful screen of the App should be labeled with a different name, in case
	 * the same name is used for different Views, analytics results might get mixed.
	 */
	public void trackScreen(String screenName) {
		AnalyticsHelper.getSharedAnalytics().trackScreen(this, screenName);
	}

	/**
	 * Use this method to set the Tracking Id used by the SDK to send the Analytics data
	 * @param trackingId The Analytics Tracking ID
	 */
	public void configureAnalytics(String trackingId) {
		AnalyticsHelper.getSharedAnalytics().configure(this, trackingId);
    }

	/**
	 * Determines whether the device is connected to the internet or not, as last detected by the SDK.
	 * @return true if the device has an internet connection or false otherwise.
	 */
	public boolean isInternetAvailable() {
		return withInternetConnection;
	}

	/**
	 * Use this method to set if the SDK should show the scan overlay by default or not
	 * @param shouldShowScanOverlay TRUE or FALSE in case you would like or not to show the scan overlay
	 */
	public void setShowScanOverlay(boolean shouldShowScanOverlay) {
		withDefaultScanOverlay = shouldShowScanOverlay;

		// The preference is always stored; the overlay is shown right away only when scanning
		// could actually work and the SDK is ready.
		if (validSimulationState() && (isInternetAvailable() || getTargetMode() == 2)) {
			showSimulationScanOverlay(shouldShowScanOverlay);
		}
	}

	private void showSimulationScanOverlay(boolean shouldShow) {
		checkSimulationReady();

		getSimulation().setShowScanOverlay(shouldShow);
	}

	/**
	 * Use this method to set if the SDK should show the loading by default or not
	 * @param shouldShowLoadingScene TRUE or FALSE in case you would like or not to show the loading scene
	 */
	public void setShowLoadingScene(boolean shouldShowLoadingScene) {
		checkSimulationReady();

		getSimulation().setShowLoadingScene(shouldShowLoadingScene);
	}

	/**
	 * Called when an experience requests the user to input a text.<br/>
	 * By default a password dialog is shown and the entered text is delivered to the SDK through "inputTextDelivered".
	 * @param elementId unique id of the text input element
	 */
	protected void onInputTextRequsted(long elementId) {
		if (getSimulation() != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final EditText txtPassword = new EditText(MirageActivity.this);
					txtPassword.setTextColor(Color.WHITE);
					txtPassword.setHintTextColor(Color.LTGRAY);
					txtPassword.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
					txtPassword.setHint(getString(R.string.scene_password_hint));
					new AlertDialog.Builder(MirageActivity.this, R.style.COAAlertDialogTheme)
						.setTitle(getString(R.string.scene_password_title))
						.setMessage(getString(R.string.scene_password_subtitle))
						.setView(txtPassword)
						.setPositiveButton(getString(R.string.scene_password_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								String password = txtPassword.getText().toString();
								// elementId is captured from the enclosing method; cancel delivers
								// nothing to the simulation.
								getSimulation().inputTextDelivered(elementId, password);
							}
						})
						.setNegativeButton(getString(R.string.scene_password_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).show();
				}
			});
		}
	}

	/**
	 * This method requests the SDK to install an Experience Bundle.
	 * @param bundleId unique identifier of the experience bundle.
	 * @param forceDownload whether the bundle should be installed again.
	 */
	public void installBundleExperience(String bundleId, boolean forceDownload) {
		checkSimulationReady();

		getSimulation().installBundleExperience(bundleId, forceDownload);
	}

	/**
	 * Checks if currently any trackable is detected. Possible values are:
	 * <ul>
	 *  <li>TRUE: Any trackable is being detected</li>
	 *  <li>FALSE: No trackable is currently detected</li>
	 * </ul>
	 * @return TRUE if any trackable is being detected, FALSE otherwise
	 */
	public boolean anyCurrentTrackable() {
		checkSimulationReady();

		return getSimulation().anyCurrentTrackable();
	}

	/* INTERNAL METHODS */

	private void initMirage() {
		// Only the package "com.priralin" counts as non-SDK; every other host app runs in SDK
		// mode.
		Log.IS_SDK = !getPackageName().equals("com.priralin");

		if (Log.IS_SDK) { disableLogging(getCacheDir().getAbsolutePath()); }

		loadLibraries();

		PriraLinUtils.initBundleData(this);

		if (getTargetMode() == 3) {
			initVisage();
		}
		initResources();

		// A simulation that survives from an earlier init is reused, so analytics and folders are
		// set up only on first creation.
		if (getSimulation() == null) {
			AnalyticsHelper.getSharedAnalytics().configure(this, null);
			String assetsFolder = getDir("assets", Context.MODE_PRIVATE).getAbsolutePath();
			String filesFolder = getFilesDir().getAbsolutePath();

			simulation = new MirageSimulation(this, simulationObserver, getAssets(), getPackageName(), assetsFolder, filesFolder);
		}
		if (getSimulation() != null) {
			setupCountryRegion();
		}

		initQCAR();
	}

	private void initVisage() {
		String visageLicensePath = LicenseHelper.getLicenseData(this).get("VisageLicenseKey");
		String filesFolder = getFilesDir().getAbsolutePath();
		String fullLicensePath = filesFolder + "/" + visageLicensePath;
		if (!(new File(fullLicensePath)).exists()) {
			FileSystemUtils.copyVisageLicense(this, filesFolder, visageLicensePath);
		}
	}

	private void initResources() {
		Map<Integer, String> bitmapResourceList = new HashMap<Integer, String>();
		bitmapResourceList.put(R.drawable.loading_logo, "loading_logo.png");
		bitmapResourceList.put(R.drawable.loading_text_en, "loading_text_en.png");
		bitmapResourceList.put(R.drawable.loading_text_es, "loading_text_es.png");
		bitmapResourceList.put(R.drawable.loading_text_pt, "loading_text_pt.png");
		bitmapResourceList.put(R.drawable.video_unavailable, "video_unavailable.png");
		bitmapResourceList.put(R.drawable.scanline, "scanline.png");
		bitmapResourceList.put(R.drawable.ground_plane_tile, "ground_plane_tile.png");
		// Resources are copied into the app files on every init. Visage tracker data is copied
		// only when "bdtsdata" is missing.
		for (Integer bitmapId : bitmapResourceList.keySet()) {
			FileSystemUtils.copyBitmapResource(this, bitmapId, bitmapResourceList.get(bitmapId));
		}

		FileSystemUtils.copyResource(this, R.raw.system_font_face, "System Font.tga");
		FileSystemUtils.copyResource(this, R.raw.system_font_glyps, "System Font.txt");

		String filesFolder = getFilesDir().getAbsolutePath();
		String fullTrackerDataPath = filesFolder + File.separator + "bdtsdata";
		if (!(new File(fullTrackerDataPath)).exists()) {
			FileSystemUtils.copyVisageAssets(this, filesFolder, "trackerdata");
		}
	}

	private void installPendingInstallExperiences() {
		ArrayList<Pair<String, Boolean>> pendingExperiences = PendingExperienceInstallHelper.getPendingBundleExperienceInstall();
		for (Pair<String, Boolean> trackable : pendingExperiences) {
			installBundleExperience(trackable.first, trackable.second);
		}
		// The pending list is cleared only if it had entries, after each one was passed to
		// installBundleExperience.
		if (pendingExperiences.size() > 0) {
			PendingExperienceInstallHelper.clearPendingExperienceInstall();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The fullscreen player returns its id and playback position so the embedded player
		// resumes where fullscreen left off; an unknown id is ignored.
		if (requestCode == MirageAndroidVideoPlayer.REQUEST_VIDEO_FULLSCREEN && resultCode == RESULT_OK) {
			int playerId = data.getIntExtra(MediaFullscreenVideoPlayerActivity.RESULT_VIDEO_PLAYER_INTERNAL_ID, 0);
			int timeMs = data.getIntExtra(MediaFullscreenVideoPlayerActivity.RESULT_TIME_IN_MS, 0);
			MirageAndroidVideoPlayer videoPlayer = MirageAndroidVideoPlayer.getVideoPlayer(playerId);
			if (videoPlayer != null) {
				videoPlayer.restoreFromFullscreen(timeMs);
			}
		}
	}

	/* Activity Life Cycle Methods */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Activity Startup
		INSTANCE = this;

		handler = new Handler();

		// Retrieve device orientation changes.
		orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Simulation engine only uses three orientations: 0 (portrait) and the two landscape ones (1 and 2).
				// Sometimes orientation changes are detected with values over 360 and slightly below 360.
				// These situations must be corrected, considering range of orientation zones. Limits are:
				// 70 and 290 degrees. (Values between 0 - 70 and 290 - 360).
				if ((System.currentTimeMillis() - lastOrientationChange) > 500l) {
					int newOrientation = PriraLinDeviceOrientation.PORTRAIT; // Updated orientation.

					if (orientation >= 0 && orientation <= 70) {
						newOrientation = PriraLinDeviceOrientation.PORTRAIT;
					} else if (orientation > 70 && orientation <= 180) {
						newOrientation = PriraLinDeviceOrientation.LANDSCAPE_RIGHT;
					} else if (orientation > 180 && orientation < 290) {
						newOrientation = PriraLinDeviceOrientation.LANDSCAPE_LEFT;
					} else if (orientation <= 360 && orientation >= 290) {
						newOrientation = PriraLinDeviceOrientation.PORTRAIT;
					}

					// The simulation is notified only on an actual band change, so small tilts
					// inside one band cause no engine call.
					if (currentOrientation != newOrientation) {
						// Orientation changed. Update code variables.
						if (getSimulation() != null) { getSimulation().updateCurrentDeviceOrientation(newOrientation);	}

						currentOrientation = newOrientation;
					}

					// Updated last orientation change time.
					lastOrientationChange = System.currentTimeMillis();
				}
			}
		};
		currentOrientation = PriraLinDeviceOrientation.PORTRAIT;
		// Starting at the current time makes the first 500 ms of sensor readings ignored.
		lastOrientationChange = System.currentTimeMillis(); // Initialized as current time, for first correct refresh of the orientation.

		// load the license data declared in the manifest
		LicenseHelper.loadDataFromManifest(this);

		touchHelper = new UITouchHelper();
		rootView = new RelativeLayout(this);
		setupGroundPlaneUI();
		setActionListener(new PriraLinDefaultActionListener(this));
		setContentView(rootView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		new InitMirageTask().execute();
	}

	public ViewGroup getRootView() {
    	return rootView;
	}

	/* Complete lifecycle methods used by the SDK to control how this Activity works on the Android System */

    @Override
    public void onPause() {
		super.onPause();

		// Before init completes there is nothing to pause; super.onPause still runs first.
		if (getSimulation() == null) { return; }

		// Scanning and its timeout stop on pause only when idle; a running experience is paused
		// with the simulation instead.
		if (!anyExperienceRunning()) {
			leaveScanningMode();

			targetDetectedTimerStop();
		}

		// Unregister Orientation detector.
		if (orientationEventListener != null) {
			orientationEventListener.disable();
		}

		unregisterReceivers();

		if (arInitDone && getSimulation() != null) { getSimulation().pause(); }
    }

    @Override
    public void onResume() {
    	super.onResume();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

		if (mirageAlreadyInited) {
			resumeSDK();
		}
    }

    /**
     * INSTANCE is cleared first so nothing reaches a destroyed Activity through it. Deinit is
     * skipped if already done; deinitMirage itself posts to the UI thread, so it finishes after
     * this method returns.
     */
    private void destroySDK() {
		INSTANCE = null;

		targetDetectedTimerStop();

		if (!deinitAlreadyDone) {
			deinitMirage();
		}
		if (glRenderer != null) {
			glRenderer.onSurfaceDestroyed();
		}
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        destroySDK();
    }

	/* CALLBACKS THAT CAN BE OVERRIDDEN */

	/**
	 * Callback called when the camera is presented by the SDK, once the SDK has been loaded.
	 */
	public void onCameraPresented() { }

	/**
	 * This callback is called automatically by the SDK whenever an experience has been detected,
	 * before {@link #onExperienceDetected(String)}.<br/>
	 * Unlike the other callbacks, it is not called from the UI Thread.
	 * @param trackableId the id of the detected experience.
	 */
	public void onExperiencePreDetected(String trackableId) { }

	/**
	 * This callback is called automatically by the SDK whenever an experience has been detected,
	 * it doesn't mean that the experience is already running.
	 */
	public void onExperienceDetected(String trackableId) { }

	/**
	 * Called when the device couldn't find a valid target in the scanned area in time. In this case the scanning mode is disabled.<br/>
	 * You can use this callback if you'd like to prompt the user with an alert telling him there wasn't any target found.
     * */
    public void onTargetDetectionTimeoutReached() {}

    /**
     * Triggered automatically by the SDK whenever the source of the running experience changes.
     * */
	public void onExperienceSourceChanged(boolean experienceIs360) { }

	/**
	 * This callback is called automatically by the SDK whenever an Experience has started.
	 * @param experience the Experience Info that you can use to get more details of the experience (name, id...).
	 * @param fullscreen flag reported by the SDK together with the started experience.
	 */
	public void onExperienceStarted(COAExperienceInfo experience, boolean fullscreen) { }

	/**
	 * This callback is called automatically by the SDK whenever an Experience is not longer loaded in the simulation engine.
	 * This method will be also called if an Experience fails when loading, in that case the running state will have never happened.
	 */
	public void onExperienceStopped() { }

	/**
	 * This callback is called automatically by the SDK whenever the running Experience is paused.
	 * You can use it i.e. to pause a audio file that is being played, or to hide active UI elements.
	 */
    public void onExperiencePaused() { }

	/**
	 * The counterpart of the onExperiencePaused callback.<br/>
	 * This callback is called automatically by the SDK whenever an Experience that was paused is resumed.
	 */
	public void onExperienceResumed() { }

	/**
	 * This callback is called automatically by the SDK when an error happened while the system needed to run a task.
	 * You can obtain the kind of error calling error.getType().
	 */
	public void onError(COAError error) { }

    /**
	 * Callback called as soon as it's detected that the Internet connection isn't available.<br/>
	 * After that the SDK will stop the scanning mode (if was running).<br/>
	 * You can use this method in case you need to update your UI when the Internet connection is lost.
	 */
	public void onInternetNotReachable() { }

    /**
	 * Callback called as soon as it's detected that the Internet connection is available after a loss.<br/>
	 * After that the SDK will enable the scanning mode again (if it was requested).
	 * You can use this method in case you need to update your UI when the Internet connection comes back.
	 */
	public void onInternetReachable() { }

	/**
	 * This callback is called automatically by the SDK whenever the scanning mode has been disabled.
	 */
	public void onScanningModeDisabled() { }

	public void onScanningModeEnabled() { }

	/**
     * Triggered automatically by the SDK whenever a trackable is found.
     */
	public void onTrackableFound() {	}

/**
 * The counterpart of the onTrackableFound. This method is called automatically by the SDK when a trackable is lost.
 */
    public void onTrackableLost() { }

	/**
	 * Notifies that the ground plane was found.
	 */
	public void onGroundPlaneFound() { }

	/**
	 * Notifies when the ground plane was lost.
	 */
	public void onGroundPlaneLost() { }

	/**
	 * This callback is triggered when an anchor point was created on the ground plane.
	 */
	public void onAnchorPointCreated() { }

	/**
	 * Callback method that will be called when a requested screenshot is ready.<br/>
	 * @param image The screenshot as an Android Bitmap instance
	 */
	@Override
	public void onScreenshotReady(Bitmap image) { }

	/* DEPRECATED METHODS */

	@Deprecated
	private void disableLogging(String dirCache) {
	}

	@Deprecated
	private void enableLogging() {
	}

	/**
	 * Runs initMirage off the UI thread so native library loading, resource copying and AR init
	 * don't block onCreate; every exception is swallowed, so failure shows up only as a null
	 * simulation in onPostExecute.
	 */
	private class InitMirageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void ... unused)
		{
			try {
				initMirage();

			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
            // A null simulation here means initMirage failed before the simulation was created;
            // the error callback is the only signal the subclass gets, and mirageAlreadyInited
            // stays false so onResume never tries to resume the SDK.
            if (getSimulation() != null) {
				resumeSDK();

				// Set only after the first resumeSDK, so an onResume that arrives while the
				// background init is still running does nothing instead of touching a half-built
				// simulation.
				mirageAlreadyInited = true;

			} else {
				onError(new COAError(COAError.Type.SDK_NOT_INITIALIZED, null));
			}
		}
	}

	private class InternetBroadcastReceiver extends BroadcastReceiver {
		private final Handler handler; // Handler used to execute code on the UI thread

		public InternetBroadcastReceiver(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Only connectivity changes are handled; the status is read again on the UI thread
			// instead of trusting the broadcast extras.
			if (!(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) { return; }

			handler.post(new Runnable() {
				@Override
				public void run() {
					updateInternetConnectionStatus(isNetworkAvailable());
				}
			});
		}
	}

	private final MediaEncoder.MediaEncoderListener encoderListener =
			new MediaEncoder.MediaEncoderListener() {
				@Override
				public void onPrepared(final MediaEncoder encoder) {
					if (encoder instanceof MediaVideoEncoder) {
						// Encoder changes go to the renderer on the GL thread and are synchronized
						// on the renderer so a frame never sees a half-swapped encoder.
						glView.queueEvent(new Runnable() {
							@Override
							public void run() {
								synchronized (glRenderer) {
									if (mediaRecorder != null) {
										glRenderer.setVideoEncoder(mediaRecorder.getVideoEncoder());
									}
								}
							}
						});
					}
				}

				@Override
				public void onStopped(final MediaEncoder encoder) {
					if (encoder instanceof MediaVideoEncoder) {
						glView.queueEvent(new Runnable() {
							@Override
							public void run() {
								synchronized (glRenderer) {
									glRenderer.setVideoEncoder(null);
								}
							}
						});
					}

					if (mediaRecorder != null) {
						// The recorder is dropped only when it reports all its encoders stopped,
						// which lets the next startVideoRecording build a new one.
						if (mediaRecorder.onEncoderStopped()) {
							mediaRecorder = null;
						}
					}
				}
			};

	private MirageSimulation.Observer simulationObserver = new MirageSimulation.Observer() {
		@Override
		public void onGroundPlaneLost() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					groundPlaneFound = false;
					anchorPointCreated = false;
					updateGroundPlaneText();

					MirageActivity.this.onGroundPlaneLost();
				}
			});
		}

		@Override
		public void onGroundPlaneFound() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					groundPlaneFound = true;
					updateGroundPlaneText();

					MirageActivity.this.onGroundPlaneFound();
				}
			});
		}

		@Override
		public void onAnchorPointCreated() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					anchorPointCreated = true;
					updateGroundPlaneText();

					MirageActivity.this.onAnchorPointCreated();
				}
			});
		}

		@Override
		public void onExperienceSourceChanged(final boolean experienceIs360) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MirageActivity.this.onExperienceSourceChanged(experienceIs360);
				}
			});
		}

		@Override
		public void onExperienceDetected(final String experienceId) {
			// Runs on the simulation's thread: the id is stored and the pre-detection callback
			// fires before the UI-thread work is posted.
			detectedExperienceId = experienceId;

			MirageActivity.this.onExperiencePreDetected(experienceId);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					targetDetectedTimerStop();

					MirageActivity.this.onExperienceDetected(experienceId);
				}
			});
		}

		@Override
		public void onExperienceStarted(final COAExperienceInfo experienceInfo, final boolean experienceIs360) {
			startedExperienceId = experienceInfo.id;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					targetDetectedTimerStop();

					if (requestedExperienceId != null) {
						// The requested id is cleared when the started experience matches what the
						// scanner detected, or when its id or name matches the request; otherwise
						// the started one is replaced by the requested one. detectedExperienceId
						// must be non-null whenever a request is pending for this comparison to
						// run.
						if (detectedExperienceId.equals(experienceInfo.id)) {
							requestedExperienceId = null;
						} else {
							if (requestedExperienceId.equals(experienceInfo.id) || requestedExperienceId.equals(experienceInfo.name)) {
								requestedExperienceId = null;
							} else {
								startRequestedExperience();
							}
						}
					}

					MirageActivity.this.onExperienceStarted(experienceInfo, experienceIs360);
				}
			});
		}

		@Override
		public void onExperienceStopped() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cleanUpResources();

					// When finish() was deferred because an experience was alive, the stop event
					// completes that exit and skips every other follow-up, including the
					// onExperienceStopped callback.
					if (exitAfterExperienceStopped) {
						MirageActivity.this.finish();
						return;
					}

					detectedExperienceId = null;

					// startedExperienceId distinguishes an experience that actually ran from one
					// that was detected but never started (for example a failed load); only the
					// former resumes a pending request.
					if (startedExperienceId != null) {
						startedExperienceId = null;

						if (requestedExperienceId != null) {
							startRequestedExperience();
						} else if (acceptsScanningMode()) {
							enableInternalScanningMode();
						}
					} else if (acceptsScanningMode()) {
						enableInternalScanningMode();
					} else if (!(lastError != null && lastError.getType() == COAError.Type.EXPERIENCE_NOT_FOUND)) {
						MirageActivity.this.finish();
					}

					MirageActivity.this.onExperienceStopped();
				}
			});
		}

		@Override
		public void onExperiencePaused() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MirageActivity.this.onExperiencePaused();
				}
			});
		}

		@Override
        public void onExperienceResumed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MirageActivity.this.onExperienceResumed();
                }
            });
        }

		@Override
		public void onOpenUrl(final String url, final String actionType, final String actionData, final String experienceId, final boolean isOffline) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MirageActivity.this.onOpenUrl(url, actionType, actionData, experienceId, isOffline);
				}
			});
		}

		@Override
		public void onError(int code, String description) {
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
					COAError e = new COAError(code, description);
					lastError = e;
					// A download failure removes the current experience and retries the same
					// request. The pending id is cleared first, since startExperienceWithId
					// returns false for an id equal to requestedExperienceId; a refused retry is
					// reported as the error.
					if (e.getType() == COAError.Type.EXPERIENCE_COULD_NOT_BE_DOWNLOADED) {
						removeCurrentExperience();
						String experienceId = requestedExperienceId;
						requestedExperienceId = null;
						if (experienceId != null && !startExperienceWithId(experienceId)) {
							MirageActivity.this.onError(e);
						}
					} else {
						MirageActivity.this.onError(e);
					}
                }
            });
		}

		@Override
		public void onInputTextRequsted(final long elementId) {
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MirageActivity.this.onInputTextRequsted(elementId);
                }
            });
		}

		@Override
		public void onTrackableFound() {
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
					touchHelper.reset();

                    MirageActivity.this.onTrackableFound();
                }
            });
		}

		@Override
		public void onTrackableLost() {
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
					touchHelper.reset();

                    MirageActivity.this.onTrackableLost();
                }
            });
		}
	};
}
