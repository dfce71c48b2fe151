/*
 * Tests the SDK's activity with its AsyncTasks held in a paused executor, which only settle()
 * releases. Reflection reaches the private error observer, the orientation listener and the time
 * of the last change. Connectivity is changed through the shadow ConnectivityManager plus a
 * broadcast, followed by settle() so the activity sees the change. The tests cover the refusals to
 * start an experience and the three orientation bands.
 */
package com.priralin.sdk.base;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.OrientationEventListener;

import com.priralin.sdk.PriraLinRuntimeException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the SDK's activity: its refusals to start an experience and the orientation bands it
 * hands to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class MirageActivityTest {

    /**
     * Queued tasks run only when runAll is called, so background work happens only inside
     * settle().
     */
    private final PausedExecutorService background = new PausedExecutorService();

    /**
     * The executor is installed before each test builds its activity, so every task that activity
     * starts is queued.
     */
    @Before
    public void holdBackgroundTasks() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void startExperienceWithIdRefusesBeforeInitNullThePendingIdAndOfflineOutsideLocalBundles() {
        MirageActivity activity = Robolectric.buildActivity(MirageActivity.class).setup().get();
        // Nothing has settled yet, so initialisation has not finished and the start must throw.
        try {
            activity.startExperienceWithId("exp-a");
            fail("started before the SDK was initialised");
        } catch (PriraLinRuntimeException expected) {
        }
        // a setting, stored before init
        activity.setShowScanOverlay(true);
        settle();

        // A null id is refused.
        assertFalse(activity.startExperienceWithId(null));
        assertTrue(activity.startExperienceWithId("exp-a"));
        // A second start with the same id is refused while the first is still pending.
        assertFalse(activity.startExperienceWithId("exp-a"));

        setNetworkConnected(false);
        settle();
        assertFalse(activity.isInternetAvailable());
        // When offline, a new id is refused.
        assertFalse(activity.startExperienceWithId("exp-b"));
        activity.setTargetMode(2);
        // Under target mode 2 the same id is accepted even while offline.
        assertTrue(activity.startExperienceWithId("exp-b"));
    }

    @Test
    public void aDownloadFailureRetriesThePendingRequestAndDropsItWhenTheRetryIsRefused() throws Exception {
        MirageActivity activity = Robolectric.buildActivity(MirageActivity.class).setup().get();
        settle();
        // The observer is taken from a private field so that errors can be injected directly.
        MirageSimulation.Observer observer = (MirageSimulation.Observer) field("simulationObserver").get(activity);
        assertTrue(activity.startExperienceWithId("exp-a"));

        // Clearing the log makes the count cover only this error.
        ShadowLog.clear();
        observer.onError(3, "download failed");
        assertEquals(1, ShadowLog.getLogsForTag("PriraLin").stream().filter(l -> l.msg.contains("exp-a not started")).count());

        setNetworkConnected(false);
        settle();
        observer.onError(3, "download failed");
        setNetworkConnected(true);
        settle();
        // exp-a is accepted again; if the request had still been pending, the duplicate refusal
        // seen earlier would apply.
        assertTrue(activity.startExperienceWithId("exp-a"));
    }

    @Test
    public void orientationIsMappedToThreeBandsAndChangesAtMostEvery500Ms() throws Exception {
        MirageActivity activity = Robolectric.buildActivity(MirageActivity.class).setup().get();
        settle();
        OrientationEventListener listener = (OrientationEventListener) field("orientationEventListener").get(activity);

        // Bands by degrees: 0 to 70 give 0, 71 to 180 give 2, 181 to 289 give 1, and 290 to 360
        // give 0. The last two readings jump between bands out of order, for example 360 (0), then
        // 200 (1), then 100 (2).
        int[] degrees = {0, 70, 71, 180, 181, 289, 290, 360, 200, 100};
        int[] bands = {0, 0, 2, 2, 1, 1, 0, 0, 1, 2};
        for (int i = 0; i < degrees.length; i++) {
            // as if the last change were long ago
            field("lastOrientationChange").setLong(activity, 0L);
            listener.onOrientationChanged(degrees[i]);
            assertEquals(degrees[i] + " degrees", bands[i], activity.getCurrentOrientation());
        }

        // Readings within 500 ms of the last one are ignored.
        listener.onOrientationChanged(0);
        // The time was not reset, so the reading of 0 degrees is ignored and the band stays 2 from
        // the reading of 100.
        assertEquals(2, activity.getCurrentOrientation());
    }

    private void settle() {
        do {
            // Background results post work to the main thread, and that work can queue new
            // background tasks, so the loop repeats until none remain.
            background.runAll();
            // Advancing the clock 2100 ms also runs work posted with delays up to that long.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        } while (background.hasQueuedTasks());
    }

    private static Field field(String name) throws Exception {
        Field field = MirageActivity.class.getDeclaredField(name);
        // Needed because the fields read are private.
        field.setAccessible(true);
        return field;
    }

    public static void setNetworkConnected(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is Wi-Fi with subtype 0, marked available, and connected only when asked.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // The broadcast tells registered receivers about the change; the active network info alone
        // triggers nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
