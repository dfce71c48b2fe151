package com.priralin.sdk.recording;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.priralin.sdk.media.MirageAndroidVideoPlayer;
import com.priralin.sdk.media.MirageAudioPlayer;
import com.priralin.sdk.recording.encoders.MediaAudioEncoder;
import com.priralin.sdk.recording.encoders.MediaEncoder;
import com.priralin.sdk.recording.encoders.MediaVideoEncoder;
import com.google.android.gms.common.util.ArrayUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * This class manages the video recording process.
 */
public class MediaRecorder {

    private final static String TAG = "MediaRecorder";

    // Muxers involved in the recording process.
    private Map<String, MediaMuxerWrapper> muxersHashMap = null;

    // The recording progress status.
    private boolean recording = false;

    // The video encoder.
    private MediaVideoEncoder videoEncoder = null;

    // The listener that manages the recorder state.
    private MediaRecorderListener listener = null;

    // The encoder listener.
    private MediaEncoder.MediaEncoderListener encoderListener;

    // The output video resolution width.
    private int width = 0;
    // The output video resolution height.
    private int height = 0;

    // The matched video full path.
    private String videoPath = null;
    // The matched directory path.
    private String videoDirectory = null;

    // The number of encoders that must be stopped.
    private int encodersToBeStopped = 0;

    // The thread synchronization object.
    private Object sync = new Object();

    // The FFmpeg binary path.
    private String ffmpegBinary = null;

    // Shows the FFmpeg logs.
    private boolean ffmpegShowProcessLog = false;

    // The discarted flag, used to discart the stopped recording.
    private boolean discarted = false;

    // The recording start time.
    private long startRecordingTime = 0;

    // The audio files timestamps.
    private HashMap<String, Long> audioFilesHashMap;

    // The empty audio files timestamps.
    private HashMap<String, Long> emptyAudioFilesHashMap;

    // The associated preferred filename.
    private String preferredFilename;

    /**
     * The media recorder listener.
     */
    public interface MediaRecorderListener {

        /**
         * The recorder process was started.
         */
        void recordingStarted();

        /**
         * The recorder process is processing the captured files.
         *
         * @param matchedVideoFullPath The matched video full path.
         */
        void recordingProcessing(String matchedVideoFullPath);

        /**
         * The recorder process has stopped.
         *
         * @param matchedVideoFullPath The matched video full path.
         */
        void recordingStopped(String matchedVideoFullPath);

        /**
         * The recorder process has failed.
         *
         * @param errorMessage The error message.
         */
        void recordingFailed(String errorMessage);
    }

    /**
     * The main constructor.
     */
    public MediaRecorder() {
        muxersHashMap = new HashMap<String, MediaMuxerWrapper>();
        audioFilesHashMap = new HashMap<>();
        emptyAudioFilesHashMap = new HashMap<>();
    }

    /**
     * A constructor that initializes the instance based on the supplied arguments.
     *
     * @param context           The current context.
     * @param listener          The recorder listener.
     * @param preferredFilename The preferred filename.
     */
    public MediaRecorder(Context context, final MediaRecorderListener listener, String preferredFilename) {
        this();
        ffmpegBinary = installFFMpeg(context);
        this.listener = listener;
        this.preferredFilename = preferredFilename;
    }

    /**
     * Sets the video directory and builds the video path inside it.
     *
     * @param videoPath The video directory.
     */
    public void setVideoPath(String videoPath) {
        this.videoDirectory = videoPath;
        this.videoPath = getCaptureFile(this.videoDirectory, ".mp4").toString();
    }


