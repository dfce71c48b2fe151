/*
 * Plays a media file by running a MediaVideoDecoder that renders to a Surface and a
 * MediaAudioDecoder side by side, with one lock object shared by the player and both decoders.
 * prepare() reads duration and size with MediaMetadataRetriever, then builds and prepares both
 * decoders, reporting the outcome through FrameCallback. play(), pause(), seekTo() and stop() then
 * act on both decoders together while holding the lock, and notify waiters before leaving. While
 * playing, a main-thread Handler polls both extractors every 50 ms to update progress as a
 * fraction of the duration. The decoders call back with decoded audio, which is resampled for a
 * weakly held MediaAudioEncoder, and call back again when they stop, which either posts
 * onFinished() at end of stream or only logs.
 */
package com.priralin.sdk.media;

import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.priralin.sdk.recording.decoders.MediaAudioDecoder;
import com.priralin.sdk.recording.decoders.MediaDecoder;
import com.priralin.sdk.recording.decoders.MediaVideoDecoder;
import com.priralin.sdk.recording.encoders.MediaAudioEncoder;
import com.priralin.sdk.recording.utils.MediaAudioResampler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Plays a video by decoding its video and audio tracks together.
 * Supports play, pause, seek, stop, release.
 */
public class MirageVideoPlayer implements MediaDecoder.MediaDecoderCallback {

    private static final String TAG = "MirageVideoPlayer";

    private Surface outputSurface;
    private MediaVideoDecoder videoDecoder;
    private MediaAudioDecoder audioDecoder;
    private MediaAudioResampler audioResampler;

    /**
     * Duration in milliseconds from the metadata; it turns progress into a seek time and scales
     * polled positions.
     */
    protected long videoDuration = 0;
    protected long videoWidth = 0;
    protected long videoHeight = 0;
    /**
     * Fraction of the duration, set by seekTo() and by each progress poll.
     */
    protected float progress = 0;

    private String videoPath;

    /**
     * Single monitor handed to both decoders; every control method holds it and calls notifyAll()
     * on it before leaving.
     */
    private Object sync;

    private WeakReference<MediaAudioEncoder> mediaAudioEncoderWR;

    public void setMediaAudioEncoder(MediaAudioEncoder mediaEncoder) {
        mediaAudioEncoderWR = new WeakReference<MediaAudioEncoder>(mediaEncoder);
    }

    public long getDuration() {
        return videoDuration;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setSurface(Surface surface) {
        this.outputSurface = surface;
    }

    public Surface getSurface() {
        return this.outputSurface;
    }

    private FrameCallback frameCallback;

    @Override
    public void onDecoderStopped() {
        onStopped();
    }

    @Override
    public void onAudioBufferAvailable(byte[] bytes) {
        //add media audio encoding when required
        MediaAudioEncoder mediaAudioEncoder = null;

        // Runs on whatever thread the audio decoder calls back on; if the encoder has been
        // collected, the bytes are dropped.
        if (mediaAudioEncoderWR != null) {
            mediaAudioEncoder = mediaAudioEncoderWR.get();
        }

        if (mediaAudioEncoder != null &&
                mediaAudioEncoder.capturing &&
                !mediaAudioEncoder.requestStop) {

            // For example, a 48000 Hz stereo track is resampled from 48000 to 44100 Hz with 2
            // channels kept, while 44100 Hz stereo passes through untouched.
            if (audioDecoder.getSampleRate() != 44100 || audioDecoder.getAudioChannels() != 2) {
                bytes = audioResampler.reSample(bytes, 16,
                        audioDecoder.getSampleRate(), 44100,
                        audioDecoder.getAudioChannels(), 2);
            }

            mediaAudioEncoder.encode(bytes);
        }
    }

    public interface FrameCallback
    {
        void onPrepared();
        void onError(Exception ex);
        void onFinished();
    }

    public MirageVideoPlayer(FrameCallback callback) throws NullPointerException {

        // A null callback is rejected at once, since every outcome of prepare() is reported
        // through it.
        if (callback == null) {
            throw new NullPointerException("callback should not be null");
        }

        sync = new Object();
        audioResampler = new MediaAudioResampler();

        this.frameCallback = callback;
    }

    /**
     * Reset by prepare() and set by release(); play() will not start while it is true.
     */
    private boolean released = false;

    public final void prepare() {
        MediaMetadataRetriever retriever = null;
        try
        {
            // Cleared first so that a player released earlier can be prepared again.
            released = false;
            Log.d(TAG, videoPath);

            retriever = new MediaMetadataRetriever();
            HashMap<String, String> headers = new HashMap<>();

            // Sources starting with http are opened through the overload that takes a header map,
            // here an empty one; anything else is opened as a plain path.
            if (videoPath.startsWith("http")) {
                retriever.setDataSource(videoPath, headers);
            } else {
                retriever.setDataSource(videoPath);

            }

            // Long.valueOf throws on a missing duration, which lands in the catch block and is
            // reported as an error.
            videoDuration = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            String videoWidthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (!TextUtils.isEmpty(videoWidthString))
                videoWidth = Integer.parseInt(videoWidthString);

            String videoHeightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (!TextUtils.isEmpty(videoHeightString))
                videoHeight = Integer.parseInt(videoHeightString);

            retriever.release();

            Log.d(TAG, "video duration:"+videoDuration);
            Log.d(TAG, "video width:"+videoWidth);
            Log.d(TAG, "video height:"+videoHeight);

            // A width or height of 0 means the metadata had no video size, as for an audio-only
            // file; the player is then released and onError() is posted to the main thread.
            if (videoHeight == 0 || videoWidth == 0)
            {
                release();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        frameCallback.onError(new Exception("No width or height"));
                    }
                });

                return;
            }

