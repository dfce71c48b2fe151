/*
 * Checks that Robolectric's application is the app's own class, that it exposes itself as the
 * static context, and that it has started the crash and analytics kits. It then opens the info
 * screen with the AsyncTask executor replaced by a list. The screen's work is therefore captured
 * instead of run, and the test checks the tracker database and the default font.
 */
package com.priralin.apps.milkaapp;

import android.app.Application;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.priralin.apps.milkaapp.activities.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import io.fabric.sdk.android.Fabric;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MilkaAppApplicationTest {

    @Test
    public void appStartsItsServicesAndEachScreenPingsTheTracker() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MilkaAppApplication);
        assertSame(app, MilkaAppApplication.getContext());
        assertNotNull(Fabric.getKit(Crashlytics.class));
        assertNotNull(Answers.getInstance());

        // The conversion ping of a screen is queued, not sent, so nothing leaves the machine.
        final List<Runnable> pings = new ArrayList<>();
        // AsyncTask work now goes to pings.add instead of running, so the list size counts the
        // queued pings.
        ShadowPausedAsyncTask.overrideExecutor(pings::add);
        // The database must be absent before the screen opens, so its presence afterwards is
        // caused by that screen.
        assertFalse(app.getDatabasePath("wcm_data").exists());
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // Exactly one task is queued during setup; a second one would show a duplicate ping.
        assertEquals(1, pings.size());
        // The ping was first looked up in the tracker's history.
        assertTrue(app.getDatabasePath("wcm_data").exists());

        // Calligraphy gives the screen's text the app's default font.
        TextView title = screen.findViewById(R.id.toolbar_title);
        // assertSame only passes if the loader hands back one shared typeface per asset path.
        assertSame(TypefaceUtils.load(app.getAssets(), "fonts/FuturaBoldBT.ttf"), title.getTypeface());
    }
}
