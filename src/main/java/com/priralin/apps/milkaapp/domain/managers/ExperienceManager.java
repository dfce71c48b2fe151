/*
 * Keeps an in-memory map of experiences keyed by id. The map is filled from SharedPreferences when
 * the single instance is first created and is written back only when saveAll or saveExperiences is
 * called. The whole collection is stored as one JSON array string under one preferences key:
 * Experience.toJSON produces each element, and the Experience JSON constructor reads it back. A
 * change to an experience survives a restart only if saveAll runs afterwards. The second half
 * builds template ids by joining a prefix with a number, either random or chosen from a fixed set
 * for a prize.
 */
package com.priralin.apps.milkaapp.domain.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.priralin.apps.milkaapp.MilkaAppApplication;
import com.priralin.apps.milkaapp.domain.Experience;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceManager {

    //Singleton instance
    private static ExperienceManager instance = null;

    //Experiences storage
    private Map<String, Experience> allExperiences;

    /**
     * The first call creates the instance and loads stored experiences, so
     * MilkaAppApplication.getContext() must already return a context by then.
     */
    public static ExperienceManager getInstance() {
        if (instance == null) {
            instance = new ExperienceManager();
        }
        return instance;
    }

    private ExperienceManager() {
        allExperiences = new HashMap<>();
        loadAll();
    }

    public List<Experience> getAllExperiences() {
        // Returns a new list, so changing it leaves the map untouched; the Experience objects
        // themselves are shared, and the order follows HashMap iteration, not insertion.
        return new ArrayList<>(allExperiences.values());
    }

    public List<Experience> getFavoriteExperiences() {
        //Filter favorite only experiences
        List<Experience> favExperiences = new ArrayList<>();
        for (Experience experience : allExperiences.values()) {
            if (experience.isFavorite()) {
                favExperiences.add(experience);
            }
        }
        return favExperiences;
    }

    public Experience getExperience(String id) {
        return allExperiences.get(id);
    }

    /**
     * Keyed by id, so adding an experience whose id is already present replaces the earlier one;
     * addExperience and updateExperience act the same.
     */
    public void addExperience(Experience experience) {
        allExperiences.put(experience.getId(), experience);
    }

    public void updateExperience(Experience experience) {
        allExperiences.put(experience.getId(), experience);
    }

    public void saveAll() {
        saveExperiences();
    }

    public void saveExperiences() {
        try {
            JSONArray experienceJsonList = new JSONArray();
            for (Experience experience : getAllExperiences()) {
                JSONObject experienceObj = experience.toJSON();
                experienceJsonList.put(experienceObj);
            }

            // When there are no experiences nothing is written, so any array stored earlier stays
            // in preferences.
            if (experienceJsonList.length() > 0) {
                SharedPreferences pref = MilkaAppApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(PREFERENCES_EXPERIENCES, experienceJsonList.toString());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        } catch (JSONException e) {
            // A failure while building the array is only printed; nothing is written, since the
            // editor is used only after the loop completes.
            e.printStackTrace();
        }
    }

    public void loadAll() {
        loadExperiences();
    }

    private void loadExperiences() {
        SharedPreferences pref = MilkaAppApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String serializedExperiences = pref.getString(PREFERENCES_EXPERIENCES, "");
        // With no stored string the map stays empty.
        if (serializedExperiences.isEmpty()) return;

        try {
            JSONArray experienceJsonList = new JSONArray(serializedExperiences);
            for (int i = 0; i < experienceJsonList.length(); i++) {
                // Each entry is added as soon as it is parsed, so if element 3 fails, elements 0
                // to 2 stay loaded and the rest are skipped.
                Experience experience = new Experience(experienceJsonList.getJSONObject(i));
                addExperience(experience);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Templates CONSTANTS

    private static final String PREFERENCES = "MyPreferences";

    private static final String PREFERENCES_EXPERIENCES = "com.priralin.preferences.experiences";

    private static final String TARGET_EXPERIENCE_PREFIX = "experience";

    private static final String MAP_EXPERIENCE_PREFIX = "map_experience";

    /**
     * Upper bound for random target template numbers, used by getTargetRandomTemplateId.
     */
    private static final int TARGET_MAX_EXPERIENCES = 8;

    private static final int MAP_MAX_EXPERIENCES = 1;

    public static final String TARGET_EXPERIENCE_ID = "1";
    public static final String MAP_EXPERIENCE_ID = "2";

    public String getMapRandomTemplateId() {

        // nextInt(1) always returns 0, so this always yields map_experience1.
        int randomId = new Random().nextInt(MAP_MAX_EXPERIENCES) + 1;

        return MAP_EXPERIENCE_PREFIX + String.valueOf(randomId);
    }

    public String getTargetRandomTemplateId() {

        // nextInt(8) returns 0 to 7 and adding 1 gives 1 to 8; for example, 4 becomes experience5.
        int randomId = new Random().nextInt(TARGET_MAX_EXPERIENCES) + 1;

        return TARGET_EXPERIENCE_PREFIX + String.valueOf(randomId);
    }

    public String getTargetWinnerTemplateId(int prizeId) {

        // Prize ids outside 1 to 4 fall back to a plain random target template.
        if (!prizeIdIsValid(prizeId)) return getTargetRandomTemplateId();

        Random random = new Random();
        int[] experiences;

        // Each prize has its own set of template numbers, and prize 4 lands in default. The
        // numbers 9 and 10 lie above the random range of 1 to 8, so only this method produces
        // them.
        switch (prizeId) {
            case 1:
                experiences = new int[]{2, 8};
                break;
            case 2:
                experiences = new int[]{5, 7};
                break;
            case 3:
                experiences = new int[]{6, 9, 10};
                break;
            default:
                experiences = new int[]{1, 3, 4};
                break;
        }
        // Picks one element with equal chance; for example, prize 3 gives experience6, experience9
        // or experience10, each a third of the time.
        int randIndex = random.nextInt(experiences.length);

        return TARGET_EXPERIENCE_PREFIX + String.valueOf(experiences[randIndex]);
    }

    private boolean prizeIdIsValid(int prizeId) {
        return prizeId >= 1 && prizeId <= 4;
    }

}
