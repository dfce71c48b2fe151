/*
 * Exercises the audio player's play, pause, resume and stop against tracks registered with the
 * shadow extractor, including calls that reach its playing thread while that thread is starting or
 * ending. Waits poll real time because playback runs on its own thread.
 */
package com.priralin.sdk.media;

import android.media.MediaFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

import static com.priralin.sdk.base.VideoRecordingTest.field;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MirageAudioPlayerTest {

    @After
    public void cleanUp() {
        MirageAudioPlayer.cleanAllPlayers();
    }

    /**
     * Unlike the shared helper, polls without idling the main looper, every 10 ms for at most 5 s.
     */
    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void playsPausesResumesAndStopsAFileAndNeverPlaysAMissingOne() throws Exception {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/song.m4a"),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[4 << 20]);
        MirageAudioPlayer song = new MirageAudioPlayer("/media/song.m4a", 1);
        MirageAudioPlayer missing = new MirageAudioPlayer("/media/missing.m4a", 2);

        song.play(true);
        // No track is registered for this path, so the player must never reach playing or paused;
        // this is checked after 200 ms.
        missing.play(false);
        assertTrue(waitUntil(song::isPlaying));
        song.pause();
        // Pause, resume and stop are checked right after each call, so their states are set on the
        // calling thread.
        assertTrue(song.isPaused());
        song.resume();
        assertTrue(song.isPlaying());
        song.stop();
        assertFalse(song.isPlaying() || song.isPaused());

        Thread.sleep(200);
        assertFalse(missing.isPlaying() || missing.isPaused());
    }

    @Test
    public void stopPauseAndPlayReachTheThreadThatPlays() throws Exception {
        // Both paths get the same AAC track; only the extension differs.
        for (String path : new String[] {"/media/a.m4a", "/media/a.wav"}) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                    MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[4 << 20]);
        }
        MirageAudioPlayer song = new MirageAudioPlayer("/media/a.m4a", 1);
        MirageAudioPlayer wav = new MirageAudioPlayer("/media/a.wav", 2);

        wav.play(false);
        assertTrue(waitUntil(wav::isPlaying));
        wav.stop();

        // Played again right after a stop, before the old thread has ended.
        song.play(false);
        assertTrue(waitUntil(song::isPlaying));
        // Read by reflection so the test can wait for this thread to end after the replay.
        Thread old = field(song, MirageAudioPlayer.class, "audioThread");
        song.stop();
        song.play(false);
        // Once the old thread has ended, the new playback must still be running.
        old.join(5000);
        assertTrue(waitUntil(song::isPlaying));

        // Paused while the file is still opening.
        song.stop();
        song.play(false);
        // Pausing straight after play, while the file is still opening, must leave the player
        // paused 500 ms later.
        song.pause();
        Thread.sleep(500);
        assertTrue(song.isPaused());
    }
}
