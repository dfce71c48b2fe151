package com.priralin.apps.milkaapp.domain.managers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExperienceManagerTest {

    /**
     * Template ids: the map always gets map_experience1; a target gets experience1 to experience8; a winner
     * gets its prize's set, and an unknown prize id falls back to a random target.
     */
    @Test
    public void templateIds() {
        // A singleton, so any state it keeps is shared with every other test in the run.
        ExperienceManager manager = ExperienceManager.getInstance();
        assertEquals(set("map_experience1"), ids(manager, -1));
        Set<String> targets = set("experience1", "experience2", "experience3", "experience4",
                "experience5", "experience6", "experience7", "experience8");
        // A set that never comes up fails the equality; with eight ids one is missed in 400 draws
        // with chance about (7/8)^400, near 1e-23.
        assertEquals(targets, ids(manager, 0));
        assertEquals(set("experience2", "experience8"), ids(manager, 1));
        assertEquals(set("experience5", "experience7"), ids(manager, 2));
        assertEquals(set("experience6", "experience9", "experience10"), ids(manager, 3));
        assertEquals(set("experience1", "experience3", "experience4"), ids(manager, 4));
        // 5 is past the prize ids with sets of their own, so it gets the full target set.
        assertEquals(targets, ids(manager, 5));
    }

    /** Every id given over 400 draws: -1 the map's, 0 a random target's, else the winner's of that prize. */
    private static Set<String> ids(ExperienceManager manager, int prizeId) {
        Set<String> ids = new HashSet<>();
        // 400 draws make a missed id practically impossible even for the eight-id set.
        for (int i = 0; i < 400; i++) {
            ids.add(prizeId < 0 ? manager.getMapRandomTemplateId()
                    : prizeId == 0 ? manager.getTargetRandomTemplateId() : manager.getTargetWinnerTemplateId(prizeId));
        }
        return ids;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