            videoDecoder = new MediaVideoDecoder(sync, videoPath, this);
            videoDecoder.setOutputSurface(outputSurface);

            // The video decoder is always given a width and height of 0 here, whatever the metadata
            // reported.
            videoDecoder.setVideoWidth(0);
            videoDecoder.setVideoHeight(0);

            audioDecoder = new MediaAudioDecoder(sync, videoPath, this);

            // Both decoders are prepared on the calling thread; a failure in either releases the
            // player and posts onError().
            videoDecoder.prepare();
            audioDecoder.prepare();
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();

            if (retriever != null) {
                try { retriever.release(); } catch (Exception e) { }
            }
            release();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    frameCallback.onError(ex);
                }
            });

            return;

        }

        // Unlike the error paths, success is reported directly on the thread that called
        // prepare().
        frameCallback.onPrepared();
    }

    public final void play(long playPosition) {
        // playPosition is in milliseconds like videoDuration; for example, 30000 on a 120000 ms
        // video seeks to 0.25 before starting.
        if (playPosition > 0 && videoDuration > 0) {
            Log.d(TAG, "about to seek video player to:"+playPosition);
            seekTo((float) playPosition/videoDuration);
        }
        play();
    }

    public final void seek(float progress) {
        seekTo(progress);
    }

    public final void resume() {
        play();
    }

    //MARK: - Controls
    public void pause() {
        synchronized (sync)
        {
            // Acts only when both decoders are playing; requestStop() asks them to halt, and
            // onStopped() runs once they report it.
            if (isPlaying())
            {
                videoDecoder.requestStop();
                audioDecoder.requestStop();
            }

            sync.notifyAll();
        }
    }

    public void stop() {
        synchronized (sync)
        {
            // Polling is cancelled before the decoders stop, so no later tick reads their
            // extractors.
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
            }
            progressHandler = null;

            if (videoDecoder != null)
            {
                videoDecoder.stop();
            }

            if (audioDecoder != null)
            {
                audioDecoder.stop();
            }

            sync.notifyAll();
        }
    }

    public boolean isPlaying()
    {
        return videoDecoder != null && audioDecoder != null &&
                videoDecoder.isPlaying() &&
                audioDecoder.isPlaying();
    }

    public boolean isPaused()
    {
        // Both decoders must report a state of 2 or below; play() starts only from such states.
        return videoDecoder != null && audioDecoder != null &&
                videoDecoder.getState() <= 2 &&
                audioDecoder.getState() <= 2;
    }

    public boolean isReleased()
    {
        return released;
    }

    public boolean isRequestingStateChange() {
        return videoDecoder != null && audioDecoder != null
                && (videoDecoder.isRequestingStateChange() || audioDecoder.isRequestingStateChange());
    }

    public void play()  {

            Log.d(TAG, "play");

            synchronized (sync) {
                // A player that is playing, not yet prepared or released is left as it is.
                if (!isPaused() || isReleased()) {
                    sync.notifyAll();
                    return;
                }

                try {
                    // Both extractors are moved to the sync sample nearest the video's current
                    // time, so audio restarts from the same point as video.
                    videoDecoder.getExtractor().seekTo(videoDecoder.getExtractor().getSampleTime(), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    audioDecoder.getExtractor().seekTo(videoDecoder.getExtractor().getSampleTime(), MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                    videoDecoder.startPlaying();
                    audioDecoder.startPlaying();

                    // Starts the 50 ms progress poll on the main thread.
                    progressHandler = new Handler(Looper.getMainLooper());
                    progressHandler.post(progressRunnable);
                }catch (IllegalStateException e) {

                    Log.d(TAG, "failed to play: "+e.getMessage());
                    Log.d(TAG, "video failed to play: "+videoDecoder.getState());
                    Log.d(TAG, "audio failed to play: "+audioDecoder.getState());

                    // On either failure both decoders are stopped so neither runs without the
                    // other.
                    videoDecoder.stop();
                    audioDecoder.stop();

                }catch (IOException e) {

                    Log.d(TAG, "failed to play: "+e.getMessage());
                    videoDecoder.stop();
                    audioDecoder.stop();
                }

                sync.notifyAll();
            }
    }

    public void onStopped() {

        synchronized (sync) {
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
            }
            progressHandler = null;

            Log.d(TAG, "on stopped");

            // Stopped on request: both extractors are realigned on the video time so that a later
            // play() resumes there, and only a log line is posted.
            if ( videoDecoder.isStopped() && audioDecoder.isStopped()) {
                videoDecoder.getExtractor().seekTo(videoDecoder.getExtractor().getSampleTime(), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                audioDecoder.getExtractor().seekTo(videoDecoder.getExtractor().getSampleTime(), MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                new Handler(Looper.getMainLooper()).post(mOnStoppedRunnable);

            } else if (videoDecoder.isEnded() && audioDecoder.isEnded()) {
                // Ended: both decoders are set to state 2 so that isPaused() holds and play() can
                // start again, and onFinished() is posted to the main thread.
                videoDecoder.setState(2);
                audioDecoder.setState(2);

                new Handler(Looper.getMainLooper()).post(mOnReachedEndRunnable);
            }

            sync.notifyAll();
        }
    }

    public void release() {
        // Set before stop() so play() refuses to start while the decoders are being released.
        released = true;
        stop();

        synchronized (sync) {

            if (videoDecoder != null)
            {
                videoDecoder.release();
            }

            if (audioDecoder != null)
            {
                audioDecoder.release();
            }
        }
    }

    public void seekTo(float progress)
    {
        synchronized (sync)
        {
            if (videoDecoder == null)
            {
                return;
            }
            Log.d(TAG, "video seeking state:"+videoDecoder.getState());

            Log.d(TAG, "Progress: "+progress);
            this.progress = progress;
            // Progress times duration gives milliseconds, then times 1000 gives the microseconds
            // the decoders take; for example, 0.5 of 120000 ms gives 60000000 us.
            long pts = (long)(videoDuration*1.0d * progress);

            //convert milliseconds to microseconds
            pts = pts * 1000;

            Log.d(TAG, "PresentationTime: "+pts);

            videoDecoder.seekTo(pts);
            if (audioDecoder != null) {
                audioDecoder.seekTo(pts);
            }

            sync.notifyAll();
        }
    }

    /**
     * Only logs; a stop never reaches FrameCallback.
     */
    private Runnable mOnStoppedRunnable = new Runnable() {
        @Override
        public void run() {


            Log.d(TAG, "stopped video");

        }
    };

    private Runnable mOnReachedEndRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "end video");
            frameCallback.onFinished();
        }
    };

    public long getCurrentPosition() {
        // Derived from progress, so it changes only on a seek or a poll tick.
        return (long) (videoDuration*1.0d * progress);
    }

    public int getWidth() {
        // Reads the decoder's size, not the metadata size read in prepare().
        return videoDecoder != null ? videoDecoder.getVideoWidth() : 0;
    }

    public int getHeight() {
        return videoDecoder != null ? videoDecoder.getVideoHeight() : 0;
    }

    Handler progressHandler;
    Runnable progressRunnable = new Runnable() {
        @Override

        public void run() {

            // The poll ends itself once the player is neither playing nor changing state; clearing
            // progressHandler stops further ticks.
            if (!isPlaying() && !isRequestingStateChange()) {
                progressHandler = null;
            } else {

                // extractor.getSampleTime() provides the current position in microseconds
                long videoCurrentPositionInSample = videoDecoder.getExtractor().getSampleTime();
                long audioCurrentPositionInSample = audioDecoder.getExtractor().getSampleTime();

                // Sample times become milliseconds; a negative one, which the extractor returns
                // when no sample is left, becomes -1.
                videoCurrentPositionInSample = videoCurrentPositionInSample < 0 ? -1 : videoCurrentPositionInSample / 1000;
                audioCurrentPositionInSample = audioCurrentPositionInSample < 0 ? -1 : audioCurrentPositionInSample / 1000;

                // Unless the audio decoder reports state -2, the two positions are merged: if they
                // differ by more than half the duration the later one is used, otherwise the
                // earlier; for example, video 10000 and audio 10200 ms on a 60000 ms file give
                // 10000, while video 59000 and audio -1 give 59000.
                if (audioDecoder.getState() != -2) {
                    if (Math.abs(videoCurrentPositionInSample - audioCurrentPositionInSample) > videoDuration / 2) {
                        videoCurrentPositionInSample = Math.max(videoCurrentPositionInSample, audioCurrentPositionInSample);
                    } else {
                        videoCurrentPositionInSample = Math.min(videoCurrentPositionInSample, audioCurrentPositionInSample);
                    }
                }

                if (videoDuration > 0) {
                    progress = (float)((double)videoCurrentPositionInSample /videoDuration);
                } else {
                    progress = 0;
                }

                // A negative progress, which comes from a position of -1, is shown as finished.
                if (progress < 0) {
                    progress = 1;
                }

                // A new main-thread handler is made on each tick, and the runnable reposts itself
                // after 50 ms.
                progressHandler = new Handler(Looper.getMainLooper()); // handler on the UI thread
                progressHandler.postDelayed(progressRunnable, 50);
            }
        }
    };
}
