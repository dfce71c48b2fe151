/*
 * Tests the decoding video player directly. A helper builds it with callbacks that append to a
 * shared events list, and videoFile registers an 8000 ms clip with a video and an audio track,
 * with or without its size. Prepare finishes on the calling thread, while play and pause act
 * through decoder threads, so the pause state is polled. A shadow extractor that always reports no
 * samples left lets the last test drive a seek and the end of both tracks.
 */
package com.priralin.sdk.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.priralin.sdk.recording.decoders.MediaDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.priralin.sdk.base.VideoRecordingTest.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MirageVideoPlayerTest {

    /**
     * Synchronized because the callbacks can run on decoder threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private MirageVideoPlayer player(String path) {
        MirageVideoPlayer player = new MirageVideoPlayer(new MirageVideoPlayer.FrameCallback() {
            public void onPrepared() { events.add("prepared"); }
            public void onError(Exception ex) { events.add("error"); }
            public void onFinished() { events.add("finished"); }
        });
        player.setVideoPath(path);
        return player;
    }

    private static void videoFile(String path, boolean withSize) {
        // Each track carries 1 MiB of sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[1 << 20]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[1 << 20]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        if (withSize) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        }
    }

    /**
     * Returns silently on timeout; callers assert the state they need afterwards.
     */
    private static void waitFor(MirageVideoPlayer player, boolean paused) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (player.isPaused() != paused && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void preparesPlaysPausesSeeksAndStops() throws Exception {
        videoFile("/media/clip.mp4", true);
        MirageVideoPlayer player = player("/media/clip.mp4");

        player.prepare();
        // onPrepared has already run when prepare returns, with the size taken from the metadata.
        assertEquals(Arrays.asList("prepared"), events);
        assertEquals(320, player.getWidth());
        assertEquals(240, player.getHeight());
        assertTrue(player.isPaused());

        player.play();
        assertTrue(player.isPlaying());
        player.pause();
        waitFor(player, true);
        assertFalse(player.isPlaying());

        player.seek(0.5f);
        // Half of 8000 ms is 4000 ms.
        assertEquals(4000, player.getCurrentPosition());
        player.play();
        assertTrue(player.isPlaying());

        player.stop();
        assertFalse(player.isPlaying());
        assertTrue(player.isPaused());
        player.release();
        // Play after release must do nothing, and idling the looper must add no error or finished
        // event.
        player.play();
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("prepared"), events);
    }

    @Test
    public void reportsAnErrorForAVideoWithoutSizeAndForAMissingFile() {
        videoFile("/media/nosize.mp4", false);
        MirageVideoPlayer noSize = player("/media/nosize.mp4");
        // The first clip has no width or height metadata; the second path has no tracks at all.
        noSize.prepare();
        MirageVideoPlayer missing = player("/media/missing.mp4");
        missing.prepare();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("error", "error"), events);
        assertTrue(noSize.isReleased());
        assertTrue(missing.isReleased());
        // A failed prepare leaves the width at 0.
        assertEquals(0, noSize.getWidth());
    }

    /** Extractors read to their end. */
    @Implements(MediaExtractor.class)
    public static class ShadowExtractorAtEnd extends ShadowMediaExtractor {
        @Implementation
        protected long getSampleTime() { return -1; }
    }

    @Test
    @Config(shadows = ShadowExtractorAtEnd.class)
    public void aSeekWhilePlayingMovesTheSoundTooAndTheEndOfBothTracksShowsFullProgress() throws Exception {
        videoFile("/media/end.mp4", true);
        MirageVideoPlayer player = player("/media/end.mp4");
        player.prepare();
        // Both decoders playing, as their threads set it.
        for (String name : new String[] {"videoDecoder", "audioDecoder"}) {
            ((MediaDecoder) field(player, MirageVideoPlayer.class, name)).setState(3);
        }

        // A seek while playing must reach the audio decoder too: 0.5 of 8000 ms is 4000 ms, or
        // 4,000,000 µs.
        player.seek(0.5f);
        MediaDecoder audio = field(player, MirageVideoPlayer.class, "audioDecoder");
        assertEquals(4000000L, (long) field(audio, MediaDecoder.class, "pendingSeekUs"));
        // One run of the progress task, with both tracks at their end, sets the position to the
        // full 8000 ms.
        player.progressRunnable.run();
        assertEquals(8000, player.getCurrentPosition());
        player.release();
    }
}
