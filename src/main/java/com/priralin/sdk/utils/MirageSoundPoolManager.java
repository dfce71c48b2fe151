/*
 * Process-wide registry that spreads loaded sounds over as many MirageSoundPool objects as needed,
 * each holding up to ten. addAudioFile first checks every pool for the path, then fills the first
 * pool with room or creates a new one; play finds the pool that owns the path and plays it there.
 * release frees every pool and starts over with an empty list.
 */
package com.priralin.sdk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MirageSoundPoolManager {
    private static MirageSoundPoolManager instance;

    private List<MirageSoundPool> pools = new ArrayList<>();

    private MirageSoundPoolManager() {
    }

    public static MirageSoundPoolManager getInstance() {
        return instance == null ? instance = new MirageSoundPoolManager() : instance;
    }

    public void release() {
        Iterator<MirageSoundPool> it = pools.iterator();
        while (it.hasNext()) {
            MirageSoundPool pool = it.next();
            pool.release();
        }
        pools.clear();
        pools = new ArrayList<>();
    }

    public void play(String path) {
        MirageSoundPool pool = findAudioInPool(path);
        if (pool == null) return;
        pool.play(path);
    }

    /**
     * pool is reset to null after each pool that does not match, so a miss returns null instead of
     * the last pool checked.
     */
    private MirageSoundPool findAudioInPool(String path) {
        Iterator<MirageSoundPool> it = pools.iterator();
        MirageSoundPool pool = null;
        while (it.hasNext()) {
            pool = it.next();
            if (pool.hasAudioFile(path))
                break;
            pool = null;
        }
        return pool;
    }

    /**
     * Example: with pools holding 10 and 4 sounds the second one is chosen; when every pool is
     * full, a new one is appended and returned.
     */
    private MirageSoundPool getSoundPoolForNewAudio() {
        Iterator<MirageSoundPool> it = pools.iterator();
        MirageSoundPool pool = null;
        while (it.hasNext()) {
            pool = it.next();
            if (pool.hasRoomForNewAudio())
                break;
            pool = null;
        }

        if (pool == null) {
            pool = new MirageSoundPool();
            pools.add(pool);
        }

        return pool;
    }

    /**
     * A path already loaded anywhere is ignored, so each path lives in at most one pool, and since
     * the chosen pool always has room, MirageSoundPool's NoMoreSpaceException does not arise here.
     */
    public void addAudioFile(String path) {
        MirageSoundPool pool = findAudioInPool(path);
        if (pool != null) return;

        pool = getSoundPoolForNewAudio();
        pool.addAudioFile(path);
    }
}
