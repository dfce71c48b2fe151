/*
 * Chooses the video track through the extractor from MediaDecoder and takes the track's size
 * unless one was set before. It then creates a decoder that draws straight onto the output
 * surface. prepare moves the state from -1 to 0 once the track is chosen, and to 1 once the codec
 * is configured, then passes on to MediaDecoder.prepare. output releases each decoded buffer,
 * rendering it only when it holds data and a surface exists, so setOutputSurface belongs before
 * prepare.
 */
package com.priralin.sdk.recording.decoders;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Decodes the video track of a file onto the output surface, paced to the presentation time.
 */
public class MediaVideoDecoder extends MediaDecoder {

    private static final String TAG = "VideoDecoder";

    private Surface outputSurface;

    // The video size; 0 takes the size of the track's format when prepared.
    private int videoWidth = 0;
    private int videoHeight = 0;

    public MediaVideoDecoder(final Object sync, final String videoFile, final MediaDecoderCallback callback) throws IOException {
        super(sync, videoFile, callback);

        // This runs after the parent constructor has returned, so that constructor does not see
        // this value.
        TRACK_TYPE = "video";
    }

    public void setOutputSurface(Surface surface) {
        this.outputSurface = surface;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void prepare() throws IOException {
        // From state 1 on, the codec already exists, so only the parent's step runs.
        if (this.state >= 1) {
            super.prepare();
            return;
        }
        MediaFormat format;
        // At -1 no track is chosen yet; a file without one leaves prepare at state -2 with no
        // codec.
        if (this.state == -1) {
            this.trackIndex = selectTrack();
            if (this.trackIndex < 0) {
                this.setState(-2);
                return;
            }
            this.extractor.selectTrack(this.trackIndex);
            format = this.extractor.getTrackFormat(this.trackIndex);
            // A size set before prepare wins. For example, width 0 with a track width of 1280
            // gives 1280, while a set width of 640 stays 640.
            if (this.videoWidth == 0 && format.containsKey(MediaFormat.KEY_WIDTH)) {
                this.videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            }
            if (this.videoHeight == 0 && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                this.videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            }
            this.state = 0;
        } else {
            // The track was chosen on an earlier call, so only its format is read again.
            format = this.extractor.getTrackFormat(this.trackIndex);
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        Log.d(TAG, mime + " " + videoWidth + "x" + videoHeight);
        this.mediaCodec = MediaCodec.createDecoderByType(mime);
        // With a null surface the frames go to buffers that output releases without drawing.
        this.mediaCodec.configure(format, outputSurface, null, 0);
        this.setState(1);
        super.prepare();
    }

    @Override
    protected void output(final int index, final MediaCodec.BufferInfo info) {
        if (this.mediaCodec == null) {
            return;
        }
        // Empty buffers, such as a final buffer of size 0, are released without drawing and
        // without pacing.
        final boolean render = info.size > 0 && outputSurface != null;
        if (info.size > 0) {
            // The frame is held until its presentation time.
            startTime = adjustPresentationTime(startTime, info.presentationTimeUs);
        }
        mediaCodec.releaseOutputBuffer(index, render);
    }
}
