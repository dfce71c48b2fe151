package com.priralin.sdk.recording.decoders;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the decoders: decodes one track of a file on its own thread, from startPlaying until a
 * stop request or the end of the stream.
 *
 * States: -2 no such track, -1 no track chosen yet, 0 track chosen, 1 codec configured, 2 ready
 * or paused, above 2 playing.
 */
public abstract class MediaDecoder implements Runnable {

    private static final String TAG = "MediaDecoder";

    // Each dequeue waits at most 10 ms, so stop requests are seen quickly.
    protected static final long TIMEOUT_USEC = 10000;

    /**
     * The decoder callback.
     */
    public interface MediaDecoderCallback {

        /**
         * The decoder stopped, on a stop request or at the end of the stream.
         */
        void onDecoderStopped();

        /**
         * Decoded audio is available.
         *
         * @param bytes The PCM data.
         */
        void onAudioBufferAvailable(byte[] bytes);
    }

    // The decoder state.
    protected int state = -1;

    // The chosen track index.
    protected int trackIndex = -1;

    // The extractor on the file.
    protected MediaExtractor extractor;

    // The codec; subclasses create and configure it in prepare.
    protected MediaCodec mediaCodec;

    // The MIME type prefix of the track to decode, such as "video" or "audio".
    protected String TRACK_TYPE = "";

    // Wall-clock time in ms that matches presentation time 0, -1 until the first output of a run.
    protected long startTime = -1;

    protected MediaDecoderCallback decoderCallback;

    // The thread synchronization object, shared with the player.
    protected final Object sync;

    private Thread decoderThread = null;
    private volatile boolean stopRequested = false;
    private volatile boolean stopped = false;
    private volatile boolean ended = false;
    // Presentation time in µs of a seek asked for while playing, -1 when none.
    private volatile long pendingSeekUs = -1;

    /**
     * The main constructor.
     *
     * @param sync     The thread synchronization object.
     * @param file     The media file path or URL.
     * @param callback The decoder callback.
     * @throws IOException If the file cannot be read.
     */
    public MediaDecoder(final Object sync, final String file, final MediaDecoderCallback callback) throws IOException {
        // A null sync gives the decoder a private lock that no player shares.
        this.sync = sync != null ? sync : new Object();
        this.decoderCallback = callback;
        extractor = new MediaExtractor();
        extractor.setDataSource(file);
    }

