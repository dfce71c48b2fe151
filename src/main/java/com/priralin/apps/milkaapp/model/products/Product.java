/*
 * Maps one product entry from products.json. Gson fills each field from the JSON key named in its
 * SerializedName, and info nests a description, a data table and two footers.
 */
package com.priralin.apps.milkaapp.model.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Basic Product Model.
 * Model used by Gson to parse products.JSON
 */
public class Product {

    @SerializedName("id")
    @Expose
    public int id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("description")
    @Expose
    public String description;

    @SerializedName("thumbnail")
    @Expose
    public String thumbnail;

    @SerializedName("image")
    @Expose
    public String image;

    @SerializedName("weight")
    @Expose
    public String weight;

    @SerializedName("info")
    @Expose
    public Info info;

    protected Product(int id) {
        this.id = id;
    }

}
