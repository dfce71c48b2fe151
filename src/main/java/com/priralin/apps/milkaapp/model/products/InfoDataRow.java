package com.priralin.apps.milkaapp.model.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Information Data Row
 * Model used by Gson to parse products.json
 */
public class InfoDataRow {

    /**
     * The cell values of one table row, listed in the same order as the columns.
     */
    @SerializedName("data")
    @Expose
    public List<String> data;

}
