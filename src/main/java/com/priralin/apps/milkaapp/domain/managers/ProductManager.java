/*
 * Reads the product list once from the raw products resource with Gson and keeps it in a static
 * field. Later calls return that same list whatever context they pass.
 */
package com.priralin.apps.milkaapp.domain.managers;

import android.content.Context;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.model.products.Product;
import com.priralin.apps.milkaapp.model.products.Products;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

public class ProductManager {

    private static List<Product> products;

    public static List<Product> getProducts(Context context) {

        if (products == null) {
            InputStream inputStream = context.getResources().openRawResource(R.raw.products);
            Scanner scanner = new Scanner(inputStream);
            // The \\A delimiter makes next() return the whole stream as one token; an empty
            // resource makes next() throw NoSuchElementException.
            String response = scanner.useDelimiter("\\A").next();
            scanner.close();
            products = new Gson().fromJson(response, Products.class).getProducts();
        }

        return products;
    }

    /**
     * The index is zero-based into the cached list; an index outside it throws
     * IndexOutOfBoundsException.
     */
    public static Product getByIndex(Context context, int index) {

        return getProducts(context).get(index);
    }

}
