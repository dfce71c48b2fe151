package com.priralin.sdk.recording.encoders;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.priralin.sdk.recording.MediaMuxerWrapper;

import java.io.IOException;

/**
 * H.264 encoder fed through its input surface, which the renderer draws into.
 */
public class MediaVideoEncoder extends MediaEncoder {

    private static final String TAG = "MediaVideoEncoder";

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final float BPP = 0.25f;
    private static final int I_FRAME_INTERVAL = 1;

    // The encoded size, rounded down to even values as H.264 requires.
    private final int width;
    private final int height;

    // The codec input surface.
    private Surface surface;

    /**
     * The main constructor.
     *
     * @param muxer    The muxer.
     * @param listener The encoder listener.
     * @param width    The video width.
     * @param height   The video height.
     */
    public MediaVideoEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final int width, final int height) {
        super(muxer, listener);
        // Clearing the low bit rounds down to even: for example, 1921x1081 becomes 1920x1080.
        this.width = width & ~1;
        this.height = height & ~1;
    }

    @Override
    public void prepare() throws IOException {
        Log.d(TAG, "prepare: " + width + "x" + height);
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Frames come through the input surface, not through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bit rate = 0.25 × 25 × width × height; for example, 1280x720 gives 5760000 bits per
        // second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP * FRAME_RATE * width * height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The surface must be created between configure and start.
        surface = mediaCodec.createInputSurface();
        mediaCodec.start();
        notifyPrepared();
    }

    /**
     * Gets the surface that the renderer draws the frames into, while capturing is true and
     * requestStop is false.
     *
     * @return The codec input surface.
     */
    public Surface getInputSurface() {
        // Null before prepare and after release.
        return surface;
    }

    @Override
    protected void signalEndOfInputStream() {
        try {
            // With surface input, the end of stream is signalled on the codec itself, not through
            // an empty input buffer as in the audio encoder.
            mediaCodec.signalEndOfInputStream();
        } catch (Exception e) {
            Log.e(TAG, "signalEndOfInputStream failed", e);
        }
    }

    @Override
    protected void release() {
        super.release();
        // The surface is released after the codec has stopped and onStopped was reported.
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
