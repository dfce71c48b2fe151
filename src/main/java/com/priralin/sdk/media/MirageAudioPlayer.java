/*
 * Plays an audio file on a background thread that pulls samples with MediaExtractor, decodes them
 * with MediaCodec and writes 16-bit PCM to a streaming AudioTrack, also handing each decoded chunk
 * to a weakly held MediaAudioEncoder while that encoder is capturing. Every constructed player is
 * added to a static list that cleanAllPlayers() releases and empties. The public controls only set
 * the worker's volatile state or swap the audioThread reference. The worker reads that state
 * between buffers and tears down its codec, extractor and track itself. When a worker finishes,
 * audioThreadCallback either starts a fresh thread to loop or clears audioThread, but only if the
 * finishing thread is still the current one.
 */
package com.priralin.sdk.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Process;

import com.priralin.sdk.recording.encoders.MediaAudioEncoder;
import com.priralin.sdk.recording.utils.MediaAudioResampler;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

@SuppressWarnings({"deprecation"})
public class MirageAudioPlayer {

    private static final String TAG = "MirageAudioPlayer";

    // Holds every player built since the last cleanAllPlayers(); release() alone leaves a player
    // in the list.
    private static ArrayList<MirageAudioPlayer> players = new ArrayList<>();

    public static ArrayList<MirageAudioPlayer> getAllPlayers() {
        // Returns the live list, so changes made through it change the registry itself.
        return players;
    }

    public static void cleanAllPlayers() {
        // Each release() is wrapped so that one player throwing does not keep the rest from being
        // released before the list is cleared.
        for (MirageAudioPlayer player : players) {
            try {
                player.release();
            } catch (Exception ex) {

            }
        }

        players.clear();
    }


    private String filePath;

    private int playerId;

    // MARK: - Life Cycle
    public MirageAudioPlayer(String filePath, int playerId) {
        this.filePath = filePath;
        this.playerId = playerId;

        MirageAudioPlayer.players.add(this);
    }

    // Weak, so the player does not keep the encoder alive; the worker reads it again for each
    // chunk and skips encoding once it has been collected.
    private WeakReference<MediaAudioEncoder> mediaAudioEncoderWR;

    public void setMediaAudioEncoder(MediaAudioEncoder mediaEncoder) {
        mediaAudioEncoderWR = new WeakReference<MediaAudioEncoder>(mediaEncoder);
    }

    // MARK: - Getters

    public String getFilePath() {
        return filePath;
    }

    public int getPlayerId() {
        return playerId;
    }

    public boolean isPlaying() {
        // False before the first play() and after stop(), release() or a finished non-looping run,
        // since audioThread is then null.
        return audioThread != null ? audioThread.isPlaying() : false;
    }

    public boolean isPaused() {
        return audioThread != null ? audioThread.isPaused() : false;
    }

    // MARK: - Controls
    private volatile AudioThread audioThread = null;

    // Starts at once with no volume ramp, exactly as play(loop) does.
    public void fadeIn(boolean loop) {
        play(loop);
    }

    // Stops at once, exactly as stop() does.
    public void fadeOut() {
        stop();
    }

    // Read by audioThreadCallback when a worker finishes, to decide whether to start another pass;
    // written by play() and cleared by stop().
    private volatile boolean loop = false;

    // Once set it is never cleared; the worker checks it after opening the file and on each loop
    // pass, and onFinished() will not restart a released player.
    private volatile boolean released = false;

    // A ".wav" path always starts a new thread, kept in audioThread so stop(), pause() and
    // release() reach it; it never loops, as the loop flag is not stored for it.
    public void play(boolean loop) {
        if (this.filePath.endsWith(".wav")) {
            this.audioThread = new AudioThread(audioThreadCallback);
            this.audioThread.startPlaying();
        } else {

            // For other files, an existing thread that has not failed is reused: a paused one is
            // resumed and a playing one is left alone, so a second play() neither restarts
            // playback nor changes the loop setting.
            if (this.audioThread != null && (audioThread == null || !audioThread.isFailed())) {
                if (this.audioThread != null) {
                    if (this.audioThread.isPaused() && !this.audioThread.isFailed()) {
                        this.audioThread.resumePlaying();
                    }
                }

                return;
            }

            // Stored only when a new thread starts, so it holds for every pass that onFinished()
            // starts afterwards.
            this.loop = loop;

            this.audioThread = new AudioThread(audioThreadCallback);
            this.audioThread.startPlaying();
        }

    }

    public void stop() {
        // Cleared first so that a later resume(), which falls back to play(loop), does not loop.
        loop = false;
        if (this.audioThread != null) {
            // Only flags the worker; it leaves its loop at the next check and releases its codec,
            // extractor and track on its own thread, so this returns before playback has actually
            // ended.
            this.audioThread.stopPlaying();
            this.audioThread = null;
        }
    }

    public void pause() {

        if (this.audioThread != null) {
            // The worker keeps its AudioTrack playing but stops feeding it, sleeping a second at a
            // time until the state changes.
            this.audioThread.pausePlaying();
        }

    }

