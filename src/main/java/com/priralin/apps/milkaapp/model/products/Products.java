package com.priralin.apps.milkaapp.model.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Products List - root of products.json
 * Model used by Gson to parse products.json
 */
public class Products {

    @SerializedName("products")
    @Expose
    private List<Product> products;

    /**
     * Null when the JSON has no "products" key; an empty array gives an empty list.
     */
    public List<Product> getProducts() {
        return products;
    }

}
