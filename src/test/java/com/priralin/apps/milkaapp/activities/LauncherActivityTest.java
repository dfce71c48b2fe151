/*
 * Follows the launcher's routing across two launches in one test. On the first launch the launcher
 * starts the tour and finishes. Skip on the tour starts Home and finishes the tour, and a later
 * launcher goes straight to Home. The second launch relies on state left in this test's
 * application by the first launch or the Skip tap, so the steps only work in this order.
 */
package com.priralin.apps.milkaapp.activities;

import android.app.Activity;
import android.content.Intent;

import com.priralin.apps.milkaapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** The first launch shows the tour, Skip opens Home; a later launch opens Home. */
    @Test
    public void firstLaunchShowsTourThenLaterLaunchOpensHome() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent tour = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Built from the recorded intent, so the tour receives whatever extras the launcher set.
        TourActivity tourActivity = Robolectric.buildActivity(TourActivity.class, tour).setup().get();
        tourActivity.findViewById(R.id.txtSkip).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(tourActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tourActivity.isFinishing());

        // A fresh launcher instance; only state stored earlier in this test makes it route to
        // Home.
        Activity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