    /**
     * Finds the first track whose MIME type starts with TRACK_TYPE.
     *
     * @return The track index, -1 if none.
     */
    protected int selectTrack() {
        final int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            final MediaFormat format = extractor.getTrackFormat(i);
            final String mime = format.getString(MediaFormat.KEY_MIME);
            // Takes the first matching track only; tracks without a MIME type are skipped.
            if (mime != null && mime.startsWith(TRACK_TYPE)) {
                Log.d(TAG, "selectTrack: " + i + " " + mime);
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the state; a decoder without such a track stays at -2.
     *
     * @param state The new state.
     */
    public void setState(int state) {
        synchronized (sync) {
            // State -2 is final: once no track was found, no later state is applied.
            if (this.state == -2) {
                return;
            }
            this.state = state;
            sync.notifyAll();
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Starts the configured codec, which makes the decoder ready (state 2).
     *
     * @throws IOException If the decoder cannot be prepared.
     */
    public void prepare() throws IOException {
        // Does nothing unless a subclass has configured the codec (state 1), so a second call is
        // harmless.
        if (state == 1) {
            mediaCodec.start();
            setState(2);
        }
    }

    /**
     * Handles one decoded output buffer, which must be released to the codec.
     *
     * @param index The output buffer index.
     * @param info  The output buffer information.
     */
    protected abstract void output(int index, MediaCodec.BufferInfo info);

    /**
     * Starts decoding on the decoder thread, from the ready or paused state.
     *
     * @throws IOException           Not thrown here, declared for the subclasses.
     * @throws IllegalStateException If the decoder is not ready.
     */
    public void startPlaying() throws IOException, IllegalStateException {
        synchronized (sync) {
            // Silent when there is no track or a run is still playing; a run that reached the end
            // may be started again.
            if (state == -2 || (state > 2 && !ended)) {
                return;
            }
            // Below state 2 the codec has not been started, so decoding cannot begin.
            if (state < 2 || mediaCodec == null) {
                throw new IllegalStateException("Decoder not ready, state: " + state);
            }
            // Flags of the previous run are reset before the new thread starts, so it does not see
            // an old stop or end.
            stopRequested = false;
            stopped = false;
            ended = false;
            // -1 makes the first output of the run anchor the clock again.
            startTime = -1;
            setState(3);
            decoderThread = new Thread(this, getClass().getSimpleName());
            decoderThread.start();
        }
    }

    /**
     * Asks the decoder thread to stop, without waiting for it.
     */
    public void requestStop() {
        synchronized (sync) {
            // Set only while a thread runs, so no stop request is left behind for a thread that is
            // not running.
            if (decoderThread != null && decoderThread.isAlive()) {
                stopRequested = true;
            }
            sync.notifyAll();
        }
    }

    /**
     * Stops the decoder thread and waits until it has stopped.
     */
    public void stop() {
        synchronized (sync) {
            requestStop();
            final Thread thread = decoderThread;
            // Called from the decoder thread itself, as from onDecoderStopped or output, waiting
            // for it would never end.
            if (thread == null || thread == Thread.currentThread()) {
                return;
            }
            // Waiting on sync lets the thread report onDecoderStopped to a player that holds it.
            while (thread.isAlive()) {
                try {
                    // A thread's exit does not notify sync, so the wait times out every 10 ms to
                    // check isAlive again.
                    sync.wait(10);
                } catch (InterruptedException e) {
                    // On interrupt the wait ends early and the thread may still be running.
                    break;
                }
            }
        }
    }

    /**
     * Stops the decoder and releases the codec; the track stays chosen (state 0), so a later
     * prepare rebuilds only the codec.
     */
    public void release() {
        stop();
        synchronized (sync) {
            if (mediaCodec != null) {
                try {
                    // MediaCodec.stop can throw in some states; it is caught so the codec is still
                    // released.
                    mediaCodec.stop();
                } catch (Exception e) {
                    Log.d(TAG, "codec stop failed: " + e.getMessage());
                }
                mediaCodec.release();
                mediaCodec = null;
            }
            // States -1 and -2 are kept; only a decoder with a chosen track drops back to 0.
            if (state > 0) {
                setState(0);
            }
        }
    }

    /**
     * Seeks to the sync sample closest to the given time; while playing the decoder thread applies
     * it.
     *
     * @param presentationTimeUs The time in microseconds.
     */
    public void seekTo(long presentationTimeUs) {
        synchronized (sync) {
            if (state == -2) {
                return;
            }
            // While a run plays, the decoder thread owns the extractor and codec, so it applies
            // the seek itself.
            if (state > 2 && !ended) {
                pendingSeekUs = presentationTimeUs;
            } else {
                extractor.seekTo(presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                // The codec only runs from state 2; before that there is nothing to flush.
                if (state >= 2) {
                    flush();
                }
            }
        }
    }

    /**
     * @return True while the decoder thread plays; a decoder without such a track never holds the
     * player back, so it counts as playing, stopped and ended alike.
     */
    public boolean isPlaying() {
        // An ended run leaves the state above 2, so ended alone turns this false.
        return state == -2 || (state > 2 && !ended);
    }

    /**
     * @return True if the last run ended on a stop request, or there is no such track.
     */
    public boolean isStopped() {
        return state == -2 || stopped;
    }

    /**
     * @return True if the last run reached the end of the stream, or there is no such track.
     */
    public boolean isEnded() {
        return state == -2 || ended;
    }

    /**
     * @return True while a stop or seek is asked for and the decoder thread has not applied it.
     */
    public boolean isRequestingStateChange() {
        return decoderThread != null && decoderThread.isAlive() && (stopRequested || pendingSeekUs >= 0);
    }

    public MediaExtractor getExtractor() {
        return extractor;
    }

    /**
     * Waits until the presentation time is due, so output follows the media clock.
     *
     * @param startTime          Wall-clock time in ms of presentation time 0, -1 at the first output.
     * @param presentationTimeUs The presentation time in microseconds.
     * @return The wall-clock time in ms of presentation time 0.
     */
    protected long adjustPresentationTime(long startTime, long presentationTimeUs) {
        // Microseconds to milliseconds: 1,500,000 µs becomes 1500 ms.
        final long presentationTimeMs = presentationTimeUs / 1000;
        // At 10,000 ms wall time with a first frame at 1500 ms, this returns 8500; a frame at 2000
        // ms then waits until 10,500.
        if (startTime == -1) {
            return System.currentTimeMillis() - presentationTimeMs;
        }
        long waitMs = startTime + presentationTimeMs - System.currentTimeMillis();
        while (waitMs > 0 && !stopRequested && pendingSeekUs < 0) {
            try {
                // Sleeps of at most 100 ms, so a stop or seek cuts the wait within 100 ms.
                Thread.sleep(Math.min(waitMs, 100));
            } catch (InterruptedException e) {
                break;
            }
            waitMs = startTime + presentationTimeMs - System.currentTimeMillis();
        }
        return startTime;
    }

    @Override
    public void run() {
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        try {
            while (!outputDone && !stopRequested) {
                // Read once, as another thread may change the field while this pass runs.
                final long seekUs = pendingSeekUs;
                if (seekUs >= 0) {
                    // Under sync, since seekTo from other threads also moves the extractor under
                    // the same lock.
                    synchronized (sync) {
                        extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        mediaCodec.flush();
                        pendingSeekUs = -1;
                    }
                    // The next output anchors the clock at the new position, and reading resumes
                    // even if the input had reached its end.
                    startTime = -1;
                    inputDone = false;
                }

                if (!inputDone) {
                    final int inputIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inputIndex >= 0) {
                        final ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                        final int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        // A negative size means the extractor has no more samples; end of stream
                        // is queued once and decoding continues until it comes out.
                        if (sampleSize < 0) {
                            mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            mediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            // Advanced only after the sample is queued, so a sample is never
                            // skipped.
                            extractor.advance();
                        }
                    }
                }

                final int outputIndex = mediaCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (outputIndex >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The end-of-stream buffer still goes to output, which must release it
                        // like any other.
                        outputDone = true;
                    }
                    // Every buffer handed to output must be released, or the codec runs out of
                    // output buffers.
                    output(outputIndex, info);
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.d(TAG, "output format changed: " + mediaCodec.getOutputFormat());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "decoding failed", e);
        }

        // Drops buffered data so the next run starts cleanly from the extractor position.
        flush();
        synchronized (sync) {
            // A stop or failure returns to state 2 so startPlaying works again; a natural end
            // keeps the state and sets ended.
            if (stopRequested || !outputDone) {
                stopped = true;
                setState(2);
            } else {
                ended = true;
            }
            // Cleared so isRequestingStateChange turns false and the next run starts without
            // leftover requests.
            stopRequested = false;
            pendingSeekUs = -1;
            sync.notifyAll();
        }
        if (decoderCallback != null) {
            // Called outside the lock; a stop issued from here returns at once because it runs on
            // this thread.
            decoderCallback.onDecoderStopped();
        }
    }

    /**
     * Drops what the codec holds, so the next run starts from the extractor position.
     */
    private void flush() {
        if (mediaCodec == null) {
            return;
        }
        try {
            mediaCodec.flush();
        } catch (Exception e) {
            Log.d(TAG, "codec flush failed: " + e.getMessage());
        }
    }
}
