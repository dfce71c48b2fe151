/*
 * Wraps one SoundPool with room for ten sounds and remembers the sound id each file path was
 * loaded under. Callers add a path once with addAudioFile and later play it by path. release frees
 * the pool and clears the reference, so it must be the last call made on the object.
 */
package com.priralin.sdk.utils;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;

public class MirageSoundPool {
    /**
     * Caps both the number of streams playing at once and, through hasRoomForNewAudio, the number
     * of files loaded.
     */
    private static final int SOUND_POOL_SIZE = 10;

    private SoundPool soundPool;

    private HashMap<String, Integer> files = new HashMap<>();

    public class NoMoreSpaceException extends RuntimeException {
        public NoMoreSpaceException() {
        }

        public NoMoreSpaceException(String message) {
            super(message);
        }
    }

    public MirageSoundPool() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            soundPool = new SoundPool.Builder().setMaxStreams(SOUND_POOL_SIZE).build();
        else
            soundPool = new SoundPool(SOUND_POOL_SIZE, AudioManager.STREAM_MUSIC, 0);
    }

    public void release() {
        soundPool.release();
        soundPool = null;
    }

    /**
     * Paths that were never added are ignored; a known one plays at full volume on both channels
     * with priority 0, no loop and normal rate.
     */
    public void play(String path) {
        int soundId = getAudioIdForFile(path);
        if (soundId != -1)
            soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    public boolean hasAudioFile(String path) {
        return files.containsKey(path);
    }

    private int getAudioIdForFile(String path) {
        return hasAudioFile(path) ? files.get(path) : -1;
    }

    public boolean hasRoomForNewAudio() {
        return files.size() < SOUND_POOL_SIZE;
    }

    public void addAudioFile(String path) throws NoMoreSpaceException {
        if (hasAudioFile(path)) return;
        if (!hasRoomForNewAudio()) throw new NoMoreSpaceException();

        // SoundPool.load returns an id straight away while the decoding finishes asynchronously.
        files.put(path, soundPool.load(path, 1));
    }
}
