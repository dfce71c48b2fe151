/*
 * Lists every product from ProductManager and opens ProductDetailActivity on the tapped row. The
 * row position becomes the detail screen's index extra. That works because both screens read the
 * same ProductManager.getProducts list in the same order.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.adapters.ProductsListViewAdapter;
import com.priralin.apps.milkaapp.domain.managers.ProductManager;

public class ProductsActivity extends MilkAppActivity {

    //region Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        setupToolbar("PRODUCTOS");
        loadProductsList();
    }
    //endregion

    public void loadProductsList() {
        ListView productsListView = (ListView) findViewById(R.id.prodcuts_listview);

        productsListView.setAdapter(new ProductsListViewAdapter(this, android.R.layout.simple_list_item_1, ProductManager.getProducts(this)));

        productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailIntent = new Intent(ProductsActivity.this, ProductDetailActivity.class);
                // Row 0 opens the first pager page; the value is a list position, not the row id.
                detailIntent.putExtra(ProductDetailActivity.ARG_PRODUCT_IDX, position);
                startActivity(detailIntent);
            }
        });
    }

}
