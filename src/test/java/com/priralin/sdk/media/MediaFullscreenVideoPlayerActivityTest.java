/*
 * Checks the full-screen player screen against an embedded video player. The embedded player is
 * given a decoder at some position, asks its host activity to open the full-screen screen with
 * that time, and the time at which the user leaves comes back in the result and is applied to the
 * same decoder. Shadows supply one 8 s clip to the decoder, the metadata retriever and
 * MediaPlayer, and a paused executor keeps the SDK's init from running. A second case shows the
 * screen finishing when its intent carries no video.
 */
package com.priralin.sdk.media;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.priralin.sdk.R;
import com.priralin.sdk.base.MirageActivity;
import com.priralin.sdk.media.videoplayer.BetterVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaFullscreenVideoPlayerActivityTest {

    @Before
    public void holdSdkInit() {
        // The SDK's background init is not needed here and stays queued.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
    }

    @After
    public void cleanUp() {
        // Runs after each test so players created in one test do not carry over into the next.
        MirageAndroidVideoPlayer.cleanAllPlayers();
    }

    @Test
    public void playsFromTheEmbeddedPositionAndBackHandsThePositionToThatPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = new File(app.getCacheDir(), "clip.mp4").getPath();
        // An 8 s video, as the embedded decoder and the full-screen MediaPlayer see it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // Gives the full-screen MediaPlayer the same 8000 ms duration, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo(8000, 0));

        // The host must be running before playFullscreen, since the full-screen request is read
        // from its shadow.
        MirageActivity host = Robolectric.buildActivity(MirageActivity.class).setup().get();
        MirageAndroidVideoPlayer embedded = new MirageAndroidVideoPlayer(7, "video", "experience", "experience-id", path);
        // The callbacks do nothing: only the decoder's position matters here.
        MirageVideoPlayer decoder = new MirageVideoPlayer(new MirageVideoPlayer.FrameCallback() {
            public void onPrepared() { }
            public void onError(Exception ex) { }
            public void onFinished() { }
        });
        decoder.setVideoPath(path);
        decoder.prepare();
        // 0.3125 of the 8000 ms duration is 2500 ms, the time the request must carry.
        decoder.seek(0.3125f);
        embedded.setMediaPlayer(decoder);

        embedded.playFullscreen();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MirageAndroidVideoPlayer.REQUEST_VIDEO_FULLSCREEN, request.requestCode);
        assertEquals(2500, request.intent.getIntExtra(MediaFullscreenVideoPlayerActivity.VIDEO_TIME_IN_MS, -1));

        // Built from the captured intent, so the screen gets the time and player id exactly as the
        // embedded player sent them.
        Activity fullscreen = Robolectric.buildActivity(MediaFullscreenVideoPlayerActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, fullscreen.findViewById(R.id.videoLoading).getVisibility());
        // Playing hides the bar; a tap on the video brings back close and play/pause.
        BetterVideoPlayer player = fullscreen.findViewById(R.id.bvp);
        // Child 0 takes the tap that shows the bar; child 1 is the bar itself.
        ViewGroup controls = (ViewGroup) player.getChildAt(1);
        assertEquals(View.GONE, controls.getVisibility());
        assertTrue(player.getChildAt(0).performClick());
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(2, controls.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Play/pause pauses: the position, a second on from 2.5 s, holds while time passes.
        controls.getChildAt(1).performClick();
        int pausedAt = player.getCurrentPosition();
        // From 2500 ms, one idled second gives 3500 ms; the window allows up to 100 ms more.
        assertTrue(pausedAt >= 3500 && pausedAt < 3600);
        // Two more seconds pass while paused, so a result time equal to pausedAt proves the
        // position held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        fullscreen.onBackPressed();
        assertTrue(fullscreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fullscreen).getResultCode());
        Intent result = shadowOf(fullscreen).getResultIntent();
        assertEquals(pausedAt, result.getIntExtra(MediaFullscreenVideoPlayerActivity.RESULT_TIME_IN_MS, -1));
        // 7 is the id passed to the embedded player's constructor.
        assertEquals(7, result.getIntExtra(MediaFullscreenVideoPlayerActivity.RESULT_VIDEO_PLAYER_INTERNAL_ID, -1));

        // Delivering the result to the host moves the decoder to the paused time.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(pausedAt, decoder.getCurrentPosition());
        decoder.release();
    }

    @Test
    public void closesAtOnceWithoutAUrl() {
        // Only create() runs; the intent has a player id but no video, so the screen finishes and
        // never inflates the player view.
        Activity fullscreen = Robolectric.buildActivity(MediaFullscreenVideoPlayerActivity.class,
                new Intent().putExtra(MediaFullscreenVideoPlayerActivity.VIDEO_PLAYER_INTERNAL_ID, 7)).create().get();
        assertTrue(fullscreen.isFinishing());
        assertNull(fullscreen.findViewById(R.id.bvp));
    }
}