    public void resume() {

        // With no thread, or a failed one, playback starts again from the beginning of the file
        // with the last stored loop setting.
        if (this.audioThread != null && !this.audioThread.isFailed()) {
            this.audioThread.resumePlaying();
        }
        else
        {
            play(loop);
        }
    }

    public void release() {
        // Set before stopping the thread so that a worker still opening the file sees it and
        // quits, and so that onFinished() starts no further loop pass.
        released = true;
        if (this.audioThread != null) {
            this.audioThread.stopPlaying();
            this.audioThread = null;
        }
    }

    public void setGain(float gain) {

    }


    private class AudioThread extends Thread {

        /**
         * State codes for playerState; RETRIEVING lasts from construction until the decoder and
         * AudioTrack are set up.
         */
        private final int RETRIEVING = 0;
        private final int STOPPED = 1;
        private final int PLAYING = 2;
        private final int PAUSED = 3;
        private final int FAILED = 4;

        /**
         * Wait of 10 ms for each dequeue of an input or output buffer, so while playing a stop or
         * pause is noticed within about that time when no buffer is ready.
         */
        private final long TIMEOUT_US = 10000;

        private MediaExtractor mediaExtractor;
        private MediaCodec mediaCodec;

        private AudioTrack audioTrack;
        private MediaCodec.BufferInfo info;

        /**
         * Input EOS is set once the extractor runs out of samples; output EOS is set once the
         * codec returns a buffer with the end flag, which ends the loop.
         */
        private boolean isInputEOS = false;
        private boolean isOutputEOS = false;
        /**
         * Volatile because the control methods write it from the caller's thread while run() reads
         * it on the worker.
         */
        private volatile int playerState = RETRIEVING;

        private AudioThreadCallback callback = null;

        private int channelCount;
        private int sampleRate;

        public void startPlaying() {
            // Thread.start() throws if called twice, so play() always builds a new AudioThread
            // instead of restarting one.
            start();
        }

        public void stopPlaying() {
            playerState = STOPPED;
        }

        public void pausePlaying() {
            playerState = PAUSED;

        }

        public void resumePlaying() {
            playerState = PLAYING;
        }

        public boolean isPlaying() {
            return this.playerState == PLAYING;
        }

        public boolean isPaused() {
            return this.playerState == PAUSED;
        }

        public boolean isFailed() {
            return this.playerState == FAILED;
        }

        public AudioThread(AudioThreadCallback callback) {
            this.callback = callback;

            info = new MediaCodec.BufferInfo();
        }


        @Override
        public void run() {
            // Urgent audio priority so the loop keeps the AudioTrack fed.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            mediaExtractor = new MediaExtractor();

            try {
                // A missing or unreadable file ends the thread here as FAILED and reports through
                // onError(), which clears audioThread if this is still the current thread.
                mediaExtractor.setDataSource(MirageAudioPlayer.this.filePath);
            } catch (Exception ex) {
                ex.printStackTrace();

                this.playerState = FAILED;
                mediaExtractor = null;

                if (this.callback != null) {
                    this.callback.onError(ex);
                }
                return;
            }

            // release() may have been called while setDataSource was opening the file.
            if (MirageAudioPlayer.this.released) {
                mediaExtractor.release();
                this.playerState = STOPPED;

                return;
            }


            // Picks the first track whose MIME type starts with audio/ and creates a decoder for
            // that type; a failed creation leaves mediaCodec null.
            int count = mediaExtractor.getTrackCount();
            int index = -1;

            for (int i = 0; i < count; i++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);

                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    index = i;
                    mediaExtractor.selectTrack(i);

                    try {
                        mediaCodec = MediaCodec.createDecoderByType(mime);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                    break;
                }
            }

            // If there is no audio track or no decoder could be created, the thread ends without
            // calling onFinished or onError; the outer audioThread stays set, but as FAILED, so a
            // later play() starts a new thread.
            if (mediaCodec == null) {
                mediaExtractor.release();
                this.playerState = FAILED;
                return;
            }

            MediaFormat mediaFormat = null;

            if (index > -1) {
                mediaFormat = mediaExtractor.getTrackFormat(index);

                if (mediaFormat == null) {
                    mediaExtractor.release();
                    this.playerState = STOPPED;

                    return;
                }

                // The AudioTrack is built to match the track: two channels give stereo output and
                // any other count gives mono, always as 16-bit PCM.
                channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                // The smallest buffer the platform accepts for this format is used as the stream
                // buffer size.
                int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                        channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            }

            // Configured with no surface, crypto or flags, since the decoded PCM is copied out of
            // the output buffers by hand.
            mediaCodec.configure(mediaFormat, null, null, 0);
            mediaCodec.start();

            // Buffer arrays from the older API; the output array is fetched again when the codec
            // reports INFO_OUTPUT_BUFFERS_CHANGED, the input array never is.
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

            audioTrack.play();

            // A stop or pause asked for while the file was opening is kept.
            if (this.playerState == RETRIEVING) {
                this.playerState = PLAYING;
            }

