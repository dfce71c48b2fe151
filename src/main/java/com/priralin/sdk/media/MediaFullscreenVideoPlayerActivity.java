/*
 * Plays a video full screen from a web URL or a local path passed in the launching intent,
 * starting at a given millisecond offset. onCreate reads the extras and sets up the player, and
 * onResume and onPause start and pause it as the activity comes and goes. The activity's own back
 * press goes through endPlayer, which stops and releases the player and returns the reached
 * position with the caller's player id. The player's own back callback only finishes the activity.
 */
package com.priralin.sdk.media;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.priralin.sdk.R;
import com.priralin.sdk.media.videoplayer.BetterVideoCallback;
import com.priralin.sdk.media.videoplayer.BetterVideoPlayer;

import java.io.File;

public class MediaFullscreenVideoPlayerActivity extends AppCompatActivity {
    /**
     * The first three keys are read from the launching intent, and the two RESULT_ keys are
     * written to the returned intent.
     */
    public static String VIDEO_URL = "com.priralin.sdk.media.VIDEO_URL";
    public static String VIDEO_TIME_IN_MS = "com.priralin.sdk.media.VIDEO_TIME_IN_MS";
    public static String VIDEO_PLAYER_INTERNAL_ID = "com.priralin.sdk.media.VIDEO_PLAYER_INTERNAL_ID";
    public static String RESULT_TIME_IN_MS = "com.priralin.sdk.media.RESULT_TIME_IN_MS";
    public static String RESULT_VIDEO_PLAYER_INTERNAL_ID = "com.priralin.sdk.media.RESULT_VIDEO_PLAYER_INTERNAL_ID";

    private BetterVideoPlayer videoPlayer;
    private View loadingView;
    /**
     * Echoed back unchanged so the caller can tell which inline player to restore; it is 0 when
     * the extra is missing.
     */
    private int videoPlayerInternalId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a URL there is nothing to play, so the activity closes before the layout is
        // inflated.
        if (!getIntent().hasExtra(VIDEO_URL)){
            finish();
            return;
        }

        setContentView(R.layout.video_fullscreen);

        videoPlayerInternalId = getIntent().getIntExtra(VIDEO_PLAYER_INTERNAL_ID,0);

        // Lets the sensor turn the screen between portrait and landscape.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR) ;

        loadingView = findViewById(R.id.videoLoading);
        videoPlayer = (BetterVideoPlayer) findViewById(R.id.bvp);
        videoPlayer.setAutoPlay(true);
        videoPlayer.disableGestures();
        videoPlayer.setHideControlsOnPlay(true);
        // The start offset is in milliseconds and is 0 when the caller sent none.
        videoPlayer.setInitialPosition(getIntent().getIntExtra(VIDEO_TIME_IN_MS,0));
        String url = getIntent().getStringExtra(VIDEO_URL);
        // Strings starting with "http" (including "https") are parsed as network URIs. Anything
        // else is treated as a file path, so "/sdcard/a.mp4" becomes a file URI.
        if (url.startsWith("http")){
            videoPlayer.setSource(Uri.parse(url));
        } else {
            videoPlayer.setSource(Uri.fromFile(new File(url)));
        }
        videoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onStarted(BetterVideoPlayer player) {

            }

            @Override
            public void onPaused(BetterVideoPlayer player) {

            }

            @Override
            public void onPreparing(BetterVideoPlayer player) {

            }

            @Override
            public void onPrepared(BetterVideoPlayer player) {
                // The loading view stays visible until the player reports that it is prepared.
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onBuffering(int percent) {

            }

            @Override
            public void onError(BetterVideoPlayer player, Exception e) {

            }

            @Override
            public void onCompletion(BetterVideoPlayer player) {

            }

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {

            }

            @Override
            public void onBackPressed() {
                finish();
            }



        });
    }

    private void endPlayer(){
        // The position is read before stop and release, since the player is torn down right after.
        int timeInMs = videoPlayer.getCurrentPosition();
        videoPlayer.stop();
        videoPlayer.release();
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_TIME_IN_MS,timeInMs);
        returnIntent.putExtra(RESULT_VIDEO_PLAYER_INTERNAL_ID,videoPlayerInternalId);
        // The result goes to the activity that called startActivityForResult, with the time in
        // milliseconds, the unit restoreFromFullscreen takes.
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, not only at creation, so it applies again each time the activity
        // returns to the front.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        videoPlayer.start();
    }

    @Override
    protected void onPause() {
        // Pausing before super stops playback while the activity leaves the foreground, and
        // onResume starts it again.
        videoPlayer.pause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        endPlayer();
    }
}
