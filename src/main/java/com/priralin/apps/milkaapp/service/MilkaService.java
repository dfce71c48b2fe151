/*
 * Supplies the landmark list read from the raw landmarks resource. Gson parses it on the first
 * request, and the result is kept in a static field for later calls.
 */
package com.priralin.apps.milkaapp.service;

import android.app.Activity;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.model.landmarks.Landmark;
import com.priralin.apps.milkaapp.model.landmarks.Landmarks;
import com.priralin.apps.milkaapp.utils.FileSystemUtils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MilkaService {

    private static List<Landmark> landmarks;

    /**
     * @param callingActivity activity used to access the raw resources
     * @return Landmarks to map
     */
    public static List<Landmark> getLandmarks(Activity callingActivity) {

        //Loaded once and cached
        if (landmarks == null) {
            // Runs only while the cache is null; once a list has been stored, the resource is not
            // read again.
            loadLandmarksFromLocalJSON(callingActivity);
        }

        return landmarks;
    }

    private static void loadLandmarksFromLocalJSON(Activity callingActivity) {
        //Load local landmarks.json
        InputStream resourceLandmarksInputStream = callingActivity.getResources().openRawResource(R.raw.landmarks);
        String landmarksJSON = FileSystemUtils.inputStreamToString(resourceLandmarksInputStream);

        // inputStreamToString returns null when reading fails; an empty list then takes the place
        // of the data and is cached like a parsed result.
        if (landmarksJSON != null) {
            Landmarks landmarksObject = new Gson().fromJson(landmarksJSON, Landmarks.class);
            landmarks = landmarksObject.getLandmarks();
        } else {
            landmarks = new ArrayList<>();
        }
    }

}
