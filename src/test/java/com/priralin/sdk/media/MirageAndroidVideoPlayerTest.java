/*
 * Tests the embedded video player's load lifecycle against a subclassed AR activity that records
 * the loading callbacks it receives. Loads, experience pause and resume, and unload are driven
 * from the test thread or from a separate thread, and the main looper is idled so the work they
 * post to the UI runs before each check. Clip data comes from the shadow extractor and metadata
 * retriever, and the SDK's background init stays queued in a paused executor.
 */
package com.priralin.sdk.media;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.priralin.sdk.base.MirageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.priralin.sdk.base.VideoRecordingTest.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MirageAndroidVideoPlayerTest {

    /** The AR screen, noting the video events it is told of. */
    public static class Host extends MirageActivity {
        /**
         * Synchronized because callbacks can be added from player threads while the test thread
         * reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        @Override public void onVideoLoadingStarted(String videoId, String videoUrl) { events.add("started"); }
        @Override public void onVideoLoadingEnded(String videoId, String videoUrl) { events.add("ended"); }
        @Override public void onVideoLoadingError(String videoId, String videoUrl) { events.add("error"); }
    }

    private Host host;

    @Before
    public void openHost() {
        // The SDK's background init is not needed here and stays queued.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // Built after the executor override, so the SDK's init tasks never run.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void cleanUp() {
        MirageAndroidVideoPlayer.cleanAllPlayers();
    }

    @Test
    public void aLoadWithoutAUrlFailsEachTime() {
        // With a null path, each load must report an error and never "started".
        MirageAndroidVideoPlayer video = new MirageAndroidVideoPlayer(1, "video", "experience", "experience-id", null);
        video.load(true, false, 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        // A second load must fail again rather than be skipped after the first failure.
        video.load(true, false, 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error", "error"), host.events);
    }

    @Test
    public void aVideoLoadedPausedStaysPausedAndIsNotReloadedWhenTheExperienceResumes() throws Exception {
        File clip = new File(host.getCacheDir(), "clip.mp4");
        assertTrue(clip.createNewFile());
        String path = clip.getPath();
        // Both tracks carry 8 MiB of sample data, and the file also exists on disk.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[8 << 20]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[8 << 20]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        MirageAndroidVideoPlayer video = new MirageAndroidVideoPlayer(1, "video", "experience", "experience-id", path);

        video.load(false, false, 320, 240);
        // "ended" marks the end of loading; the short sleep lets player threads settle before the
        // pause state is read.
        assertTrue(waitUntil(() -> host.events.contains("ended")));
        Thread.sleep(100);
        assertTrue(video.isPaused());
        // The user moves the paused video on; the experience pauses and resumes.
        video.getVideoPlayer().seek(0.5f);
        video.onExperiencePaused();
        shadowOf(Looper.getMainLooper()).idle();
        video.onExperienceResumed();
        shadowOf(Looper.getMainLooper()).idle();
        // A video loaded paused is not reloaded on resume, so no player exists afterwards.
        assertNull(video.getVideoPlayer());

        // From the engine's thread the experience pauses and the video is unloaded, before the UI
        // thread has run either teardown.
        video.load(false, false, 320, 240);
        assertTrue(waitUntil(video::isPaused));
        // Both calls run off the UI thread, and the join makes sure both have returned before the
        // looper runs their posted work.
        Thread engine = new Thread(() -> { video.onExperiencePaused(); video.unload(); });
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Whatever order the teardowns reach the UI in, no player may remain.
        assertNull(video.getVideoPlayer());
    }
}
