package com.priralin.sdk.recording.encoders;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.priralin.sdk.recording.MediaMuxerWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC encoder of 16-bit PCM at 44100 Hz stereo, taken from the microphone or handed in by the
 * players through encode.
 */
public class MediaAudioEncoder extends MediaEncoder {

    private static final String TAG = "MediaAudioEncoder";

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 2;
    private static final int BIT_RATE = 128000;
    // Two bytes per sample and channel.
    private static final int BYTES_PER_FRAME = 2 * CHANNEL_COUNT;
    // PCM bytes read from the microphone at once.
    private static final int MIC_READ_SIZE = 4096;

    /**
     * The audio sources.
     */
    public enum MediaSource {
        // The microphone.
        MIC,
        // The PCM handed in through encode.
        STREAM
    }

    private final MediaSource mediaSource;

    // Wall-clock time in ms of the first audio, 0 while none came.
    private long startTime = 0;

    // Presentation time of the first audio, in µs on the System.nanoTime clock.
    private long startPresentationTimeUs = 0;

    // The audio frames queued so far.
    private long framesQueued = 0;

    // Guards the codec input, which the players and the end of stream share.
    private final Object inputSync = new Object();

    private Thread micThread = null;

    /**
     * The main constructor.
     *
     * @param muxer       The muxer.
     * @param listener    The encoder listener.
     * @param mediaSource The audio source.
     */
    public MediaAudioEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final MediaSource mediaSource) {
        super(muxer, listener);
        this.mediaSource = mediaSource;
    }

    /**
     * Gets the time at which the first audio came.
     *
     * @return The wall-clock time in ms, 0 while no audio came.
     */
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void prepare() throws IOException {
        Log.d(TAG, "prepare: " + mediaSource);
        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        notifyPrepared();
    }

    @Override
    public void startRecording() {
        super.startRecording();
        // Only the microphone source gets a reading thread; STREAM waits for encode calls. If the
        // base could not start, capturing stays false and no thread starts. A repeated start never
        // makes a second thread.
        if (mediaSource == MediaSource.MIC && capturing && micThread == null) {
            micThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordMic();
                }
            }, "MediaAudioEncoderMic");
            micThread.start();
        }
    }

    /**
     * Encodes PCM, 16-bit at 44100 Hz stereo; ignored unless capturing.
     *
     * @param buffer The PCM data.
     */
    public void encode(final byte[] buffer) {
        // A null buffer counts as length 0 and is ignored.
        encode(buffer, buffer != null ? buffer.length : 0);
    }

    /**
     * Queues the first length bytes of the PCM into the codec, in as many input buffers as they
     * need.
     */
    private void encode(final byte[] buffer, final int length) {
        // The lock keeps the PCM writers and signalEndOfInputStream from interleaving input
        // buffers.
        synchronized (inputSync) {
            if (!capturing || requestStop || mediaCodec == null || length <= 0) {
                return;
            }
            // The first audio fixes both clocks. After that, presentation times follow the count
            // of queued frames, not the wall clock, so pauses in the input leave no gaps in time.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
                startPresentationTimeUs = System.nanoTime() / 1000;
            }
            int offset = 0;
            // Checking requestStop lets a stop end this retry loop. Without a stop, the loop waits
            // 10 ms per try until a buffer frees.
            while (offset < length && !requestStop) {
                final int inputBufferIndex;
                try {
                    inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "dequeueInputBuffer failed", e);
                    return;
                }
                if (inputBufferIndex < 0) {
                    continue;
                }
                final ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                // Whole frames only, so a frame never spans two buffers.
                int size = Math.min(length - offset, inputBuffer.remaining());
                // For example, 4099 bytes left over a 8192-byte buffer give 4096. The 3 trailing
                // bytes are not a whole frame.
                size -= size % BYTES_PER_FRAME;
                // When less than one frame is left, an empty buffer is queued so the dequeued
                // index goes back to the codec, and the rest is dropped.
                if (size <= 0) {
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, getPresentationTimeUs(), 0);
                    return;
                }
                inputBuffer.put(buffer, offset, size);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, size, getPresentationTimeUs(), 0);
                framesQueued += size / BYTES_PER_FRAME;
                offset += size;
            }
        }
    }

    /**
     * The presentation time of the next frame, counted in samples from the first audio.
     */
    private long getPresentationTimeUs() {
        // For example, 44100 frames queued gives the start plus 1000000 µs. Multiplying before
        // dividing keeps precision, and the long keeps the product from overflowing.
        return startPresentationTimeUs + framesQueued * 1000000L / SAMPLE_RATE;
    }

    @Override
    protected void signalEndOfInputStream() {
        // The microphone thread is joined first so no PCM is queued after the end of stream. Its
        // loop ends because requestStop is already true here.
        if (micThread != null) {
            try {
                micThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "mic thread join interrupted", e);
            }
            micThread = null;
        }
        synchronized (inputSync) {
            // At most 10 tries of 10 ms. If no buffer frees, no end of stream is queued, and the
            // drain gives up after its silent limit.
            for (int i = 0; i < 10; i++) {
                try {
                    final int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inputBufferIndex >= 0) {
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, getPresentationTimeUs(),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        return;
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "signalEndOfInputStream failed", e);
                    return;
                }
            }
        }
    }

    /**
     * Reads the microphone until the stop request and encodes what it hears.
     */
    private void recordMic() {
        final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, MIC_READ_SIZE * 4));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord not initialized");
                return;
            }
            audioRecord.startRecording();
            final byte[] buffer = new byte[MIC_READ_SIZE];
            while (capturing && !requestStop) {
                final int read = audioRecord.read(buffer, 0, buffer.length);
                // A read of 0 just loops again; a negative read is an error and ends the capture.
                if (read > 0) {
                    encode(buffer, read);
                } else if (read < 0) {
                    Log.e(TAG, "AudioRecord read failed: " + read);
                    break;
                }
            }
            audioRecord.stop();
        } catch (Exception e) {
            Log.e(TAG, "microphone capture failed", e);
        } finally {
            // The recorder is released even when it failed to initialise or start.
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }
}
