package com.priralin.apps.milkaapp.model.landmarks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Map Landmark: a position and the experience type it opens.
 * Model used by Gson to parse landmarks.json
 */
public class Landmark {

    /**
     * Gson leaves a field missing from the JSON at its Java default, so a landmark without
     * coordinates or type reads as 0.
     */
    @SerializedName("latitude")
    @Expose
    private double latitude;

    @SerializedName("longitude")
    @Expose
    private double longitude;

    /**
     * Selects the marker icon and the experience opened from the map.
     */
    @SerializedName("type")
    @Expose
    private int type;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getType() {
        return type;
    }

}
