/*
 * Opens the product list under Robolectric and checks each row built by the list's adapter against
 * the products the ProductManager loads for the same activity. It then builds a separate two-item
 * adapter to check the image placeholder on a recycled row. Finally it clicks a row to check the
 * intent that opens the detail screen.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.adapters.ProductsListViewAdapter;
import com.priralin.apps.milkaapp.domain.managers.ProductManager;
import com.priralin.apps.milkaapp.model.products.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {

    /** Each row shows its product's name, weight and thumbnail from products.json; a row opens the detail at its index. */
    @Test
    public void listShowsProductsAndRowOpensDetailAtIndex() {
        ProductsActivity activity = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.prodcuts_listview);
        // Loaded for the same activity as the list, so each row can be matched to its product by
        // index.
        List<Product> products = ProductManager.getProducts(activity);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Milka Bis", products.get(1).name);
        assertEquals("45 g", products.get(1).weight);

        View row = null;
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            // No convertView is passed, so each call inflates a fresh row; the last one built is
            // kept for the click below.
            row = list.getAdapter().getView(i, null, list);
            assertEquals(product.name, ((TextView) row.findViewById(R.id.product_list_item_name)).getText().toString());
            assertEquals(product.weight, ((TextView) row.findViewById(R.id.product_list_item_weight)).getText().toString());
            // The product's thumbnail is a drawable name, resolved here to a resource id; 0 means
            // no drawable of that name exists.
            int thumbnail = activity.getResources().getIdentifier(product.thumbnail, "drawable", activity.getPackageName());
            assertNotEquals(0, thumbnail);
            // Drawables loaded from the same resource are separate objects but share one constant
            // state, and that shared state ties the row's image to the resource.
            assertSame(activity.getResources().getDrawable(thumbnail).getConstantState(),
                    ((ImageView) row.findViewById(R.id.product_list_item_image)).getDrawable().getConstantState());
        }

        // A product without a thumbnail shows the placeholder, also in a row recycled from one with.
        ProductsListViewAdapter adapter = new ProductsListViewAdapter(activity, 0, Arrays.asList(products.get(0), new Product(9) { }));
        // The row built for position 0, whose product has a thumbnail, is handed back as the
        // convertView for position 1, so the placeholder shows that the adapter resets the image
        // on reuse.
        View recycled = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(R.drawable.image_placeholder, shadowOf(((ImageView) recycled.findViewById(R.id.product_list_item_image)).getDrawable()).getCreatedFromResId());

        // Clicking position 3 must start the detail screen with 3 under its index key; the default
        // of -1 makes a missing extra fail the check.
        list.performItemClick(row, 3, list.getAdapter().getItemId(3));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra(ProductDetailActivity.ARG_PRODUCT_IDX, -1));
    }
}
