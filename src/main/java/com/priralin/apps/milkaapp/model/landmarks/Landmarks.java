package com.priralin.apps.milkaapp.model.landmarks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Landmarks List - root of landmarks.json
 * Model used by Gson to parse landmarks.json
 */
public class Landmarks {

    @SerializedName("landmarks")
    @Expose
    private List<Landmark> landmarks;

    /**
     * Null when the JSON has no "landmarks" key; an empty array gives an empty list.
     */
    public List<Landmark> getLandmarks() {
        return landmarks;
    }

}
