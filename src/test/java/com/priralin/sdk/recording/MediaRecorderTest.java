/*
 * Tests the recorder on its own. recorder() builds one whose listener appends each callback as a
 * string, with encoder stops passed back to onEncoderStopped; tests start and stop it and then
 * wait for the events. The merge runs the program at ffmpegBinary, and fakeFfmpeg points that at a
 * shell script that saves its arguments, so tests can read the exact command. With no program set,
 * or with one that exits non-zero, a stop reports "processing" and then a failure. Audio players
 * that play during a recording feed per-path muxers, whose encoder start times set each track's
 * delay.
 */
package com.priralin.sdk.recording;

import android.app.Application;
import android.media.MediaFormat;

import com.priralin.sdk.media.MirageAudioPlayer;
import com.priralin.sdk.recording.encoders.MediaEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.priralin.sdk.base.VideoRecordingTest.field;
import static com.priralin.sdk.base.VideoRecordingTest.waitUntil;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the listener is called from recording threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void cleanUp() {
        MirageAudioPlayer.cleanAllPlayers();
    }

    private MediaRecorder recorder() {
        final MediaRecorder recorder = new MediaRecorder(app, new MediaRecorder.MediaRecorderListener() {
            public void recordingStarted() { events.add("started"); }
            public void recordingProcessing(String path) { events.add("processing " + path); }
            public void recordingStopped(String path) { events.add("stopped " + path); }
            public void recordingFailed(String message) { events.add("failed " + message); }
        }, "clip");
        // getVideoPath, read after this, gives the name that the events and the merge arguments
        // use, with suffixes such as ".mp4" and "_0.m4a" for the intermediate files.
        recorder.setVideoPath(MediaRecorder.getVideoCacheDir(app).getAbsolutePath());
        // As MirageActivity's encoder listener does.
        recorder.setEncoderListener(new MediaEncoder.MediaEncoderListener() {
            public void onPrepared(MediaEncoder encoder) { }
            public void onStopped(MediaEncoder encoder) { recorder.onEncoderStopped(); }
        });
        recorder.setWidth(320);
        recorder.setHeight(240);
        return recorder;
    }

    /** Stands for the ffmpeg program the app would install: writes its arguments, one a line, next to itself. */
    private File fakeFfmpeg(MediaRecorder recorder) throws Exception {
        File program = new File(app.getCacheDir(), "ffmpeg");
        try (FileWriter out = new FileWriter(program)) {
            // Writes each argument on its own line to the program's path plus ".args", the file
            // this method returns.
            out.write("#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > \"$0.args\"\n");
        }
        program.setExecutable(true);
        Field binary = MediaRecorder.class.getDeclaredField("ffmpegBinary");
        binary.setAccessible(true);
        // Set by reflection after construction, so the merge step runs this script.
        binary.set(recorder, program.getPath());
        return new File(program.getPath() + ".args");
    }

    @Test
    public void mixesThePlayersSoundInTheOrderItStartedWithItsDelay() throws Exception {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/a.m4a"), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[16384]);
        // The second track differs in rate and channel count: 22050 Hz, mono.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/b.m4a"), MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1), new byte[16384]);
        MirageAudioPlayer first = new MirageAudioPlayer("/media/a.m4a", 1);
        MirageAudioPlayer second = new MirageAudioPlayer("/media/b.m4a", 2);
        MediaRecorder recorder = recorder();
        File args = fakeFfmpeg(recorder);
        String video = recorder.getVideoPath();

        recorder.startRecording(false);
        // The second player's sound starts first, the first player's about 400 ms later.
        Map<String, MediaMuxerWrapper> muxers = field(recorder, MediaRecorder.class, "muxersHashMap");
        second.play(false);
        // Each wait makes sure a player's audio encoder has a start time before the next step, so
        // the two start times are at least the 400 ms sleep apart.
        waitUntil(() -> muxers.get("/media/b.m4a").getAudioEncoder().getStartTime() > 0);
        Thread.sleep(400);
        first.play(false);
        waitUntil(() -> muxers.get("/media/a.m4a").getAudioEncoder().getStartTime() > 0);
        recorder.stopRecording();
        // Three events mark the end: started, processing and stopped.
        waitUntil(() -> events.size() >= 3 && !recorder.isRecording());

        assertEquals(Arrays.asList("started", "processing " + video, "stopped " + video), events);
        List<String> command = Files.readAllLines(args.toPath());
        // Index 8, the filter graph, is skipped here and matched below; the audio inputs follow
        // the video in the order they started, "_1.m4a" before "_0.m4a".
        assertEquals(Arrays.asList("-y", "-i", video + ".mp4", "-i", video + "_1.m4a", "-i", video + "_0.m4a", "-filter_complex"),
                command.subList(0, 8));
        assertEquals(Arrays.asList("-async", "100", "-map", "0:v", "-map", "[a]", "-c:v", "copy", video),
                command.subList(9, command.size()));
        // Each input gets the same delay on both channels, the two are mixed over the longest one,
        // and the later input's delay must be the larger.
        Matcher graph = Pattern.compile("\\[1\\]adelay=(\\d+)\\|\\1\\[a\\],\\[2\\]adelay=(\\d+)\\|\\2\\[b\\],"
                + "\\[a\\]\\[b\\]amix=inputs=2:duration=longest:dropout_transition=0\\[a\\]").matcher(command.get(8));
        assertTrue(command.get(8), graph.matches());
        assertTrue(command.get(8), Long.parseLong(graph.group(2)) > Long.parseLong(graph.group(1)));
        // The intermediate video and audio files are gone after the merge.
        assertFalse(new File(video + ".mp4").exists() || new File(video + "_0.m4a").exists() || new File(video + "_1.m4a").exists());
    }

    @Test
    public void failsWithoutTheFfmpegProgram() throws Exception {
        // No fakeFfmpeg here, so the merge has no program to run.
        MediaRecorder recorder = recorder();
        String video = recorder.getVideoPath();
        recorder.startRecording(false);
        assertTrue(recorder.isRecording());
        recorder.stopRecording();
        waitUntil(() -> events.size() >= 3 && !recorder.isRecording());

        assertEquals(Arrays.asList("started", "processing " + video, "failed Error processing video"), events);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void startsAgainAfterAFailedStartAndAfterAStop() throws Exception {
        MediaRecorder recorder = recorder();
        String video = recorder.getVideoPath();
        Field path = MediaRecorder.class.getDeclaredField("videoPath");
        path.setAccessible(true);
        // A path inside a directory that does not exist makes the start fail, reported as the
        // first event.
        path.set(recorder, new File(app.getCacheDir(), "missing/clip.mp4").getPath());
        recorder.startRecording(false);
        assertTrue(waitUntil(() -> events.size() >= 1));
        assertTrue(events.get(0), events.get(0).startsWith("failed "));
        assertFalse(recorder.isRecording());

        path.set(recorder, video);
        for (int i = 0; i < 2; i++) {
            recorder.startRecording(false);
            assertTrue(recorder.isRecording());
            recorder.stopRecording();
            // One failed start plus three events per round: 4 after the first round, 7 after the
            // second.
            int count = 4 + 3 * i;
            assertTrue(waitUntil(() -> events.size() >= count && !recorder.isRecording()));
        }
        List<String> once = Arrays.asList("started", "processing " + video, "failed Error processing video");
        assertEquals(once, events.subList(1, 4));
        assertEquals(once, events.subList(4, 7));
    }

    @Test
    public void reportsAMergeThatFfmpegFailsAsFailed() throws Exception {
        MediaRecorder recorder = recorder();
        fakeFfmpeg(recorder);
        // Rewrites the script so it exits with status 1; writing over the existing file keeps its
        // execute bit.
        Files.write(new File(app.getCacheDir(), "ffmpeg").toPath(), "#!/bin/sh\nexit 1\n".getBytes());
        recorder.startRecording(false);
        recorder.stopRecording();
        waitUntil(() -> events.size() >= 3 && !recorder.isRecording());

        assertEquals(Arrays.asList("started", "processing " + recorder.getVideoPath(), "failed Error processing video"), events);
    }

    @Test
    public void sortByValueOrdersTheEntriesByAscendingValue() {
        HashMap<String, Long> times = new HashMap<>();
        times.put("a", 20L);
        times.put("b", 30L);
        times.put("c", 10L);
        // Values 10, 20 and 30 order the keys c, a, b.
        assertEquals(Arrays.asList("c", "a", "b"), new ArrayList<>(MediaRecorder.sortByValue(times).keySet()));
    }
}
