/*
 * Stand-in for MirageView, the GL surface view of the native AR engine, which is not here and is not
 * rebuilt. Under Robolectric a GLSurfaceView never gets a surface, so its GL thread would never call
 * the renderer: this view starts no GL thread, calls the renderer's surface callbacks itself once it
 * is laid out (at its own size), and runs queued events itself, on the UI thread in their order.
 */
package com.priralin.sdk.base;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class MirageView extends GLSurfaceView {

    private final Handler eventHandler = new Handler(Looper.getMainLooper());

    private Renderer renderer = null;
    private boolean surfaceCreated = false;

    public MirageView(Context context) {
        super(context);
    }

    /**
     * Sets up an OpenGL ES 2.0 surface: translucent (with alpha) or opaque, with the given depth
     * and stencil sizes.
     */
    public void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, translucent ? 8 : 0, depth, stencil);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        // GLSurfaceView throws when this is called twice. Here a later renderer replaces the
        // earlier one.
        this.renderer = renderer;
    }

    @Override
    public void queueEvent(Runnable r) {
        eventHandler.post(r);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w <= 0 || h <= 0) { return; }

        final int width = w;
        final int height = h;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer == null) { return; }

                if (!surfaceCreated) {
                    surfaceCreated = true;
                    renderer.onSurfaceCreated(null, null);
                }
                renderer.onSurfaceChanged(null, width, height);
            }
        });
    }
}
