package com.priralin.sdk.media.videoplayer;

/**
 * Receives the events of a BetterVideoPlayer, on the UI thread.
 */
public interface BetterVideoCallback {

    void onStarted(BetterVideoPlayer player);

    void onPaused(BetterVideoPlayer player);

    void onPreparing(BetterVideoPlayer player);

    /**
     * Called once the source is ready; playback starts right away only when the player has
     * auto-play set.
     */
    void onPrepared(BetterVideoPlayer player);

    /**
     * @param percent The buffered part of a streamed source, in percent.
     */
    void onBuffering(int percent);

    /**
     * Receives both failures to set up the source and errors during playback.
     */
    void onError(BetterVideoPlayer player, Exception e);

    void onCompletion(BetterVideoPlayer player);

    /**
     * The controls were shown or hidden.
     */
    void onToggleControls(BetterVideoPlayer player, boolean isShowing);

    /**
     * The back button of the controls was pressed.
     */
    void onBackPressed();
}
