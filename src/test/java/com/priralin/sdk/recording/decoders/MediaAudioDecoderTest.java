/*
 * Robolectric tests of MediaAudioDecoder, with ShadowMediaExtractor supplying the tracks
 * registered for each file path. With a video-only file the decoder stays at state -2 whatever is
 * called on it. With an audio file, prepare builds an AudioTrack, release uninitialises it, and a
 * second prepare brings the decoder back to state 2.
 */
package com.priralin.sdk.recording.decoders;

import android.media.AudioTrack;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import static com.priralin.sdk.base.VideoRecordingTest.field;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MediaAudioDecoderTest {

    @Test
    public void findsNoAudioTrackInAVideoOnlyFileAndStaysAtMinusTwo() throws Exception {
        // The shadow maps this path to a single AVC video track, so the decoder finds no audio
        // track to choose.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/silent.mp4"),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[4096]);
        MediaAudioDecoder decoder = new MediaAudioDecoder(new Object(), "/media/silent.mp4", null);

        decoder.prepare();
        assertEquals(-2, decoder.getState());
        // State 2 is forced from outside, yet the next assertion shows that startPlaying and
        // seekTo still leave the state at -2.
        decoder.setState(2);
        decoder.startPlaying();
        decoder.seekTo(1000000);
        assertEquals(-2, decoder.getState());
        // It never holds the video player back: playing, stopped and ended alike.
        assertTrue(decoder.isPlaying() && decoder.isStopped() && decoder.isEnded());
        assertFalse(decoder.isRequestingStateChange());
    }

    @Test
    public void releaseFreesTheAudioTrackAndAnotherPrepareBuildsANewOne() throws Exception {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/sound.m4a"),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[4096]);
        MediaAudioDecoder decoder = new MediaAudioDecoder(new Object(), "/media/sound.m4a", null);

        decoder.prepare();
        // The private audioTrack is read by reflection and held here, so that its state can still
        // be checked after release.
        AudioTrack track = field(decoder, MediaAudioDecoder.class, "audioTrack");
        assertEquals(AudioTrack.STATE_INITIALIZED, track.getState());
        decoder.release();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        // Preparing again after release must return the decoder to state 2, the state the first
        // prepare reached with an audio track.
        decoder.prepare();
        assertEquals(2, decoder.getState());
        decoder.startPlaying();
        decoder.release();
    }
}