            // One resampler is reused for every chunk of this pass.
            MediaAudioResampler mediaAudioResampler = new MediaAudioResampler();

            // Runs until the codec signals end of output or stop() or release() is called; each
            // pass feeds at most one input buffer and takes at most one output buffer.
            while (!isOutputEOS && this.playerState != STOPPED && !MirageAudioPlayer.this.released) {
                if (this.playerState == PAUSED) {
                    try {
                        // While paused nothing is decoded or written, and a resume is noticed only
                        // after up to one second.
                        Thread.sleep(1000);
                    } catch (Exception ex) {

                    }
                    continue;
                }

                if (!isInputEOS) {
                    int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        // A negative size means there are no more samples; an empty buffer is then
                        // queued with the end-of-stream flag so the codec drains its remaining
                        // output.
                        int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);

                        long presentationTimeUs = 0;
                        if (sampleSize < 0) {
                            isInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = mediaExtractor.getSampleTime();
                        }

                        mediaCodec.queueInputBuffer(inputBufferIndex, 0,
                                sampleSize, presentationTimeUs, isInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        if (!isInputEOS) {
                            mediaExtractor.advance();
                        }
                    }

                }


                int res = mediaCodec.dequeueOutputBuffer(info, TIMEOUT_US);

                if (res >= 0) {
                    ByteBuffer outBuffer = outputBuffers[res];
                    // Copies info.size bytes; for example 4096 bytes of 16-bit stereo is 1024
                    // frames, about 23 ms at 44100 Hz.
                    byte[] chunk = new byte[info.size];

                    outBuffer.get(chunk); // Read the buffer all at once

                    outBuffer.clear(); // reset the buffer before handing it back to the codec


                    if (chunk.length > 0) {

                        // In stream mode this write blocks until the data is queued, which paces
                        // the loop to playback speed.
                        audioTrack.write(chunk, 0, chunk.length);

                        //add media audio encoding when required
                        MediaAudioEncoder mediaAudioEncoder = null;

                        if (mediaAudioEncoderWR != null) {
                            mediaAudioEncoder = mediaAudioEncoderWR.get();
                        }

                        if (mediaAudioEncoder != null &&
                                mediaAudioEncoder.capturing &&
                                !mediaAudioEncoder.requestStop) {

                            // The encoder is fed 44100 Hz stereo: a 48000 Hz mono chunk goes to
                            // reSample as 16-bit with 48000 to 44100 and 1 to 2 channels, while a
                            // 44100 Hz stereo chunk passes through as is.
                            if (sampleRate != 44100 || channelCount != 2) {
                                chunk = mediaAudioResampler.reSample(chunk, 16,
                                        sampleRate, 44100,
                                        channelCount, 2);
                            }

                            mediaAudioEncoder.encode(chunk);
                        }
                    }

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { // All decoded frames have been rendered, we can stop playing now
                        isOutputEOS = true;
                    }


                    // The buffer goes back to the codec only after its bytes were copied; render
                    // is false as there is no surface.
                    mediaCodec.releaseOutputBuffer(res, false);


                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = mediaCodec.getOutputFormat();
                    // A new output sample rate from the codec changes the AudioTrack's playback
                    // rate; the channel count chosen at creation is kept.
                    audioTrack.setPlaybackRate(outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = mediaCodec.getOutputBuffers();
                }
            }

            // Teardown runs on the worker after the loop, whether it ended by end of stream,
            // stop() or release().
            if (mediaExtractor != null) {
                mediaExtractor.release();
                mediaExtractor = null;
            }

            if (mediaCodec != null) {
                mediaCodec.flush();
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
            }

            if (audioTrack != null) {
                audioTrack.flush();
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }

            this.playerState = STOPPED;

            // onFinished() fires after every loop exit, including stop and release; the callback
            // compares threads to decide between looping and clearing.
            if (this.callback != null) {
                this.callback.onFinished();
            }
        }
    }

    // Shared by every AudioThread of this player; both methods run on the worker thread that is
    // ending.
    private AudioThreadCallback audioThreadCallback = new AudioThreadCallback() {
        @Override
        public void onFinished() {
            // A thread that was stopped, or replaced by a later play(), leaves the player alone.
            if (Thread.currentThread() != MirageAudioPlayer.this.audioThread) {
                return;
            }
            // For example, after play(true) on an mp3, at end of stream the callback runs on the
            // old worker and starts a new thread that reopens the file from the start.
            if (loop && !released) {
                MirageAudioPlayer.this.audioThread = new AudioThread(audioThreadCallback);
                MirageAudioPlayer.this.audioThread.startPlaying();
            } else {
                MirageAudioPlayer.this.audioThread = null;
            }
        }

        @Override
        public void onError(Exception e) {

            // Only the current thread may clear the reference, so an error in a replaced thread
            // does not drop a newer one.
            if (Thread.currentThread() == MirageAudioPlayer.this.audioThread) {
                MirageAudioPlayer.this.audioThread = null;
            }
        }
    };

    public interface AudioThreadCallback {
        void onFinished();

        void onError(Exception e);
    }
}
