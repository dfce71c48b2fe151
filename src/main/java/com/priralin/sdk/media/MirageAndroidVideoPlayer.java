/*
 * Manages one video source for an experience, building a MirageVideoPlayer and a
 * MirageVideoSurfaceView on demand and reading frames through getDataBuffer. The surface is added
 * to the activity root view and moved outside the visible area by negative margins. load flags
 * loading and runs playVideoInTexture on the UI thread, which resolves the path, creates the
 * player and surface, and prepares on a background thread. The frame callback then sizes the
 * surface, reports to the activity, and plays or loops. Instances sit in a static list, so they
 * can be found by internal id and released together, and experience pause and resume save a
 * position, tear down and reload.
 */
package com.priralin.sdk.media;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.priralin.sdk.base.MirageActivity;
import com.priralin.sdk.recording.encoders.MediaAudioEncoder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MirageAndroidVideoPlayer {
    private static final String TAG = "MirageAndroidVideoPlaye";

    /**
     * Every constructed instance is added here and stays until cleanAllPlayers. Lookups return the
     * first match, so a duplicate id hides later players.
     */
    private static ArrayList<MirageAndroidVideoPlayer> players = new ArrayList<MirageAndroidVideoPlayer>();
    /**
     * Request code for the fullscreen activity launched from playFullscreen.
     */
    public static int REQUEST_VIDEO_FULLSCREEN = 101;

    private String experienceName;
    private String experienceId;
    private String videoId;
    private int internalId;
    private String url;
    private MirageVideoPlayer videoPlayer = null;
    private MirageVideoSurfaceView videoSurfaceTexture = null;
    /**
     * Held weakly. It is applied to the current player when set, and to each player that
     * playVideoInTexture creates later.
     */
    private WeakReference<MediaAudioEncoder> mediaAudioEncoderWR;
    private boolean playImmediately;
    private boolean withLoop;
    private int videoWidth;
    private int videoHeight;
    /**
     * Milliseconds saved when the experience pauses. A value above 0 makes onExperienceResumed
     * reload and onPrepared start there, and it blocks looping until it is consumed.
     */
    private long startTimeAfterResumeExperience = 0L;
    /**
     * Guards load against a second call; cleared by resetMediaPlayer or when a load created no
     * player.
     */
    private boolean loading = false;

    public MirageAndroidVideoPlayer(int internalId , String videoId, String experienceName, String experienceId, String url) {
        this.setId(internalId);
        this.videoId = videoId;
        this.experienceName = experienceName;
        this.experienceId = experienceId;
        this.url = url;
        players.add(this);
    }

    private void setId(int internalId) {
        this.internalId = internalId;
    }

    private int getId(){
        return internalId;
    }

    public MirageVideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public void setMediaPlayer(MirageVideoPlayer vp) {
        this.videoPlayer = vp;
    }

    /**
     * Returns the backing array of the surface's byte buffer, or null when there is no surface or
     * no buffer.
     */
    public byte[] getDataBuffer(){
        if (videoSurfaceTexture != null && videoSurfaceTexture.getByteBuffer() != null){
            return videoSurfaceTexture.getByteBuffer().array();
        }

        return null;
    }

    /**
     * Linear scan that returns null when no registered player has the id.
     */
    public static MirageAndroidVideoPlayer getVideoPlayer(int videoPlayerId){
        for (MirageAndroidVideoPlayer p : players) {
            if (p.getId() == videoPlayerId){
                return p;
            }
        }
        return null;
    }

    public String getFilePath(){
        return url;
    }

    public void setMediaAudioEncoder(MediaAudioEncoder mediaAudioEncoder){
        mediaAudioEncoderWR = new WeakReference<>(mediaAudioEncoder);
        if (videoPlayer != null)
            videoPlayer.setMediaAudioEncoder(mediaAudioEncoderWR.get());
    }

    public static ArrayList<MirageAndroidVideoPlayer> getAllPlayers(){
        return players;
    }

    public static void cleanAllPlayers(){
        // Release failures are swallowed so one broken player does not stop the rest. Afterwards
        // the list is empty and every id lookup returns null.
        for (MirageAndroidVideoPlayer mvp : players) {
            if (mvp.videoPlayer != null){
                Log.d(TAG,"cleaning video player:" + mvp.videoPlayer);
                try {
                    mvp.videoPlayer.release();
                }catch (Exception e){

                }
                mvp.videoPlayer = null;
            }
        }
        players.clear();
    }

    /**
     * The fullscreen result is in milliseconds while seek takes the fraction of the duration,
     * e.g. 2500 ms of a 10000 ms video becomes 0.25.
     */
    public void restoreFromFullscreen(int timeInMs){
        if (videoPlayer != null) {
            videoPlayer.seek((float) timeInMs / videoPlayer.getDuration());
        }
    }

    public void playFullscreen(){

        Intent i = new Intent(getActivity(), MediaFullscreenVideoPlayerActivity.class);
        i.putExtra(MediaFullscreenVideoPlayerActivity.VIDEO_URL, url);
        // The current position is sent so fullscreen starts where inline playback stood; it is 0
        // when no player exists.
        i.putExtra(MediaFullscreenVideoPlayerActivity.VIDEO_TIME_IN_MS, videoPlayer != null ? (int) videoPlayer.getCurrentPosition() : 0);
        i.putExtra(MediaFullscreenVideoPlayerActivity.VIDEO_PLAYER_INTERNAL_ID,internalId);
        // Launched from the shared activity, so the result comes back to it tagged with
        // REQUEST_VIDEO_FULLSCREEN.
        getActivity().startActivityForResult(i, REQUEST_VIDEO_FULLSCREEN);

    }

    public boolean isPlaying(){
        return videoPlayer != null ? videoPlayer.isPlaying() : false;
    }

    public boolean isPaused(){
        return videoPlayer != null ? videoPlayer.isPaused() : false;
    }

    public void stop(){
        Log.d(TAG,"stop:" + videoPlayer);
        if (videoPlayer != null){
            videoPlayer.stop();
        }
    }


    public void onExperienceResumed(){
        // Reloads only when onExperiencePaused saved a position, using the flags and size from the
        // last load. If the experience paused at 12000 ms, the reload plays from 12000 once
        // prepared.
        if (startTimeAfterResumeExperience > 0){
            load(playImmediately,withLoop, videoWidth, videoHeight);
        }
    }

    public void onExperiencePaused(){
        // A player that is already paused keeps the earlier saved value, possibly 0, so it is not
        // reloaded on resume.
        if (videoPlayer != null && !videoPlayer.isPaused()){
            startTimeAfterResumeExperience = videoPlayer.getCurrentPosition();
        }
        Log.d(TAG,"experience paused with video player at:" + startTimeAfterResumeExperience);
        resetMediaPlayer();
    }


    public void play(){
        Log.d(TAG,"play:" + videoPlayer);
        if (videoPlayer != null) {
            // resume continues after a pause, while play is used for a fresh start.
            if (videoPlayer.isPaused()){
                videoPlayer.resume();
            } else {
                videoPlayer.play();
            }
        }
    }

    public void pause(){
        Log.d(TAG,"pause:" + videoPlayer);
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }


    public void unload(){
        Log.d(TAG,"unload:" + videoPlayer);
        // Clearing the saved position means a later experience resume will not reload this video.
        startTimeAfterResumeExperience = 0;
        resetMediaPlayer();
    }

    public int getVideoWidth(){
        // Prefers the surface size, then the player size, and returns 1 when neither exists.
        return videoSurfaceTexture!=null?videoSurfaceTexture.getWidth():videoPlayer!=null?videoPlayer.getWidth():1;
    }

    public int getVideoHeight(){
        return videoSurfaceTexture!=null?videoSurfaceTexture.getHeight():videoPlayer!=null?videoPlayer.getHeight():1;
    }

    private MirageActivity getActivity(){
        return MirageActivity.INSTANCE;
    }

    private void resetMediaPlayer(){
        Log.d(TAG,"reseting media player:" + videoPlayer);
        // loading clears at once, while the view removal and release wait for the UI thread. The
        // fields stay set until that runnable runs.
        loading = false;
        try {
            // Teardown happens only when both surface and player exist and the surface has a
            // ViewGroup parent; otherwise the fields are left as they are.
            if (videoSurfaceTexture != null && videoPlayer != null) {
                if (videoSurfaceTexture.getParent() instanceof ViewGroup) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the state may have changed between posting the
                            // runnable and running it.
                            if (videoSurfaceTexture != null && videoSurfaceTexture.getParent() != null){
                                ViewGroup vg = (ViewGroup)videoSurfaceTexture.getParent();
                                if (vg != null)
                                    vg.removeView(videoSurfaceTexture);
                            }
                            videoSurfaceTexture = null;
                            if (videoPlayer != null)
                                videoPlayer.release();
                            videoPlayer = null;
                        }
                    });

                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a player exists. Errors are sent through onVideoLoadingError when there
     * is no URL, a remote URL has no network or a local file is not found.
     */
    public void playVideoInTexture(final boolean playImmediately, final boolean withLoop, final int videoWidth, final int videoHeight){
        // An existing player means the video is already loaded, so unload must run before loading
        // again.
        if (videoPlayer != null)
            return;

        if (url == null){
            getActivity().onVideoLoadingError(videoId, "");
            return;
        }

        if (url.toLowerCase().startsWith("http") && !getActivity().isInternetAvailable()){
            getActivity().onVideoLoadingError(videoId, url);
            return;
        }

        try {

            String realUrl = null;
            if (url != null) {
                // Local paths are tried in order: as given, then localDbs/experienceName/url, then
                // base/experienceId/url, then localDbs/experienceName/fileName. For
                // "videos/intro.mp4", the last try is "<localDbs>/<experienceName>/intro.mp4", and
                // if that fails the activity gets a loading error.
                if (!url.toLowerCase().startsWith("http")) {
                    File f = new File(url);
                    if (f.exists()) {
                        realUrl = url;
                    } else {
                        // Check within downloaded content
                        String baseAbsolutePath = getActivity().getSimulation().getBaseAbsolutePath();
                        String localDbDirPath = getActivity().getSimulation().getLocalDbsDirectory();
                        f = new File(localDbDirPath + "/" + experienceName + "/" + url);
                        if (f.exists()) {
                            realUrl = localDbDirPath + "/" + experienceName + "/" + url;
                        } else {
                            f = new File(baseAbsolutePath + "/" + experienceId + "/" + url);
                            if (f.exists()) {
                                realUrl = baseAbsolutePath + "/" + experienceId + "/" + url;
                            } else {
                                String fileName = url.substring(url.lastIndexOf('/') + 1);
                                f = new File(localDbDirPath + "/" + experienceName + "/" + fileName);
                                if (f.exists())
                                    realUrl = localDbDirPath + "/" + experienceName + "/" + fileName;
                                else {
                                    getActivity().onVideoLoadingError(videoId, url);
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    realUrl = url;
                }
            } else {
                getActivity().onVideoLoadingError(videoId, "");
                return;
            }

            final String videoUrl = realUrl;

            videoPlayer = new MirageVideoPlayer(new MirageVideoPlayer.FrameCallback() {
                @Override
                public void onPrepared() {
                    // The player may have been reset before prepare finished.
                    if (videoPlayer == null){
                        return;
                    }
                    // The decoded size replaces the size given to load, so the surface is resized
                    // to match the video.
                    MirageAndroidVideoPlayer.this.videoWidth = videoPlayer.getWidth();
                    MirageAndroidVideoPlayer.this.videoHeight = videoPlayer.getHeight();
                    updateSourceface();
                    getActivity().onVideoLoadingEnded(videoId, videoUrl);
                    Log.d(TAG,"about to play video player:" + videoPlayer + " at:" + startTimeAfterResumeExperience);
                    // Starts at the resume position if one was saved, or at once if asked to, then
                    // clears it so loops start from the beginning.
                    if (playImmediately || startTimeAfterResumeExperience > 0)
                        videoPlayer.play(startTimeAfterResumeExperience);
                    startTimeAfterResumeExperience = 0;
                }

                @Override
                public void onFinished() {
                    // Loops only when nothing is waiting to resume; restarting reuses the same
                    // player object by release and prepare, and plays on as it was playing.
                    if (videoPlayer != null && withLoop && startTimeAfterResumeExperience == 0) {
                        // Restart
                        getActivity().onVideoLoadingStarted(videoId, videoUrl);
                        videoPlayer.release();
                        videoPlayer.prepare();
                        videoPlayer.play();
                    } else {
                        // When not looping, or when a resume position is pending, the player is
                        // torn down and the end is reported.
                        resetMediaPlayer();
                        getActivity().onVideoEnded(videoId, videoUrl);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.d(TAG,"video player error:" + videoPlayer + " e:" + e.getMessage());
                    e.printStackTrace();
                    // The error is logged and the player torn down through resetMediaPlayer.
                    resetMediaPlayer();
                }
            });

            if (mediaAudioEncoderWR != null && mediaAudioEncoderWR.get() != null)
                videoPlayer.setMediaAudioEncoder(mediaAudioEncoderWR.get());

            videoPlayer.setVideoPath(realUrl);

            videoSurfaceTexture = new MirageVideoSurfaceView(null, getActivity(), videoPlayer);
            // Starts at 0x0. updateSourceface then sets it to videoWidth x videoHeight with
            // matching negative margins, so 640x360 gives margins of -640 and -360, above and left
            // of the root's origin.
            RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(0, 0);

            // Index 0 places the surface beneath the root view's other children.
            getActivity().getRootView().addView(videoSurfaceTexture,0,rLayoutParams);

            updateSourceface();

            getActivity().onVideoLoadingStarted(videoId, url);

            // call prepare
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoPlayer.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread and applies the layout only while the surface is still a direct child
     * of the root view.
     */
    public void updateSourceface(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams rLayoutParams;

                rLayoutParams = new RelativeLayout.LayoutParams(videoWidth,videoHeight);
                rLayoutParams.setMargins(-videoWidth,-videoHeight,0,0);

                MirageActivity a = getActivity();
                if (videoSurfaceTexture != null && videoSurfaceTexture.getParent() == a.getRootView())
                    a.getRootView().updateViewLayout(videoSurfaceTexture,rLayoutParams);
            }
        });
    }

    public void load(final boolean playImmediately, final boolean withLoop, final int videoWidth, final int videoHeight) {

        // A second load while one is pending only repeats the loading-started callback.
        if (loading) {
            getActivity().onVideoLoadingStarted(videoId, url);
            return;
        }

        loading = true;

        // Stored so onExperienceResumed can reload with the same settings.
        this.playImmediately = playImmediately;
        this.withLoop = withLoop;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playVideoInTexture(playImmediately,withLoop, videoWidth, videoHeight);
                // A load that made no player may be tried again.
                if (videoPlayer == null)
                    loading = false;
            }
        });

    }




}
