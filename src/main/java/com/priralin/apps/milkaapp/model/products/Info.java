package com.priralin.apps.milkaapp.model.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Product Information - Extra data
 * Model used by Gson to parse products JSON
 */
public class Info {

    /**
     * Gson fills these public fields by their JSON names. Any key that is absent stays null.
     */
    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("data")
    @Expose
    public InfoData data;

    @SerializedName("footer_1")
    @Expose
    public String footer1;

    @SerializedName("footer_2")
    @Expose
    public String footer2;

}
