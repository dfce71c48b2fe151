/*
 * Tests JSON conversion of Experience. A parse, serialize and parse chain must keep every field,
 * keys never set must not be written back, and a missing title must throw JSONException.
 */
package com.priralin.apps.milkaapp.domain;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ExperienceTest {

    /** toJSON and the JSON constructor are inverses: every field, the scan date to the millisecond. */
    @Test
    public void jsonRoundTripKeepsEveryField() throws JSONException {
        // Each value differs from a default, with both flags true and a nonzero millisecond part,
        // so a dropped field shows up as a failure.
        JSONObject json = new JSONObject()
                .put("id", "Milka-Bis-45g").put("title", "Bis").put("subtitle", "45 g")
                .put("thumbnail_url", "https://127.0.0.1/t.png").put("lastScanDate", 1500000000123L)
                .put("favorite", true).put("draft", true);

        // Reading, writing and reading again checks both directions at once.
        Experience experience = new Experience(new Experience(json).toJSON());
        assertEquals("Milka-Bis-45g", experience.getId());
        assertEquals("Bis", experience.getTitle());
        assertEquals("45 g", experience.getSubtitle());
        assertEquals("https://127.0.0.1/t.png", experience.getThumbnailUrl());
        // The trailing 123 checks that milliseconds survive, not only seconds.
        assertEquals(1500000000123L, experience.getLastScanDate().getTime());
        assertTrue(experience.isFavorite());
        assertTrue(experience.isDraft());
    }

    /** Only id and title are required: absent optional keys stay absent through a round trip; a missing title throws. */
    @Test
    public void optionalKeysStayAbsentAndRequiredOnesThrow() throws JSONException {
        // No scan date is given; the test only asks that whatever value the constructor sets
        // survives the round trip.
        Experience experience = new Experience(new JSONObject().put("id", "e1").put("title", "T"));
        JSONObject json = experience.toJSON();
        assertFalse(json.has("subtitle"));
        assertFalse(json.has("thumbnail_url"));
        Experience back = new Experience(json);
        assertNull(back.getSubtitle());
        assertNull(back.getThumbnailUrl());
        // A missing favorite key reads as false.
        assertFalse(back.isFavorite());
        assertEquals(experience.getLastScanDate(), back.getLastScanDate());

        try {
            new Experience(new JSONObject().put("id", "e1"));
            // This line runs only if the constructor returned; the expected JSONException skips
            // it.
            fail("An experience without a title was read");
        } catch (JSONException expected) {
        }
    }
}
