/*
 * Shows a captured screenshot or recorded video with Cancel and Share buttons, then hands the file
 * to ImageHelper for sharing. The layout follows the video extra, but the image extra is read
 * first. An image path is shown at once. A video path waits behind a progress overlay until a
 * PROCESSING_COMPLETE broadcast reaches the inner receiver, which then loads the video and loops
 * it. The shareTapped flag links the Share click to onResume, and the receiver registered in
 * onCreate is unregistered in onDestroy.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.utils.ImageHelper;

import java.io.File;

public class ShareImageVideoScreenshotActivity extends AppCompatActivity {

    private String mediaUrl=null;

    /**
     * Intent extra keys; the image and video extras each carry a file path.
     */
    public static final String SHARE_IMAGE_URL="SHARE_IMAGE_URL";
    public static final String SHARE_VIDEO_URL="SHARE_VIDEO_URL";
    public static final String SHARE_BUTTON_ACTION="SHARE_BUTTON_ACTION";
    public static final String SHARE_BUTTON_ACTION_SHARE="SHARE_BUTTON_ACTION_SHARE";

    private VideoProcessingReceiver videoProcessingReceiver=null;
    private FrameLayout progressBarHolder=null;
    private VideoView videoView=null;

    /**
     * Set when Share is tapped and cleared in onResume, so the button is enabled again once the
     * user comes back from the share flow.
     */
    private boolean shareTapped=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar()!=null) getSupportActionBar().hide();

        // Only the presence of the video extra picks the video layout; every other launch gets the
        // screenshot layout.
        if(getIntent().hasExtra(SHARE_VIDEO_URL)) {
            setContentView(R.layout.activity_share_video);
        } else {
            setContentView(R.layout.activity_share_screenshot);
        }


        // The image extra wins: the video path is read only when no image path was given. With
        // neither extra, no listeners are attached and the screen stays empty.
        mediaUrl=getIntent().getStringExtra(SHARE_IMAGE_URL);
        if(mediaUrl!=null){
            final File f=new File(mediaUrl);
            // A missing image file closes the screen at once instead of showing an empty preview.
            if(f.exists()){
                Bitmap bmp= BitmapFactory.decodeFile(f.getAbsolutePath());
                // Landscape images, wider than tall such as 1920x1080, are fitted whole with
                // CENTER_INSIDE, while portrait ones keep the layout's scale type. A file that
                // cannot be decoded gives a null bitmap and leaves the view blank.
                if(bmp!=null && bmp.getWidth()>bmp.getHeight()) {
                    ((ImageView)findViewById(R.id.shareImage)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                ((ImageView)findViewById(R.id.shareImage)).setImageBitmap(bmp);
                findViewById(R.id.shareBtnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                findViewById(R.id.shareBtnShare).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabling the button blocks a second share while the share flow opens;
                        // onResume turns it back on.
                        shareTapped =true;
                        view.setEnabled(false);
                        ImageHelper.shareImage(ShareImageVideoScreenshotActivity.this, mediaUrl);
                    }
                });
            } else {
                finish();
            }
        } else {
            mediaUrl=getIntent().getStringExtra(SHARE_VIDEO_URL);
            if(mediaUrl!=null) {

                findViewById(R.id.shareBtnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                findViewById(R.id.shareBtnShare).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareTapped =true;
                        view.setEnabled(false);
                        ImageHelper.shareVideo(ShareImageVideoScreenshotActivity.this, mediaUrl);
                    }
                });

                videoView = (VideoView) findViewById(R.id.videoView);
                progressBarHolder=(FrameLayout)findViewById(R.id.progressBarHolder);
                // The overlay stays visible until the PROCESSING_COMPLETE broadcast arrives; no
                // video path is set before then.
                progressBarHolder.setVisibility(View.VISIBLE);


                videoProcessingReceiver=new VideoProcessingReceiver();
                // Registration errors are swallowed; if no broadcast is ever received, the overlay
                // is never hidden.
                try {
                    IntentFilter filter=new IntentFilter(VideoProcessingReceiver.PROCESSING_COMPLETE);
                    registerReceiver(videoProcessingReceiver, filter);
                } catch (Exception ex){

                }
                try {
                    // Playback starts only after the receiver has set a path and the player is
                    // prepared; looping replays the clip until the screen closes.
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(true);
                            mp.start();

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables Share after the return from the share flow; without this the button would
        // stay disabled for the rest of the activity.
        if(shareTapped){
            findViewById(R.id.shareBtnShare).setEnabled(true);
            shareTapped =false;
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The receiver is null on the image branch, where none was registered; unregister
            // errors are ignored so super.onDestroy still runs.
            if (videoProcessingReceiver != null) unregisterReceiver(videoProcessingReceiver);
        } catch (Exception ex){

        }
        super.onDestroy();
    }




    /**
     * An inner, non-static receiver: it reads the activity's mediaUrl, videoView and
     * progressBarHolder, which the video branch sets before registering it.
     */
    public class VideoProcessingReceiver extends BroadcastReceiver {

        public final static String PROCESSING_COMPLETE="com.priralin.recording.PROCESSING_COMPLETE";

        public VideoProcessingReceiver() {

        }


        @Override
        public void onReceive(Context context, Intent intent) {
            if(progressBarHolder!=null) progressBarHolder.setVisibility(View.GONE);

            // The overlay is hidden even when the file is missing; in that case nothing plays.
            final File vfile=new File(mediaUrl);
            if(!vfile.exists()) return;
            videoView.setVideoPath(vfile.getAbsolutePath());

        }
    }

}
