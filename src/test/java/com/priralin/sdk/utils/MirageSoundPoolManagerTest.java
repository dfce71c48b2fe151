/*
 * Robolectric tests of MirageSoundPoolManager and MirageSoundPool. A pool holds ten distinct paths
 * and throws NoMoreSpaceException on an eleventh. The manager adds pools in turn as they fill,
 * plays a path from the pool that holds it, and drops all pools on release. The private pools and
 * soundPool fields are read by reflection to check this.
 */
package com.priralin.sdk.utils;

import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MirageSoundPoolManagerTest {

    @Test
    public void soundsFillTenSlotPoolsInTurnAndEachPathTakesOneSlot() throws Exception {
        MirageSoundPoolManager manager = MirageSoundPoolManager.getInstance();
        // The manager is a shared instance, so it is released first to clear any pools left by
        // another test.
        manager.release();
        // Every path is added twice; the second round must take no new slots, so 25 paths fill
        // pools of 10, 10 and 5.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 25; i++) {
                manager.addAudioFile("/sounds/" + i + ".ogg");
            }
        }

        List<MirageSoundPool> pools = pools(manager);
        assertEquals(3, pools.size());
        for (int i = 0; i < 25; i++) {
            for (int p = 0; p < pools.size(); p++) {
                // Path i is expected only in pool i/10; for example, path 14 is only in pool 1.
                assertEquals(i + " in pool " + p, p == i / 10, pools.get(p).hasAudioFile("/sounds/" + i + ".ogg"));
            }
        }
        assertFalse(pools.get(1).hasRoomForNewAudio());
        assertTrue(pools.get(2).hasRoomForNewAudio());

        // Played from the pool that holds it; an unknown path plays nothing.
        manager.play("/sounds/14.ogg");
        manager.play("/sounds/unknown.ogg");
        // The SoundPool shadow records played paths, which shows that path 14 went to pool 1's
        // SoundPool and not to pool 0's.
        assertTrue(shadowOf(soundPool(pools.get(1))).wasPathPlayed("/sounds/14.ogg"));
        assertFalse(shadowOf(soundPool(pools.get(0))).wasPathPlayed("/sounds/14.ogg"));

        manager.release();
        assertTrue(pools(manager).isEmpty());
    }

    @Test
    public void aFullPoolTakesAKnownPathAgainButRefusesANewOne() {
        MirageSoundPool pool = new MirageSoundPool();
        for (int i = 0; i < 10; i++) {
            pool.addAudioFile("/sounds/" + i + ".ogg");
        }
        // Adding a path the full pool already holds must not throw; only a new path is refused.
        pool.addAudioFile("/sounds/3.ogg");
        try {
            pool.addAudioFile("/sounds/10.ogg");
            fail("an eleventh sound was added");
        } catch (MirageSoundPool.NoMoreSpaceException expected) {
        }
        // A refused add must leave nothing behind in the pool.
        assertFalse(pool.hasAudioFile("/sounds/10.ogg"));
        pool.release();
    }

    @SuppressWarnings("unchecked")
    private static List<MirageSoundPool> pools(MirageSoundPoolManager manager) throws Exception {
        // These helpers look up private fields by name, so renaming pools or soundPool breaks them
        // only at run time.
        Field pools = MirageSoundPoolManager.class.getDeclaredField("pools");
        pools.setAccessible(true);
        return (List<MirageSoundPool>) pools.get(manager);
    }

    private static SoundPool soundPool(MirageSoundPool pool) throws Exception {
        Field soundPool = MirageSoundPool.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        return (SoundPool) soundPool.get(pool);
    }
}
