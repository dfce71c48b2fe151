package com.priralin.sdk.recording.encoders;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.priralin.sdk.recording.MediaMuxerWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the encoders: drains its codec on its own thread into the muxer, from startRecording
 * until the end of stream that stopRecording asks for.
 */
public abstract class MediaEncoder implements Runnable {

    private static final String TAG = "MediaEncoder";

    // Each dequeue waits at most 10 ms.
    protected static final int TIMEOUT_USEC = 10000;

    // After the end of stream was signalled, the drain gives up when the codec stays silent for
    // this many dequeue timeouts (about one second).
    private static final int MAX_EOS_WAIT_COUNT = 100;

    /**
     * The encoder listener.
     */
    public interface MediaEncoderListener {

        /**
         * The encoder was prepared.
         *
         * @param encoder The encoder.
         */
        void onPrepared(MediaEncoder encoder);

        /**
         * The encoder has stopped, reported once.
         *
         * @param encoder The encoder.
         */
        void onStopped(MediaEncoder encoder);
    }

    // Guards the start and stop requests.
    private final Object sync = new Object();

    // True while the encoder takes input, from startRecording until it has stopped.
    public volatile boolean capturing = false;

    // True once stopRecording was called.
    public volatile boolean requestStop = false;

    // The codec; subclasses create, configure and start it in prepare.
    protected MediaCodec mediaCodec;

    // The muxer track index.
    private int trackIndex = -1;

    // The muxer that this encoder writes into.
    private final MediaMuxerWrapper muxer;
    private final MediaEncoderListener listener;

    private boolean muxerStarted = false;
    private MediaCodec.BufferInfo bufferInfo;

    /**
     * The main constructor, it registers the encoder in the muxer.
     *
     * @param muxer    The muxer.
     * @param listener The encoder listener.
     */
    public MediaEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener) {
        // The muxer is required; every encoder writes into one.
        if (muxer == null) {
            throw new NullPointerException("MediaMuxerWrapper is null");
        }
        this.muxer = muxer;
        this.listener = listener;
        muxer.addEncoder(this);
        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Creates, configures and starts the codec, then reports onPrepared.
     *
     * @throws IOException If the codec cannot be created.
     */
    public abstract void prepare() throws IOException;

    /**
     * Reports onPrepared, at the end of prepare.
     */
    protected void notifyPrepared() {
        if (listener != null) {
            try {
                listener.onPrepared(this);
            } catch (final Exception e) {
                Log.e(TAG, "failed onPrepared", e);
            }
        }
    }

    /**
     * Tells the codec that no more input comes.
     */
    protected abstract void signalEndOfInputStream();

    /**
     * Starts taking input and draining the codec.
     */
    public void startRecording() {
        synchronized (sync) {
            // Without a codec (prepare not run or failed, or already released) nothing starts.
            // capturing stops a second drain thread.
            if (capturing || mediaCodec == null) {
                return;
            }
            capturing = true;
            requestStop = false;
            // One drain thread per start, named after the subclass.
            new Thread(this, getClass().getSimpleName()).start();
        }
    }

    /**
     * Asks the encoder to stop; the drain thread ends the stream, releases the codec and reports
     * onStopped.
     */
    public void stopRecording() {
        synchronized (sync) {
            // The stop is requested only once and only while capturing. The drain thread acts on
            // it.
            if (!capturing || requestStop) {
                return;
            }
            requestStop = true;
        }
    }

    @Override
    public void run() {
        // drain(false) returns after one empty 10 ms wait, so a stop request is noticed within
        // about that time.
        while (!requestStop) {
            drain(false);
        }
        // The order matters: end the input, drain the remaining output until end of stream, then
        // release. Releasing earlier would lose the last samples.
        signalEndOfInputStream();
        drain(true);
        release();
    }

    /**
     * Moves the encoded output to the muxer.
     *
     * @param untilEndOfStream True to drain until the end of stream, false to drain what is ready.
     */
    private void drain(boolean untilEndOfStream) {
        if (mediaCodec == null) {
            return;
        }
        // Counts consecutive empty waits while draining to the end; any output resets it.
        int silentCount = 0;
        while (true) {
            int encoderStatus;
            try {
                encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            } catch (IllegalStateException e) {
                // A failed codec ends the recording of this encoder.
                Log.e(TAG, "dequeueOutputBuffer failed", e);
                // Setting requestStop makes run leave its loop and release the encoder.
                requestStop = true;
                return;
            }
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEndOfStream || ++silentCount >= MAX_EOS_WAIT_COUNT) {
                    return;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                silentCount = 0;
                // The track is added only once; a second format change is logged and ignored.
                if (muxerStarted) {
                    Log.e(TAG, "format changed twice");
                    continue;
                }
                final MediaFormat format = mediaCodec.getOutputFormat();
                trackIndex = muxer.addTrack(format);
                muxerStarted = true;
                if (!muxer.start()) {
                    // Waits for the other encoder of the muxer to add its track.
                    synchronized (muxer) {
                        // Waits in 100 ms steps until the muxer has started or a stop is
                        // requested. Meanwhile this thread dequeues no output.
                        while (!muxer.isStarted() && !requestStop) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            } else if (encoderStatus >= 0) {
                silentCount = 0;
                final ByteBuffer encodedData = mediaCodec.getOutputBuffer(encoderStatus);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data went to the muxer with the output format.
                    bufferInfo.size = 0;
                }
                // Output that comes before the track is added is dropped, but its buffer is still
                // released.
                if (bufferInfo.size != 0 && encodedData != null && muxerStarted) {
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                }
                mediaCodec.releaseOutputBuffer(encoderStatus, false);
                // The end of stream ends the drain, even when it was called with false.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Releases the codec, tells the muxer that this encoder finished and reports onStopped.
     */
    protected void release() {
        // capturing turns false before the codec goes, so later input calls return at once.
        capturing = false;
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception e) {
                Log.e(TAG, "failed releasing MediaCodec", e);
            }
            mediaCodec = null;
        }
        try {
            // Each encoder of the muxer calls stop once it finishes.
            muxer.stop();
        } catch (Exception e) {
            Log.e(TAG, "failed stopping muxer", e);
        }
        if (listener != null) {
            try {
                listener.onStopped(this);
            } catch (Exception e) {
                Log.e(TAG, "failed onStopped", e);
            }
        }
    }
}
