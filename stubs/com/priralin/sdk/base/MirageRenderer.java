/*
 * Stand-in for MirageRenderer, the GL renderer of the native AR engine, which is not here and is not
 * rebuilt. It draws nothing (no camera and no experience run while the engine's licence check
 * refuses). At the surface size it configures the engine through its Delegate, as a real renderer
 * does; a requested screenshot is a bitmap of the surface size, handed to the Delegate on the UI
 * thread; it keeps the video encoder it is given.
 */
package com.priralin.sdk.base;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.priralin.sdk.recording.encoders.MediaVideoEncoder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MirageRenderer implements GLSurfaceView.Renderer {

    /**
     * What the renderer needs from its host (MirageActivity).
     */
    public interface Delegate {
        MirageSimulation getSimulation();

        int getCurrentOrientation();

        void configureMirage(int screenWidth, int screenHeight);

        void onScreenshotReady(Bitmap image);
    }

    private final Delegate delegate;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private boolean active = false;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private MediaVideoEncoder videoEncoder = null;

    public MirageRenderer(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.debug("GL surface created");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;

        delegate.configureMirage(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing to draw: the engine renders the camera and the experiences.
    }

    public void onSurfaceDestroyed() {
        active = false;
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    public void setVideoEncoder(MediaVideoEncoder videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    /**
     * Takes what the surface shows, which without camera and experience is a black frame of the
     * surface size. Nothing is taken while inactive or before the surface has a size.
     */
    public void requestScreenshot() {
        if (!active || surfaceWidth <= 0 || surfaceHeight <= 0) { return; }

        final Bitmap screenshot = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        screenshot.eraseColor(Color.BLACK);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onScreenshotReady(screenshot);
            }
        });
    }
}
