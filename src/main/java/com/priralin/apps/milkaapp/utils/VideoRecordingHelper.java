/*
 * Drives a time-limited video capture through a MirageActivity and mirrors it on a circular
 * progress indicator and a screenshot button. startVideoRecording asks the activity to record and
 * starts a Handler tick. The tick advances the indicator in seconds and calls stopVideoRecording
 * at the cap. The recorder's listener callbacks set the recording flag, resize the indicator, fade
 * the button, and broadcast completion or open the share screen once a video URL is supplied. The
 * handler, runnable and elapsed time are shared by the tick, stopVideoRecording and
 * recordingFailed; a non-null runnable marks ticking as active.
 */
package com.priralin.apps.milkaapp.utils;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.priralin.apps.milkaapp.activities.ShareImageVideoScreenshotActivity;
import com.priralin.sdk.base.MirageActivity;
import com.priralin.sdk.recording.MediaRecorder;

public class VideoRecordingHelper {
    /**
     * The cap is in seconds and also sets the indicator's maximum; the step is the tick interval
     * in milliseconds.
     */
    private static int VIDEO_RECORDING_TIME = 15;
    private static int VIDEO_RECORDING_STEP_MS = 50;

    private MirageActivity mirageActivity;
    private View btnScreenshot;
    private CircularProgressIndicator recordingProgress;
    private MediaRecorder.MediaRecorderListener videoRecorderListener;
    private int videoRecordingTimeMs = 0;
    /**
     * Only the listener callbacks change this flag, so isRecording reports what the recorder has
     * signalled, not whether start was called.
     */
    private boolean recording = false;

    private Handler videoRecordinHandler;
    private Runnable videoRecordinRunnable;

    public VideoRecordingHelper(MirageActivity mirageActivity, View btnScreenshot, CircularProgressIndicator recordingProgress){
        this.mirageActivity = mirageActivity;
        this.btnScreenshot = btnScreenshot;
        this.recordingProgress = recordingProgress;
        this.recordingProgress.setCurrentProgress(0);
        // The maximum is in seconds, matching the units the tick feeds to setCurrentProgress.
        this.recordingProgress.setMaxProgress(getMaxRecordingTime());

        videoRecorderListener = new MediaRecorder.MediaRecorderListener() {
            @Override
            public void recordingStarted() {
                recording = true;
                animateProgressBarSize(true);

            }

            @Override
            public void recordingStopped(String videoUrl) {
                recording = false;
                animateProgressBarSize(false);

                // The completion broadcast is sent only when the recorder supplies a URL.
                if(videoUrl != null){
                    Intent intent = new Intent();
                    intent.setAction("com.priralin.recording.PROCESSING_COMPLETE");

                    VideoRecordingHelper.this.mirageActivity.sendBroadcast(intent);
                }
            }

            @Override
            public void recordingProcessing(String videoUrl) {
                // Opens the share screen with the video URL and a share action extra;
                // FLAG_ACTIVITY_NO_ANIMATION makes the switch instant.
                if(videoUrl != null) {
                    Intent intent = new Intent(VideoRecordingHelper.this.mirageActivity, ShareImageVideoScreenshotActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("SHARE_VIDEO_URL", videoUrl);
                    intent.putExtra("SHARE_BUTTON_ACTION", "SHARE_BUTTON_ACTION_SHARE");
                    VideoRecordingHelper.this.mirageActivity.startActivity(intent);
                }
            }

            @Override
            public void recordingFailed(String error) {
                recording = false;
                animateProgressBarSize(false);
                // A failed start ends the ticking, so no stop is sent to a recorder that never ran.
                if(videoRecordinRunnable != null){
                    videoRecordinHandler.removeCallbacks(videoRecordinRunnable);
                    videoRecordinRunnable = null;
                    videoRecordingTimeMs = 0;
                    recordingProgress.setCurrentProgress(0);
                }
            }
        };
    }

    /**
     * Grows the indicator from 80 to 90 dp when recording starts and shrinks it back when it
     * stops, over 200 ms. At the same time the screenshot button fades in or out.
     */
    private void animateProgressBarSize(final boolean startRecording){
        ValueAnimator valueAnimator;
        if(startRecording){
            UIHelper.fadeIn(btnScreenshot);
            valueAnimator = ValueAnimator.ofInt(80, 90);
        }
        else{
            UIHelper.fadeOut(btnScreenshot);
            valueAnimator = ValueAnimator.ofInt(90, 80);
        }

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = recordingProgress.getLayoutParams();
                // Each frame converts the dp value to pixels and applies it to both width and
                // height before requestLayout; at density 2, 90 dp becomes 180 px.
                layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)currentValue, mirageActivity.getResources().getDisplayMetrics());
                recordingProgress.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)currentValue, mirageActivity.getResources().getDisplayMetrics());
                recordingProgress.requestLayout();
            }
        });
        valueAnimator.setDuration(200);
        valueAnimator.start();
    }

    public boolean isRecording() {
        return recording;
    }

    public int getMaxRecordingTime(){
        return VIDEO_RECORDING_TIME;
    }

    public void startVideoRecording(String overlayInfoJSonArray, float shareRatio) {
        mirageActivity.startVideoRecording(videoRecorderListener, overlayInfoJSonArray, shareRatio);

        // Created lazily with the calling thread's looper; stopVideoRecording drops it, so each
        // start after a stop gets a fresh handler.
        if(videoRecordinHandler == null) videoRecordinHandler = new Handler();
        // If ticking is already scheduled, this call cancels it and schedules none, leaving the
        // elapsed time as it was; the following call starts ticking again.
        if(videoRecordinRunnable != null){
            videoRecordinHandler.removeCallbacks(videoRecordinRunnable);
            videoRecordinRunnable = null;
        }
        else {
            videoRecordinRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each tick adds 50 ms and shows seconds as a fraction: 7250 ms displays as
                    // 7.25, and 300 ticks reach 15000 ms.
                    videoRecordingTimeMs += VIDEO_RECORDING_STEP_MS;
                    recordingProgress.setCurrentProgress(videoRecordingTimeMs / 1000f);
                    // Ticking continues until the elapsed time reaches the cap, so with a 15 s cap
                    // recording stops at 15000 ms, with the progress at its maximum.
                    if(videoRecordingTimeMs / 1000 < VIDEO_RECORDING_TIME)
                        videoRecordinHandler.postDelayed(videoRecordinRunnable, VIDEO_RECORDING_STEP_MS);
                    else
                        stopVideoRecording();
                }
            };

            // The first tick runs immediately rather than after one step.
            videoRecordinHandler.post(videoRecordinRunnable);
        }
    }

    public void stopVideoRecording(){
        mirageActivity.stopVideoRecording();

        // Timer state is reset only when ticking was active; otherwise the call just forwards the
        // stop to the activity.
        if(videoRecordinHandler != null && videoRecordinRunnable != null){
            videoRecordinHandler.removeCallbacks(videoRecordinRunnable);
            videoRecordinRunnable = null;
            videoRecordinHandler = null;
            videoRecordingTimeMs = 0;
            // A fresh handler zeroes the indicator after 500 ms, because the shared handler was
            // just dropped; until then the final progress stays visible.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordingProgress.setCurrentProgress(0);
                }
            },500);
        }
    }
}
