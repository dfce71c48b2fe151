/*
 * Stand-in for MirageVideoSurfaceView, the native AR engine's video texture, which is not here and
 * is not rebuilt. A plain view, kept off screen by MirageAndroidVideoPlayer: it holds a frame buffer
 * (RGBA, 4 bytes a pixel) of its own size, which the engine would fill with the player's frames.
 */
package com.priralin.sdk.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

public class MirageVideoSurfaceView extends View {

    private ByteBuffer byteBuffer = null;

    public MirageVideoSurfaceView(AttributeSet attrs, Context context, MirageVideoPlayer videoPlayer) {
        super(context, attrs);
    }

    /**
     * The frame buffer, or null while the view has no size.
     */
    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        byteBuffer = (w > 0 && h > 0) ? ByteBuffer.allocate(w * h * 4) : null;
    }
}
