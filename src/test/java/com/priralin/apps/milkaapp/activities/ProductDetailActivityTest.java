/*
 * Drives the product detail screen under Robolectric. One test opens it at a page index passed in
 * the intent and taps the arrow views on each page. The other reads the nutrition table of the
 * first two pages. Pages are reached through their arrows' tags, "left_<position>" and
 * "right_<position>", by climbing from the arrow to the pager's direct child. White text parts of
 * a cell are read with the helper shared with the adapter's test, and the second test fixes a
 * 360x640 dp xhdpi screen so the widths it checks are those of a phone.
 */
package com.priralin.apps.milkaapp.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;

import com.priralin.apps.milkaapp.adapters.ProductsDetailViewAdapterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    /** The detail opens at the index it is given; the arrows move one page and stop at the ends. */
    @Test
    public void opensAtIndexAndArrowsStopAtEnds() {
        // The index goes in as an int extra under the activity's own key; with 2 the pager must
        // open on the third page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.ARG_PRODUCT_IDX, 2);
        // setup() takes the activity through create, start and resume, so the pager is laid out
        // and its pages are attached before any arrow is looked up.
        ViewPager pager = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get()
                .findViewById(R.id.product_detail_viewpager);
        assertEquals(2, pager.getCurrentItem());

        // Each tap names the arrow by direction and by the page it sits on, so it targets the
        // current page's arrow; pages holds the expected page after the tap at the same index.
        String[] taps = {"right_2", "right_3", "left_3", "left_2", "left_1", "left_0"};
        // Traced from 2: right_2 goes to 3, right_3 stays on 3, then left walks 3 to 2, 2 to 1, 1
        // to 0, and left_0 stays on 0.
        int[] pages = {3, 3, 2, 1, 0, 0};
        for (int i = 0; i < taps.length; i++) {
            pager.findViewWithTag(taps[i]).performClick();
            // Running the main looper lets the page change and any posted work finish before the
            // page is read and before the next tap looks up its arrow by tag.
            shadowOf(Looper.getMainLooper()).idle();
            // The tag doubles as the failure message, so a failed step names the tap that went
            // wrong.
            assertEquals(taps[i], pages[i], pager.getCurrentItem());
        }
    }

    /** The info table shows the header, column titles, 4- and 3-cell rows with their formatted values, and the footers; all four columns fit a phone's width. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void infoTableShowsHeaderRowsAndFooters() {
        // Opened without the index extra; the pages below are found by their position, not through
        // the current item.
        ViewPager pager = Robolectric.buildActivity(ProductDetailActivity.class).setup().get()
                .findViewById(R.id.product_detail_viewpager);
        View page = page(pager, 0);
        assertEquals("Milka Chocolate con Leche", text(page, R.id.product_detail_item_name));
        assertEquals("Información nutricional", text(page, R.id.product_detail_item_info_header));
        ViewGroup titles = page.findViewById(R.id.product_detail_item_info_tablelayout_titles);
        assertEquals(4, titles.getChildCount());
        assertEquals("%VD (*)", ((TextView) titles.getChildAt(3)).getText().toString());
        TableLayout table = page.findViewById(R.id.product_detail_item_info_tablelayout);
        // Six rows, of which rows 0, 1 and 5 are checked below.
        assertEquals(6, table.getChildCount());
        View row = table.getChildAt(0);
        assertEquals("Porción", text(row, R.id.product_detail_item_1));
        assertEquals("100 g = 4 porciones", text(row, R.id.product_detail_item_2));
        // In "100 g = 4 porciones" only the two numbers are drawn in white, so the helper joins
        // them as "100|4".
        assertEquals("100|4", white(row, R.id.product_detail_item_2));
        assertEquals("25|4", white(row, R.id.product_detail_item_3));
        assertEquals("-", white(row, R.id.product_detail_item_4));
        // The row's first child ends exactly at the table's right edge, which on this 360 dp
        // screen shows the four columns filling the width without running past it.
        assertEquals(table.getWidth(), ((ViewGroup) row).getChildAt(0).getRight());
        assertEquals("530 kcal", white(table.getChildAt(1), R.id.product_detail_item_2));
        assertEquals("110", white(table.getChildAt(5), R.id.product_detail_item_2));
        assertEquals("(*) % Valores Diarios con base a una dieta de 2000 kcal u 8400 kJ.", text(page, R.id.product_detail_item_footer1));
        assertEquals("Sus valores diarios pueden ser mayores o menores dependiendo de sus necesidades energéticas.",
                text(page, R.id.product_detail_item_footer2));

        // The second product's table has three columns, so its rows carry no fourth cell, and its
        // second footer holds that product's own text.
        page = page(pager, 1);
        assertEquals(3, ((ViewGroup) page.findViewById(R.id.product_detail_item_info_tablelayout_titles)).getChildCount());
        row = ((TableLayout) page.findViewById(R.id.product_detail_item_info_tablelayout)).getChildAt(0);
        assertEquals("45|1", white(row, R.id.product_detail_item_2));
        assertEquals("-", white(row, R.id.product_detail_item_3));
        // A three-column row has no view with the fourth cell's id at all, not merely an empty
        // one.
        assertNull(row.findViewById(R.id.product_detail_item_4));
        assertEquals("Contiene gluten y leche.", text(page, R.id.product_detail_item_footer2));
    }

    /** The page of the pager at a position, found through its arrow's tag. */
    private static View page(ViewPager pager, int position) {
        // The arrow must sit on a page the pager has attached, or no view carries the tag; from it
        // the loop climbs parents until it reaches the pager's direct child, which is the whole
        // page whatever the pager's child order.
        View view = pager.findViewWithTag("left_" + position);
        while (view.getParent() != pager) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Reads the text of the view with this id under the parent; that view must be a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The parts of a cell drawn in white, joined by "|". */
    static String white(View parent, int id) {
        // Delegates to the adapter test's helper so both tests read the white parts of a cell the
        // same way.
        return ProductsDetailViewAdapterTest.white((TextView) parent.findViewById(id));
    }
}
