/*
 * Drives one MediaPlayer at a time into a TextureView, under a bottom bar with close and
 * play/pause buttons. setSource stores the URI and posts prepare to the main looper; prepare
 * builds a fresh player with this view as all its listeners and calls prepareAsync, and onPrepared
 * sets isPrepared, seeks to the initial position and starts when autoPlay is set. The surface
 * arrives separately through the TextureView listener, so it is attached in prepare or in
 * onSurfaceTextureAvailable, whichever runs second. start, pause and stop do nothing until
 * isPrepared is set, and player events reach the optional BetterVideoCallback.
 */
package com.priralin.sdk.media.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A video view that plays a source through MediaPlayer on a TextureView, with a small bar of
 * controls (close and play/pause) that a tap on the video shows or hides.
 */
public class BetterVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "BetterVideoPlayer";

    private TextureView textureView;
    /**
     * Wraps the TextureView's SurfaceTexture; null before it is available and after it is
     * destroyed or released.
     */
    private Surface surface;
    private LinearLayout controlsFrame;
    private ImageButton playPauseButton;

    /**
     * Null before the first prepare, after a failed prepare and after release.
     */
    private MediaPlayer player;
    private Uri source;
    private BetterVideoCallback callback;

    private boolean autoPlay = false;
    private boolean hideControlsOnPlay = false;
    /**
     * Starts true because controlsFrame is added visible; setControlsShowing keeps the two in
     * step.
     */
    private boolean controlsShowing = true;
    /**
     * Set only by onPrepared and cleared by stop and releasePlayer; the playback methods check it
     * so MediaPlayer is never asked to play, pause or report a position before preparation.
     */
    private boolean isPrepared = false;

    // Position in ms where playback begins, 0 for the start.
    private int initialPosition = 0;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The black background shows around the video when adjustAspectRatio shrinks one axis of
        // the texture.
        setBackgroundColor(Color.BLACK);

        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        textureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsShowing(!controlsShowing);
            }
        });
        addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        controlsFrame = new LinearLayout(context);
        controlsFrame.setOrientation(LinearLayout.HORIZONTAL);
        // Half-transparent black, so the video stays visible behind the buttons.
        controlsFrame.setBackgroundColor(0x80000000);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onBackPressed();
                }
            }
        });
        controlsFrame.addView(backButton);

        playPauseButton = new ImageButton(context);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other case falls to start, which returns early while unprepared, so a tap
                // before preparation does nothing.
                if (player != null && isPrepared && player.isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        });
        controlsFrame.addView(playPauseButton);

        // Added after the texture, so the bar is drawn above the video at the bottom edge.
        addView(controlsFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * This player has no gestures to disable: the tap on the video always shows or hides the
     * controls, as with them hidden on play it is the only way back to close and play/pause.
     */
    public void disableGestures() {
    }

    public void setHideControlsOnPlay(boolean hideControlsOnPlay) {
        this.hideControlsOnPlay = hideControlsOnPlay;
    }

    /**
     * @param initialPosition Position in ms where playback begins.
     */
    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the source and prepares it on the next pass of the main loop, once the caller has set
     * the callback and the options.
     *
     * @param source The video URI, remote or a file.
     */
    public void setSource(Uri source) {
        this.source = source;
        // Each call posts its own prepare, and each run reads the field, so two quick calls
        // prepare the latest source twice, the second replacing the first player.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                prepare();
            }
        });
    }

    private void prepare() {
        // After release clears the source, a still-posted prepare stops here.
        if (source == null) {
            return;
        }
        // Drops any previous player so only one is ever live.
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnVideoSizeChangedListener(this);
            // With no texture yet, onSurfaceTextureAvailable attaches the surface once it exists.
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setDataSource(getContext(), source);
            if (callback != null) {
                // onPreparing comes before prepareAsync; onPrepared follows later from the
                // listener.
                callback.onPreparing(this);
            }
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "failed preparing " + source, e);
            // A player that failed midway is discarded, leaving player null and isPrepared false.
            releasePlayer();
            if (callback != null) {
                callback.onError(this, e);
            }
        }
    }

    /**
     * @return The playback position in ms; before the source is prepared, the initial position.
     */
    public int getCurrentPosition() {
        if (player == null || !isPrepared) {
            // For example, after setInitialPosition(5000) and before onPrepared, this returns
            // 5000.
            return initialPosition;
        }
        return player.getCurrentPosition();
    }

    public void start() {
        // The isPlaying check keeps a second call from repeating onStarted.
        if (player == null || !isPrepared || player.isPlaying()) {
            return;
        }
        player.start();
        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        if (hideControlsOnPlay) {
            setControlsShowing(false);
        }
        if (callback != null) {
            callback.onStarted(this);
        }
    }

    public void pause() {
        if (player == null || !isPrepared || !player.isPlaying()) {
            return;
        }
        player.pause();
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        if (callback != null) {
            callback.onPaused(this);
        }
    }

    /**
     * Stops playback; the source would need preparing again to play.
     */
    public void stop() {
        if (player == null || !isPrepared) {
            return;
        }
        player.stop();
        // The player object stays, but with isPrepared cleared start is a no-op until setSource
        // prepares again.
        isPrepared = false;
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
    }

    public void release() {
        releasePlayer();
        // Clearing the source stops a prepare already posted by setSource.
        source = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void releasePlayer() {
        isPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setControlsShowing(boolean showing) {
        // Returning on an unchanged state keeps onToggleControls from firing twice.
        if (controlsShowing == showing) {
            return;
        }
        controlsShowing = showing;
        controlsFrame.setVisibility(showing ? View.VISIBLE : View.GONE);
        if (callback != null) {
            callback.onToggleControls(this, showing);
        }
    }

    /**
     * Scales the texture so the video keeps its aspect ratio inside the view.
     */
    private void adjustAspectRatio(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        // Sizes are 0 before layout or before the video size is known; returning also avoids
        // dividing by zero.
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
            return;
        }
        final float viewRatio = (float) viewWidth / viewHeight;
        final float videoRatio = (float) videoWidth / videoHeight;
        float scaleX = 1f;
        float scaleY = 1f;
        // The TextureView stretches the video to fill the view, so one axis is shrunk: a 1000x1000
        // view (ratio 1) with 1920x1080 video (ratio about 1.78) gets scaleY about 0.56, showing
        // the video about 562 px tall.
        if (videoRatio > viewRatio) {
            scaleY = viewRatio / videoRatio;
        } else {
            scaleX = videoRatio / viewRatio;
        }
        Matrix matrix = new Matrix();
        // Scaling about the view centre keeps the shrunk video centred, with equal bars on both
        // sides.
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        isPrepared = true;
        if (callback != null) {
            callback.onPrepared(this);
        }
        // The seek waits until preparation, and a position of 0 skips it since playback already
        // begins there.
        if (initialPosition > 0) {
            mediaPlayer.seekTo(initialPosition);
        }
        if (autoPlay) {
            // Through start, autoPlay also hides the controls when hideControlsOnPlay is set.
            start();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (callback != null) {
            callback.onBuffering(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // MediaPlayer is no longer playing at completion, so the button returns to play and a tap
        // restarts through start.
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        if (callback != null) {
            callback.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "playback error: " + what + " " + extra);
        if (callback != null) {
            callback.onError(this, new Exception("Playback error: " + what + " (" + extra + ")"));
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Uses the view's current size; if the view is not laid out yet, adjustAspectRatio returns
        // and the surface callbacks retry later.
        adjustAspectRatio(textureView.getWidth(), textureView.getHeight(), width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (player != null) {
            player.setSurface(surface);
            // Video dimensions are only read from a prepared player.
            if (isPrepared) {
                adjustAspectRatio(width, height, player.getVideoWidth(), player.getVideoHeight());
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (player != null && isPrepared) {
            adjustAspectRatio(width, height, player.getVideoWidth(), player.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (player != null) {
            // The player is detached first so it does not render into a surface being released.
            player.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
