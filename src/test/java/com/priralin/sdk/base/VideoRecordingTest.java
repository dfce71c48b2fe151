/*
 * Drives video recording on the scan screen end to end under Robolectric. Each test opens the
 * screen with background tasks flushed, starts recording by long press or by direct calls, and
 * reads the recorder, its muxers and the progress bar through reflection. The recorder lives in
 * MirageActivity's mediaRecorder field: a start fills it, and it is cleared once the encoders
 * stop, so tests read it only after a start. The merge step runs whatever program path sits in the
 * recorder's ffmpegBinary field. The static field and waitUntil helpers are also used by the other
 * SDK test classes.
 */
package com.priralin.sdk.base;

import android.content.Intent;
import android.graphics.Point;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.activities.ScanActivity;
import com.priralin.apps.milkaapp.activities.ShareImageVideoScreenshotActivity;
import com.priralin.sdk.media.MirageAudioPlayer;
import com.priralin.sdk.recording.MediaMuxerWrapper;
import com.priralin.sdk.recording.MediaRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording the AR view from the scan screen's capture button (VideoRecordingHelper) through
 * MirageActivity.startVideoRecording and the SDK's MediaRecorder.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {

    /**
     * Action of the broadcast that broadcastSent looks for once the merged video is done.
     */
    private static final String PROCESSING_COMPLETE = "com.priralin.recording.PROCESSING_COMPLETE";

    /**
     * Holds every AsyncTask until runAll, so setup can flush the SDK's init on the test thread in
     * a known order.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ScanActivity scan;
    private View capture;
    private View progress;
    private String video;

    @Before
    public void openScanScreen() {
        // Must come before the activity is built, so tasks queued during setup land in the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Tasks and main looper messages can queue each other, so the loop alternates the two
        // until the executor is empty.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
        capture = scan.findViewById(R.id.imgScreenshotContainer);
        progress = scan.findViewById(R.id.recording_progress_bar);
        // The path the share screen must receive; merge inputs are named by adding suffixes to it,
        // such as "_0.m4a".
        video = new File(MediaRecorder.getVideoCacheDir(scan), "MilkaApp_capture.mp4").getPath();
    }

    @After
    public void cleanUp() {
        MirageAudioPlayer.cleanAllPlayers();
    }

    /**
     * Rethrows reflection failures as AssertionError so the call fits inside BooleanSupplier
     * lambdas, which cannot throw checked exceptions.
     */
    private MediaRecorder recorder() {
        try {
            return field(scan, MirageActivity.class, "mediaRecorder");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField searches only the given class, which must declare the field: mediaRecorder
     * is looked up on MirageActivity though the owner is a ScanActivity. The cast is unchecked, so
     * a wrong T fails with ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Runs the main looper until the condition holds, for at most 10 s; whether it holds. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is wall-clock time because the recorder's threads run in real time;
        // idling the looper each round lets their posted callbacks run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private boolean broadcastSent() {
        for (Intent intent : shadowOf(scan.getApplication()).getBroadcastIntents()) {
            if (PROCESSING_COMPLETE.equals(intent.getAction())) return true;
        }
        return false;
    }

    /**
     * Truncates to whole pixels, matching the layout params widths it is compared with.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, scan.getResources().getDisplayMetrics());
    }

    @Test
    public void longPressRecordsTheViewWithTheSoundUntilReleaseThenOpensTheShareScreen() throws Exception {
        // Registers a 16384-byte AAC stereo track so the audio player can open this path under the
        // shadow extractor.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/song.m4a"),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[16384]);
        MirageAudioPlayer song = new MirageAudioPlayer("/media/song.m4a", 1);

        // The long press starts recording; the recorder it created is read below and its merge
        // program replaced before release.
        capture.performLongClick();
        // The merge program is an outside one: a script that writes its arguments stands for it.
        File ffmpeg = new File(scan.getCacheDir(), "ffmpeg");
        try (FileWriter out = new FileWriter(ffmpeg)) {
            // The script writes each argument on its own line to a file named after itself plus
            // ".args", from which the test reads the merge command.
            out.write("#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > \"$0.args\"\n");
        }
        ffmpeg.setExecutable(true);
        MediaRecorder recorder = recorder();
        Field binary = MediaRecorder.class.getDeclaredField("ffmpegBinary");
        binary.setAccessible(true);
        binary.set(recorder, ffmpeg.getPath());
        song.play(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(scan.isVideoRecording());
        // While recording, the bar widens from dp(80) to dp(90), and after 500 ms of looper time
        // its currentProgress is 0.5 within 0.06.
        assertEquals(dp(90), progress.getLayoutParams().width);
        assertEquals(0.5, (double) field(progress, progress.getClass(), "currentProgress"), 0.06);

        // The song's sound reaches the recording.
        Map<String, MediaMuxerWrapper> muxers = field(recorder, MediaRecorder.class, "muxersHashMap");
        // A start time on the song's audio encoder shows the song was being captured before the
        // release.
        assertTrue(waitUntil(() -> muxers.get("/media/song.m4a").getAudioEncoder().getStartTime() > 0));
        // A bare ACTION_UP at (0, 0) ends the long press and so stops the recording.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(waitUntil(() -> broadcastSent() && !scan.isVideoRecording()));

        Intent share = shadowOf(scan).getNextStartedActivity();
        assertEquals(ShareImageVideoScreenshotActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(video, share.getStringExtra("SHARE_VIDEO_URL"));
        List<String> command = Files.readAllLines(new File(ffmpeg.getPath() + ".args").toPath());
        assertTrue(command.toString(), command.contains(video + "_0.m4a"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After another 500 ms the bar is back to dp(80) with progress 0.
        assertEquals(dp(80), progress.getLayoutParams().width);
        assertEquals(0, (double) field(progress, progress.getClass(), "currentProgress"), 0);
    }

    @Test
    public void anExperienceStopCancelsTheRecordingWithoutAVideo() throws Exception {
        capture.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(scan.isVideoRecording());

        // Calling the engine's observer directly stops the experience in the middle of a
        // recording.
        MirageSimulation.Observer engine = field(scan, MirageActivity.class, "simulationObserver");
        engine.onExperienceStopped();
        assertTrue(waitUntil(() -> !scan.isVideoRecording()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(dp(80), progress.getLayoutParams().width);
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertFalse(broadcastSent());
        assertFalse(new File(video).exists() || new File(video + ".mp4").exists());
    }

    @Test
    public void recordsAtTheDisplaySizeTimesTheSizeFactorUpToOne() throws Exception {
        Point display = MediaRecorder.getDisplayDimensions(scan);

        // A size factor of 2 is capped at 1, so width and height equal the display's.
        scan.startVideoRecording(null, "large", 2f);
        MediaRecorder recorder = recorder();
        assertEquals(display.x, (int) field(recorder, MediaRecorder.class, "width"));
        assertEquals(display.y, (int) field(recorder, MediaRecorder.class, "height"));

        // The recorder is dropped once all its encoders stopped, and the next start builds a new one.
        scan.stopVideoRecording();
        // recorder() is called inside the lambda here, which is why it rethrows as an unchecked
        // error.
        assertTrue(waitUntil(() -> recorder() == null));
        scan.startVideoRecording(null, "small", 0.5f);
        recorder = recorder();
        // Each side is scaled and truncated: a 1080 by 1920 display gives 540 by 960.
        assertEquals((int) (display.x * 0.5f), (int) field(recorder, MediaRecorder.class, "width"));
        assertEquals((int) (display.y * 0.5f), (int) field(recorder, MediaRecorder.class, "height"));
        scan.stopVideoRecording();
    }
}
