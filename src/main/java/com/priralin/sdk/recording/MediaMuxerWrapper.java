package com.priralin.sdk.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.priralin.sdk.recording.encoders.MediaAudioEncoder;
import com.priralin.sdk.recording.encoders.MediaEncoder;
import com.priralin.sdk.recording.encoders.MediaVideoEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the output of one video encoder and/or one audio encoder into an MP4 file.
 */
public class MediaMuxerWrapper {

    private static final String TAG = "MediaMuxerWrapper";

    // The output file path.
    private final String outputPath;

    // The Android muxer.
    private final MediaMuxer mediaMuxer;

    // The encoders that write into this muxer.
    private MediaVideoEncoder videoEncoder = null;
    private MediaAudioEncoder audioEncoder = null;

    // The number of encoders registered, the number that added their track and the number that
    // finished.
    private int encoderCount = 0;
    private int startedCount = 0;
    private int stoppedCount = 0;

    // True once every track was added and the muxer was started.
    private boolean isStarted = false;

    /**
     * The main constructor.
     *
     * @param outputPath The output file path.
     * @throws IOException If the output file cannot be created.
     */
    public MediaMuxerWrapper(String outputPath) throws IOException {
        this.outputPath = outputPath;
        // MediaMuxer creates the output file here, which is where the IOException comes from.
        mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Gets the output file path.
     *
     * @return The output file path.
     */
    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Gets the audio encoder.
     *
     * @return The audio encoder, null if none writes into this muxer.
     */
    public MediaAudioEncoder getAudioEncoder() {
        return audioEncoder;
    }

    /**
     * Prepares the encoders.
     *
     * @throws IOException If an encoder cannot be created.
     */
    public void prepare() throws IOException {
        if (videoEncoder != null) {
            videoEncoder.prepare();
        }
        if (audioEncoder != null) {
            audioEncoder.prepare();
        }
    }

    /**
     * Starts the encoders.
     */
    public void startRecording() {
        if (videoEncoder != null) {
            videoEncoder.startRecording();
        }
        if (audioEncoder != null) {
            audioEncoder.startRecording();
        }
    }

    /**
     * Asks the encoders to stop; the muxer itself stops when the last of them has finished.
     */
    public void stopRecording() {
        // Only a request: each encoder later calls stop, and the muxer stops once the last of them
        // has done so.
        if (videoEncoder != null) {
            videoEncoder.stopRecording();
        }
        if (audioEncoder != null) {
            audioEncoder.stopRecording();
        }
    }

    /**
     * Gets the muxer started status.
     *
     * @return True once every track was added.
     */
    public synchronized boolean isStarted() {
        return isStarted;
    }

    /**
     * Registers an encoder, called from the encoder constructor.
     *
     * @param encoder The encoder.
     */
    public void addEncoder(final MediaEncoder encoder) {
        // At most one encoder of each kind, so encoderCount is always 1 or 2 after a successful
        // call.
        if (encoder instanceof MediaVideoEncoder) {
            if (videoEncoder != null) {
                throw new IllegalArgumentException("Video encoder already added.");
            }
            videoEncoder = (MediaVideoEncoder) encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            if (audioEncoder != null) {
                throw new IllegalArgumentException("Audio encoder already added.");
            }
            audioEncoder = (MediaAudioEncoder) encoder;
        } else {
            throw new IllegalArgumentException("Unsupported encoder");
        }
        encoderCount = (videoEncoder != null ? 1 : 0) + (audioEncoder != null ? 1 : 0);
    }

    /**
     * Adds the track of an encoder.
     *
     * @param format The encoder output format.
     * @return The track index.
     */
    public synchronized int addTrack(final MediaFormat format) {
        // MediaMuxer accepts tracks only before it starts.
        if (isStarted) {
            throw new IllegalStateException("Muxer already started");
        }
        final int trackIndex = mediaMuxer.addTrack(format);
        Log.d(TAG, "addTrack: trackNum=" + encoderCount + ", trackIndex=" + trackIndex + ", format=" + format);
        return trackIndex;
    }

    /**
     * Called by an encoder once its track is added; the muxer starts when every encoder did so.
     *
     * @return True if the muxer is started.
     */
    public synchronized boolean start() {
        startedCount++;
        // With video and audio, the first call returns false and the second starts the muxer; with
        // no encoder registered it never starts.
        if (encoderCount > 0 && startedCount == encoderCount) {
            mediaMuxer.start();
            isStarted = true;
            // Wakes any thread waiting on this wrapper for the muxer to start.
            notifyAll();
            Log.d(TAG, "MediaMuxer started: " + outputPath);
        }
        return isStarted;
    }

    /**
     * Called once by each encoder when it has finished; the muxer is stopped and released after
     * the last one.
     */
    public synchronized void stop() {
        stoppedCount++;
        // With two encoders the second call stops the muxer; with none registered, the first call
        // does.
        if (stoppedCount >= encoderCount) {
            // MediaMuxer.stop fails on a muxer that never started, so it is skipped; its
            // exceptions are caught so release still runs.
            if (isStarted) {
                try {
                    mediaMuxer.stop();
                } catch (Exception e) {
                    Log.e(TAG, "failed stopping muxer", e);
                }
            }
            mediaMuxer.release();
            // Cleared so writeSampleData drops any later sample instead of reaching the released
            // muxer.
            isStarted = false;
            notifyAll();
            Log.d(TAG, "MediaMuxer stopped: " + outputPath);
        }
    }

    /**
     * Writes an encoded sample; samples that come before the muxer started are dropped.
     *
     * @param trackIndex The track index.
     * @param byteBuf    The encoded data.
     * @param bufferInfo The sample information.
     */
    public synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        // Samples an encoder produces before every track is added are lost, not buffered.
        if (isStarted) {
            mediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }
}
