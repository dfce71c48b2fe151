/*
 * Drives HomeActivity with CAMERA granted and a shadowed package manager. The tests vary two
 * things: whether ARCore's package is installed and whether the device reports the AR camera
 * feature. They read the support answer the screen stores in shared preferences. Tests tap the
 * banner pager, the install dialog and the share buttons, and read the intents the screen starts.
 * open builds the screen and drains the main looper so that posted work runs before the asserts.
 * install registers a bare package, and installApp also adds a VIEW filter so intents for its
 * scheme resolve.
 */
package com.priralin.apps.milkaapp.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priralin.apps.milkaapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Name of the shared-preferences file the screen writes.
     */
    private static final String PREFERENCES = "com.priralin.apps.milkaapp.preferences";
    /**
     * Key holding the stored support answer; when it is absent, no answer was stored.
     */
    private static final String SUPPORTED = PREFERENCES + ".arcore.supported";

    /**
     * Robolectric gives each test a fresh application, so installs and grants do not carry over
     * between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fetched in setUp from the current test's package manager.
     */
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        packages = shadowOf(app.getPackageManager());
        // CAMERA is granted in every test, so no permission request gets in the way.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** ARCore installed: two banners, one dot each; a tap opens the scan screen on its experience. */
    @Test
    public void bannerTapOpensScanOnItsExperience() {
        // Only the package is present; the AR feature flag stays unset.
        install("com.google.ar.core");
        HomeActivity home = open().get();
        assertNull(ShadowDialog.getLatestDialog());
        // With ARCore installed, no support answer is stored.
        assertFalse(prefs().contains(SUPPORTED));

        ViewPager pager = home.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // One indicator dot per adapter page.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.indicator)).getChildCount());
        int[] banners = {R.drawable.milka_banner_1, R.drawable.milka_banner_2};
        String[] experiences = {"Milka-Bis-45g", "Milka-Lila-Go-Avellanas-43g"};
        for (int i = 0; i < 2; i++) {
            // The pager keeps one neighbour page alive, so with two pages both exist as children.
            ImageView banner = (ImageView) pager.getChildAt(i);
            // getDrawable gives a new Drawable per call, but drawables from the same resource
            // share their constant state, so that state is what gets compared.
            assertSame(home.getResources().getDrawable(banners[i]).getConstantState(), banner.getDrawable().getConstantState());
            banner.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only its
            // own tap.
            Intent scan = shadowOf(home).getNextStartedActivity();
            assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
            assertEquals(experiences[i], scan.getStringExtra("com.priralin.initial.experience.id"));
            // The default false makes a missing extra fail this check.
            assertTrue(scan.getBooleanExtra("com.priralin.initial.mode", false));
        }
    }

    /** An unsupported device is saved as such and is ready at once; later resumes trust the saved answer. */
    @Test
    public void unsupportedDeviceIsSavedAndReady() {
        // The default package manager reports neither the ARCore package nor the AR feature.
        ActivityController<HomeActivity> controller = open();
        assertTrue(prefs().contains(SUPPORTED));
        // With a default of true, only a stored false passes.
        assertFalse(prefs().getBoolean(SUPPORTED, true));
        tapBanner(controller.get());
        assertEquals(ScanActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // The feature now appears, but the resume below shows no dialog, so the stored false
        // answer is used rather than a new check.
        packages.setSystemFeature("android.hardware.camera.ar", true);
        controller.pause().resume();
        // Runs work that resume posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Supported but not installed is saved and shows the install dialog; Install asks for ARCore;
     * back from it a recheck runs without asking again; until ARCore is there a banner tap shows the dialog.
     */
    @Test
    public void supportedNotInstalledOffersInstallAndRechecksOnReturn() {
        // Supported but not installed: the feature is set and no package is registered.
        packages.setSystemFeature("android.hardware.camera.ar", true);
        ActivityController<HomeActivity> controller = open();
        HomeActivity home = controller.get();
        assertTrue(prefs().getBoolean(SUPPORTED, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.arcore_dialog_title), shadowOf(dialog).getTitle().toString());

        // The positive button is Install; idle runs anything the click posts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.google.ar.core", shadowOf(home).getNextStartedActivity().getDataString());

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Null shows the return from the store did not request the install a second time.
        assertNull(shadowOf(home).getNextStartedActivity());
        // The shown-dialog count includes earlier dialogs; it still being 1 means resume did not
        // open a second one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        tapBanner(home);
        assertNull(shadowOf(home).getNextStartedActivity());
        // The tap adds a second dialog instead of starting the scan screen.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Facebook and Instagram open their app's link when the app is installed, else the web page. */
    @Test
    public void shareButtonsOpenAppWhenInstalledElseWeb() {
        HomeActivity home = open().get();
        // With neither app installed, each button opens a web page.
        assertEquals("https://www.facebook.com/123456789012345", click(home, R.id.home_btn_share_facebook).getDataString());
        assertEquals("https://www.instagram.com/example_brand", click(home, R.id.home_btn_share_instagram).getDataString());

        installApp("com.facebook.katana", "fb");
        // Instagram's app link is an http URI, so its filter must accept http for the
        // package-targeted intent to resolve.
        installApp("com.instagram.android", "http");
        Intent facebook = click(home, R.id.home_btn_share_facebook);
        assertEquals("fb://page/123456789012345", facebook.getDataString());
        // The package is set, so the link opens in that app and not in a browser.
        assertEquals("com.facebook.katana", facebook.getPackage());
        Intent instagram = click(home, R.id.home_btn_share_instagram);
        assertEquals("http://instagram.com/_u/example_brand", instagram.getDataString());
        assertEquals("com.instagram.android", instagram.getPackage());
    }

    private ActivityController<HomeActivity> open() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Drains main-looper tasks posted during setup before any assert runs.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private void tapBanner(HomeActivity home) {
        ((ViewPager) home.findViewById(R.id.viewpager)).getChildAt(0).performClick();
    }

    private static Intent click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        // Returns null when the click started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A bare PackageInfo makes the package count as installed but gives it no activities.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }

    private void installApp(String packageName, String scheme) {
        install(packageName);
        // The activity name only needs to exist so the filter has an activity to attach to.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only a scheme is set, with no host or path, so any URI with that scheme matches.
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }
}
