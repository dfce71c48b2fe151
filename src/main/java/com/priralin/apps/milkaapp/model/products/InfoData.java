package com.priralin.apps.milkaapp.model.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Information Data - Extra Data Table
 * Model used by Gson to parse products.JSON
 */
public class InfoData {

    /**
     * Header labels for the table. Each row's data list holds the matching cells.
     */
    @SerializedName("columns")
    @Expose
    public List<String> columns;

    @SerializedName("rows")
    @Expose
    public List<InfoDataRow> rows;

}
