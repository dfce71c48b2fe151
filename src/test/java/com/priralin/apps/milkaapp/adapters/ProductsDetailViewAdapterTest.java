package com.priralin.apps.milkaapp.adapters;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.model.products.InfoDataRow;
import com.priralin.apps.milkaapp.model.products.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProductsDetailViewAdapterTest {

    /**
     * getFormattedText: a value with a unit has only the number in white (also "mg", decimal comma); a value
     * without "g" or "=" is white whole; a value it cannot split (no space, "=" with nothing before it) falls
     * back to all white, unchanged.
     */
    @Test
    public void cellFormattingRules() {
        Context context = RuntimeEnvironment.getApplication();
        // Empty product list and a null third argument: only the row built below is exercised.
        ProductsDetailViewAdapter adapter = new ProductsDetailViewAdapter(context, new ArrayList<Product>(), null);
        InfoDataRow data = new InfoDataRow();
        // The first cell is the label; the other three are a number with unit and decimal comma, a
        // plain word, and "=" with nothing before it.
        data.data = Arrays.asList("Sodio", "0,5 mg", "Ninguno", "a=b");
        // ProductInfoRow is an inner class, so it is built through an adapter instance.
        ProductsDetailViewAdapter.ProductInfoRow row = adapter.new ProductInfoRow(context, data);

        assertEquals("0,5", white(row.findViewById(R.id.product_detail_item_2)));
        assertEquals("Ninguno", white(row.findViewById(R.id.product_detail_item_3)));
        assertEquals("a=b", white(row.findViewById(R.id.product_detail_item_4)));
        // A white span over the whole text could still hide changed text; this checks the text
        // itself stays "a=b".
        assertEquals("a=b", ((TextView) row.findViewById(R.id.product_detail_item_4)).getText().toString());
    }

    /**
     * Joins the text under each foreground span with "|" and fails on any span not opaque white
     * 0xffffffff; with no span it returns "".
     */
    public static String white(TextView view) {
        Spanned text = (Spanned) view.getText();
        StringBuilder parts = new StringBuilder();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            assertEquals(0xffffffff, span.getForegroundColor());
            if (parts.length() > 0) parts.append('|');
            parts.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return parts.toString();
    }
}
