/*
 * Decodes the audio track of a media file with MediaCodec, plays the 16-bit PCM output through an
 * AudioTrack and passes each decoded chunk to the callback. prepare works by state: at -1 it picks
 * the track and builds the AudioTrack (state 0), then creates and configures the codec (state 1)
 * before the base prepare runs; -2 means no audio track, and startPlaying then does nothing.
 * output copies each codec buffer, writes it to the AudioTrack, updates startTime and returns the
 * buffer. release frees the AudioTrack under the shared sync lock and resets state to -1.
 */
package com.priralin.sdk.recording.decoders;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaAudioDecoder extends MediaDecoder {

    private static final String TAG = "AudioDecoder";

    /**
     * Built in prepare and freed in release, so each prepare from state -1 gets a new one.
     */
    private AudioTrack audioTrack;
    private int sampleRate = 0;
    /**
     * Stays 2, with sampleRate 0, until prepare reads the track format.
     */
    private int audioChannels = 2;

    public MediaAudioDecoder(final Object sync, final String videoFile, final MediaDecoderCallback callback) throws IOException {
        super(sync, videoFile, callback);

        TRACK_TYPE = "audio";
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    @Override
    public void prepare() throws IOException {
        // A codec is already configured, so only the base prepare remains.
        if (this.state >= 1) {
            super.prepare();
            return;
        }
        MediaFormat format;
        if (this.state == -1) {
            this.trackIndex = selectTrack();
            // A negative index means no audio track; state -2 makes startPlaying return early.
            if (this.trackIndex < 0) {
                this.setState(-2);
                return;
            }

            this.extractor.selectTrack(this.trackIndex);
            format = this.extractor.getTrackFormat(this.trackIndex);
            this.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            this.audioChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            // A channel count of 1 maps to mono and any other count to stereo, with the platform
            // minimum buffer size for that layout.
            this.audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    this.sampleRate,
                    this.audioChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(this.sampleRate,
                            this.audioChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT),
                    AudioTrack.MODE_STREAM);
            // State 0 means track and AudioTrack are ready but no codec exists; the else branch
            // reuses the selected track's format.
            this.state = 0;
        } else {
            format = this.extractor.getTrackFormat(this.trackIndex);
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, mime);
        this.mediaCodec = MediaCodec.createDecoderByType(mime);
        this.mediaCodec.configure(format, null, null, 0);
        this.setState(1);
        super.prepare();
    }

    @Override
    protected void output(final int index, final MediaCodec.BufferInfo info) {
        if (this.mediaCodec == null) {
            return;
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d(TAG, "output EOS");
        }
        final ByteBuffer decoderOutputBuffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            decoderOutputBuffer = this.mediaCodec.getOutputBuffer(index);
        } else {
            decoderOutputBuffer = this.mediaCodec.getOutputBuffers()[index];
        }

        // Takes info.size bytes; an empty end-of-stream buffer skips the write, timing and
        // callback but is still released.
        byte[] audioBuffer = new byte[info.size];
        decoderOutputBuffer.get(audioBuffer); // Read the buffer all at once
        ((Buffer) decoderOutputBuffer).clear(); // Reset position and limit before the buffer goes back to the codec
        if (audioBuffer.length > 0) {
            audioTrack.write(audioBuffer, 0, audioBuffer.length);
            startTime = adjustPresentationTime(startTime, info.presentationTimeUs);
            if (decoderCallback != null) decoderCallback.onAudioBufferAvailable(audioBuffer);
        }
        // Returned without rendering, since there is no output surface.
        mediaCodec.releaseOutputBuffer(index, false);
    }

    @Override
    public void startPlaying() throws IOException, IllegalStateException {
        if (state == -2) {
            return;
        }

        // The AudioTrack starts before the base class begins playback.
        audioTrack.play();
        super.startPlaying();
    }

    /**
     * Also releases the AudioTrack; the next prepare starts again from the track choice (state -1),
     * so it builds a new one.
     */
    @Override
    public void release() {
        super.release();
        synchronized (sync) {
            // The null check makes a repeated release leave the track selection and state alone.
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
                this.extractor.unselectTrack(this.trackIndex);
                this.state = -1;
            }
        }
    }
}