    /**
     * Gets the video path.
     *
     * @return The video path.
     */
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Sets the media recorder listener.
     *
     * @param listener The media recorder listener.
     */
    public void setListener(final MediaRecorderListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the media encoder listener.
     *
     * @param listener The media encoder listener.
     */
    public void setEncoderListener(MediaEncoder.MediaEncoderListener listener) {
        encoderListener = listener;
    }

    /**
     * Gets the media recorder listener.
     *
     * @return The media recorder listener.
     */
    public MediaRecorderListener getListener() {
        return listener;
    }

    /**
     * Gets the recording progress status.
     *
     * @return True if recording.
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * Gets the video encoder.
     *
     * @return The video encoder.
     */
    public MediaVideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    /**
     * Sets the video output width.
     *
     * @param width The video output width.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Sets the video output height.
     *
     * @param height The video output height.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Starts the recording process.
     *
     * @param useMic True if the surface recorder should capture the audio as well, False if only the players will
     *               capture the audio.
     */
    public void startRecording(boolean useMic) {
        Log.d(TAG, "startRecording");

        if (recording == false) {
            // Every file directly inside videoDirectory is deleted before each start, not only
            // files from earlier recordings. Subdirectories that still hold files stay.
            cleanRecordingDirectory();
            muxersHashMap = new HashMap<String, MediaMuxerWrapper>();
            encodersToBeStopped = 0;
            audioFilesHashMap.clear();
            emptyAudioFilesHashMap.clear();
            discarted = false;

            try {
                // The capture goes to a temporary file with ".mp4" added to videoPath, which
                // already ends in ".mp4" (for example "name.mp4.mp4"). ffmpeg later writes the
                // final result to videoPath itself.
                MediaMuxerWrapper mediaMuxer = new MediaMuxerWrapper(videoPath + ".mp4");


                videoEncoder = new MediaVideoEncoder(mediaMuxer, encoderListener, width, height);
                muxersHashMap.put(mediaMuxer.getOutputPath(), mediaMuxer);
                if (useMic) {
                    new MediaAudioEncoder(mediaMuxer, encoderListener, MediaAudioEncoder.MediaSource.MIC);
                } else {
                    int count = 0;
                    Collection<MirageAudioPlayer> playerCollection = MirageAudioPlayer.getAllPlayers();

                    for (MirageAudioPlayer mirageAudioPlayer: playerCollection) {
                        MediaAudioEncoder mediaAudioEncoder = null;
                        MediaMuxerWrapper mediaMuxerWrapper;
                        String filePath = mirageAudioPlayer.getFilePath();
                        // Players that share a file path share one muxer and audio encoder, so
                        // each source is recorded once. The count runs across both player loops,
                        // so the files stay unique: "_0.m4a", "_1.m4a", and so on.
                        if (!muxersHashMap.containsKey(filePath)) {
                            mediaMuxerWrapper = new MediaMuxerWrapper(this.videoPath + "_" + count++ + ".m4a");
                            muxersHashMap.put(filePath, mediaMuxerWrapper);
                            mediaAudioEncoder = new MediaAudioEncoder(mediaMuxerWrapper, encoderListener, MediaAudioEncoder.MediaSource.STREAM);
                        } else {
                            // The reused encoder comes from the muxer created for the same path
                            // earlier in these loops.
                            mediaAudioEncoder = muxersHashMap.get(filePath).getAudioEncoder();
                        }
                        mirageAudioPlayer.setMediaAudioEncoder(mediaAudioEncoder);
                    }

                    Collection<MirageAndroidVideoPlayer> androidVideoPlayers = MirageAndroidVideoPlayer.getAllPlayers();
                    for (MirageAndroidVideoPlayer mirageVideoPlayer: androidVideoPlayers ) {
                        MediaAudioEncoder mediaAudioEncoder = null;
                        MediaMuxerWrapper mediaMuxerWrapper;
                        String filePath = mirageVideoPlayer.getFilePath();
                        if (!muxersHashMap.containsKey(filePath)) {
                            mediaMuxerWrapper = new MediaMuxerWrapper(this.videoPath + "_" + count++ + ".m4a");
                            muxersHashMap.put(filePath, mediaMuxerWrapper);
                            mediaAudioEncoder = new MediaAudioEncoder(mediaMuxerWrapper, encoderListener, MediaAudioEncoder.MediaSource.STREAM);
                        } else {
                            mediaAudioEncoder = muxersHashMap.get(filePath).getAudioEncoder();
                        }
                        mirageVideoPlayer.setMediaAudioEncoder(mediaAudioEncoder);
                    }
                }

                for (Map.Entry<String, MediaMuxerWrapper> entry : muxersHashMap.entrySet()) {
                    MediaMuxerWrapper mediaMuxerWrapper = entry.getValue();
                    mediaMuxerWrapper.prepare();
                    mediaMuxerWrapper.startRecording();
                }

                // Each muxer stands for encoders that report back through onEncoderStopped, plus
                // one more when the microphone encoder shares the video muxer. When this count
                // drops to zero, the final video is built. Change it if the set of encoders per
                // muxer changes.
                encodersToBeStopped = (useMic ? 1 : 0) + muxersHashMap.size();

                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.recordingStarted();
                        }
                    });
                }
            } catch (final Exception e) {
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.recordingFailed(e.getMessage());
                        }
                    });
                }
                return;
            }
            recording = true;
            startRecordingTime = System.currentTimeMillis();
        }
    }

    /**
     * Stops the recording process.
     */
    public void stopRecording() {
        stopRecording(false);
    }

    /**
     * Cancels the recording process.
     */
    public void cancelRecording() {
        stopRecording(true);
    }

    /**
     * Stops the recording process.
     *
     * @param cancel True if the process should be cancelled.
     */
    private void stopRecording(boolean cancel) {
        Log.d(TAG, "stopRecording");
        if (muxersHashMap == null) {
            recording = false;
            return;
        }
        discarted = cancel;
        audioFilesHashMap.clear();
        emptyAudioFilesHashMap.clear();
        videoEncoder = null;

        for (Map.Entry<String, MediaMuxerWrapper> entry:
                muxersHashMap.entrySet()) {
            MediaMuxerWrapper muxerWrapper = entry.getValue();
            // Only encoders with a positive start time recorded audio. The others go to
            // emptyAudioFilesHashMap, which keeps them out of the mix but still lets
            // removeTemporaryFiles delete their files.
            if (muxerWrapper.getAudioEncoder() != null && muxerWrapper.getAudioEncoder().getStartTime() > 0) {
                audioFilesHashMap.put(muxerWrapper.getOutputPath(), new Long(muxerWrapper.getAudioEncoder().getStartTime()));
            }
            else if (muxerWrapper.getAudioEncoder() != null) {
                emptyAudioFilesHashMap.put(muxerWrapper.getOutputPath(), new Long(muxerWrapper.getAudioEncoder().getStartTime()));
            }
            // The start times are read before each muxer is stopped.
            muxerWrapper.stopRecording();
        }
        // With the map set to null, a second stop call takes the early return above instead of
        // stopping the muxers again.
        muxersHashMap.clear();
        muxersHashMap = null;
        // The entries are reordered by encoder start time, earliest first, in a LinkedHashMap.
        // createFinalVideo then assigns ffmpeg input numbers and labels in that order.
        audioFilesHashMap = sortByValue(audioFilesHashMap);
    }

    /**
     * Creates the final video based on the recorded parts.
     *
     * @return True if the final video was successfully created.
     */
    public boolean createFinalVideo() {
        String[] audioFiles = new String[audioFilesHashMap.size()];
        long[] audioTimes = new long[audioFilesHashMap.size()];
        int i = 0;
        for (Map.Entry<String, Long> entry :
                audioFilesHashMap.entrySet()) {
            audioFiles[i] = entry.getKey();
            audioTimes[i] = entry.getValue();
            i++;
        }
        boolean ffmpegResult = false;
        try {
            long videoStart = startRecordingTime;

            String[] inputPartsArgs = new String[audioFiles.length * 2];
            int pos = 0;
            String adDelays = "";
            for (i = 0; i < audioFiles.length; i++) {
                inputPartsArgs[pos] = "-i";
                inputPartsArgs[pos + 1] = audioFiles[i];
                pos += 2;
                // The delay is in milliseconds from startRecordingTime, which is taken just after
                // all muxers start. For example, an audio file whose encoder started 1250 ms later
                // gives "adelay=1250|1250", with one value per stereo channel.
                long adelay = audioTimes[i] - videoStart;
                // A zero or negative delay is raised to 1 ms, so every input still gets an adelay
                // filter and a label.
                if (adelay <= 0)
                    adelay = 1;
                // Input 0 is the temporary video, so audio inputs are numbered from 1. Labels are
                // letters from 'a' (97) up, so two files give
                // "[1]adelay=1250|1250[a],[2]adelay=1|1[b],". Past 26 inputs the labels leave the
                // lowercase letters.
                adDelays += "[" + Integer.toString(i + 1) + "]" + "adelay=" + adelay +"|" + adelay + "[" + Character.toString((char)(i + 97)) + "],";
            }

            for (i = 0; i < audioFiles.length; i++) {
                adDelays += "[" + Character.toString((char)(i + 97)) + "]";
            }

            // After the loop, i equals the number of audio files. The whole graph for two files
            // ends "[a][b]amix=inputs=2:duration=longest:dropout_transition=0[a]", so the mix runs
            // as long as the longest delayed input.
            adDelays += "amix=inputs=" + i + ":duration=longest:dropout_transition=0[a]";

            String[] mediaExtractorPartArgs = new String[]{
                    ffmpegBinary,
                    "-y",
                    "-i",
                    videoPath + ".mp4"
            };

            String[] outdAudio = new String[]{"-c:a", "copy"};
            String[] outdVideo = new String[]{"-c:v", "copy"};

            // With no usable audio files, the temporary video is copied as is, audio included.
            // Otherwise only its video stream is kept and the mixed [a] stream replaces its audio.
            String[] mergeArgs = audioFiles.length > 0 ?
                    ArrayUtils.concat(mediaExtractorPartArgs, inputPartsArgs,
                            new String[]{"-filter_complex", "\"" + adDelays + "\"", "-async 100","-map","0:v","-map","[a]"}, outdVideo, new String[]{videoPath}) :
                    ArrayUtils.concat(mediaExtractorPartArgs, inputPartsArgs,
                        outdAudio, outdVideo, new String[]{videoPath});
            ffmpegResult = execProcess(mergeArgs);
            // Temporary files are deleted after ffmpeg returns, whatever its result. They are not
            // deleted when building the arguments throws.
            removeTemporaryFiles();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "**error FFMPEG***:" + e.getMessage());
        }
        return ffmpegResult;
    }

    /**
     * Removes all the temporary files.
     */
    public void removeTemporaryFiles() {
        File file = new File(videoPath +".mp4");
        if (file.exists()) {
            file.delete();
        }
        for ( Map.Entry<String, Long> entry :
                audioFilesHashMap.entrySet()) {
            file = new File(entry.getKey());
            if (file.exists()) {
                file.delete();
            }
        }
        for ( Map.Entry<String, Long> entry :
                emptyAudioFilesHashMap.entrySet()) {
            file = new File(entry.getKey());
            if (file.exists()) {
                file.delete();
            }
        }


    }

    /**
     * Helper class that handles file operations.
     */
    private class FileMover {

        InputStream inputStream;

        String destination;

        /**
         * Main constructor
         *
         * @param inputStream The file stream.
         * @param destination The destination.
         */
        public FileMover(InputStream inputStream, String destination) {
            this.inputStream = inputStream;
            this.destination = destination;
        }

        public void moveIt() throws IOException {

            File outputFile = new File(destination);
            try (InputStream input = inputStream; OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the stream. A zero-length read writes nothing and
                // the loop goes on.
                while ((len = input.read(buf)) >= 0) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
            }
        }
    }

    /**
     * Gets the capture file.
     *
     * @param path The directory path.
     * @param ext  The file extension.
     * @return The capture file.
     */
    public final File getCaptureFile(final String path, final String ext) {
        final File dir = new File(path);
        dir.mkdirs();
        if (dir.canWrite()) {
            // The name is preferredFilename when set, otherwise a timestamp to the second, so two
            // unnamed captures in the same second get the same name. null is returned when the
            // directory can't be written, so setVideoPath needs a writable directory.
            return new File(dir, ((preferredFilename != null ? preferredFilename : getDateTimeString())) + ext);
        }
        return null;
    }

    // The date time format.
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    /**
     * Gets the date/time string.
     *
     * @return The date/time string.
     */
    private static final String getDateTimeString() {
        final GregorianCalendar now = new GregorianCalendar();
        return dateTimeFormat.format(now.getTime());
    }

    /**
     * Sorts the map entries by value, in ascending order.
     */
    public static HashMap<String, Long> sortByValue(HashMap<String, Long> hm)
    {
        // Create a list from elements of HashMap
        List<Map.Entry<String, Long> > list =
                new LinkedList<Map.Entry<String, Long> >(hm.entrySet());

        // Sort the list
        Collections.sort(list, new Comparator<Map.Entry<String, Long> >() {
            public int compare(Map.Entry<String, Long> o1,
                               Map.Entry<String, Long> o2)
            {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        // put data from sorted list to hashmap
        HashMap<String, Long> temp = new LinkedHashMap<>();
        for (Map.Entry<String, Long> aa : list) {
            temp.put(aa.getKey(), aa.getValue());
        }
        return temp;
    }

    /**
     * The encoder was stopped callback.
     *
     * @return True if the entire recording was stopped.
     */
    public boolean onEncoderStopped() {
        // Only the decrement and the zero check are under the lock. The one-second wait and the
        // whole ffmpeg merge then run on the thread that stopped the last encoder.
        final boolean last;
        synchronized (sync) {
            last = --encodersToBeStopped == 0;
        }
        if (last) {
            if (listener != null) {
                if (!discarted) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Listener calls are posted to the main looper, so they run on the UI
                            // thread after this method may already have moved on.
                            listener.recordingProcessing(videoPath);
                        }
                    });
                    try {
                        // There is a fixed one-second pause between the processing notice and the
                        // merge.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (createFinalVideo()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.recordingStopped(videoPath);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.recordingFailed("Error processing video");
                            }
                        });
                    }
                } else {
                    // A cancelled recording builds no final video. It deletes videoPath and the
                    // temporaries, and reports recordingStopped with null instead of a path. Any
                    // failure here is ignored.
                    try {
                        File dir = new File(videoPath);
                        if (dir.exists()) {
                            dir.delete();
                        }
                        removeTemporaryFiles();
                    } catch (Exception e) {

                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.recordingStopped(null);
                        }
                    });

                }

            }
            // recording is cleared only once the last encoder has stopped, not when stopRecording
            // is called.
            recording = false;
            return true;
        }
        return false;
    }

    /**
     * Installs the FFmpeg binary from the assets and makes it executable.
     *
     * @param context The current context.
     * @return The installation path.
     */
    public String installFFMpeg(Context context) {
        // If the binary already exists and is executable, it is returned without copying or running
        // chmod again. A copy that failed or was never made executable is copied again.
        String ffMpegFile = "/data/data/" + context.getPackageName() + "/files/ffmpeg";
        if (new File(ffMpegFile).canExecute()) {
            return ffMpegFile;
        } else {
            try {
                InputStream inputStream = context.getAssets().open("ffmpeg/ffmpeg");
                FileMover moveFile = new FileMover(inputStream, ffMpegFile);
                moveFile.moveIt();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        String binary = "/data/data/" + context.getPackageName() + "/files/ffmpeg";

        // Mode 755 lets the copied asset be executed. A chmod failure is only logged, and the path
        // is returned anyway.
        String cmds[] = new String[]{"/system/bin/chmod", "755", binary};
        ProcessBuilder builder = new ProcessBuilder(cmds);

        try {
            Process process = builder.start();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return binary;
    }

    /**
     * Executes the FFmpeg process.
     *
     * @param cmd The command and its arguments, to be executed.
     * @return True if the process was correctly executed.
     */
    private boolean execProcess(String[] cmd) {

        StringBuilder commandStringBuilder = new StringBuilder();
        boolean executed = true;
        // cmd[0] is kept as the executable. The rest are joined with spaces and split again by
        // CommandLine, so an element holding a space, like "-async 100", becomes separate
        // arguments.
        for (int i = 1; i < cmd.length; i++)
            commandStringBuilder.append(cmd[i] + " ");
        String commandString = commandStringBuilder.toString();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();


        Executor executor = new DefaultExecutor();

        CommandLine cmdLine = new CommandLine(cmd[0]);
        cmdLine.addArguments(commandString, false);
        // Output is captured only when logging is on. Otherwise the executor's default stream
        // handling applies.
        if (ffmpegShowProcessLog)
            executor.setStreamHandler(new PumpStreamHandler(outputStream));
        int exitValue;
        try {
            exitValue = executor.execute(cmdLine);
        } catch (Exception e) {
            e.printStackTrace();
            exitValue = -1;
        }

        if (ffmpegShowProcessLog)
            Log.d(TAG, "ffmpeg output:" + outputStream.toString());
        return exitValue != 0 ? false : executed;

    }

    /**
     * Gets the cache directory path.
     *
     * @param context The current context.
     * @return The cache directory path.
     */
    public static File getVideoCacheDir(Context context) {
        // The directory is created on each call. mkdirs does nothing if it already exists.
        File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/_videos");
        cacheDir.mkdirs();
        return cacheDir;
    }

    /**
     * Returns the display width and height, subtracting the status bar height when the reported
     * height still contains it.
     *
     * @param context The current context.
     * @return The display width and height.
     */
    public static Point getDisplayDimensions(Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int widthWithSystemBar = displayMetrics.widthPixels;
        int heightWithSystemBar = displayMetrics.heightPixels;
        display.getRealMetrics(displayMetrics);
        int fullScreenHeight = displayMetrics.heightPixels;

        int statusBarHeight = getStatusBarHeight(context);
        int navBarHeight = getNavigationBarHeight(context);
        // If the real height equals the reported height, or differs from it only by the navigation
        // bar, the status bar is taken to be still counted and is subtracted. For example, real
        // 2340, reported 2214, nav bar 126 and status bar 63 give 2151.
        int heightWithoutSystemBar = (fullScreenHeight - heightWithSystemBar) == 0 || (fullScreenHeight - heightWithSystemBar) == navBarHeight ? heightWithSystemBar - statusBarHeight : heightWithSystemBar;
        return new Point(widthWithSystemBar, heightWithoutSystemBar);
    }

    /**
     * Get the status bar height of the device.
     *
     * @return The status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int result = 0;
        // A missing resource gives id 0, so the height stays 0.
        int resourceID = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceID > 0) {
            result = resources.getDimensionPixelSize(resourceID);
        }
        return result;
    }

    /**
     * Get the navigation bar height of the device.
     *
     * @return The navigation bar height.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int result = 0;
        // A missing resource gives id 0, so the height stays 0.
        int resourceID = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceID > 0) {
            result = resources.getDimensionPixelSize(resourceID);
        }
        return result;
    }

    /**
     * Cleans the recording directory.
     */
    private void cleanRecordingDirectory() {
        File dir = new File(videoDirectory);
        if (dir.exists() && dir.isDirectory()) {
            String[] filesList = dir.list();
            for (int i = 0; i < filesList.length; i++) {
                new File(dir,filesList[i]).delete();
            }
        }
    }
}
