/*
 * Robolectric tests of the tour screen. The first builds the tour directly and checks each pager
 * page against three parallel arrays of drawable and string ids, then moves the pager and checks
 * that the page indicator follows. The second reaches the tour through a click on the Info screen,
 * so the tour gets the same intent Info starts, and then checks the toolbar variant and that back
 * finishes it.
 */
package com.priralin.apps.milkaapp.activities;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {

    /** Three pages with their images, titles and texts; the indicator follows the pager. */
    @Test
    public void threePagesAndIndicatorFollows() {
        // setup() runs create, start and resume, so the views and the adapter exist before they
        // are read.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        ViewPager pager = tour.findViewById(R.id.viewPager);
        // The adapter's own list is read so all three pages can be checked, whatever the pager has
        // attached.
        List<View> pages = ((TourActivity.TourAdapter) pager.getAdapter()).getData();
        assertEquals(3, pager.getAdapter().getCount());

        // Index i of each array must describe page i.
        int[] images = {R.drawable.tour1, R.drawable.tour2, R.drawable.tour3};
        int[] titles = {R.string.tour_step1_title, R.string.tour_step2_title, R.string.tour_step3_title};
        int[] texts = {R.string.tour_step1_text, R.string.tour_step2_text, R.string.tour_step3_text};
        for (int i = 0; i < 3; i++) {
            View page = pages.get(i);
            // Two loads of one drawable are different objects that share one constant state, so
            // the states are compared by identity.
            assertSame(tour.getResources().getDrawable(images[i]).getConstantState(),
                    ((ImageView) page.findViewById(R.id.itemImage)).getDrawable().getConstantState());
            assertEquals(tour.getString(titles[i]), ((TextView) page.findViewById(R.id.itemTitle)).getText().toString());
            assertEquals(tour.getString(texts[i]), ((TextView) page.findViewById(R.id.itemText)).getText().toString());
        }

        pager.setCurrentItem(2);
        // The selection reaches the indicator only after the queued main-thread work runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The indicator's private field "selection" is read by reflection; 2 is the zero-based
        // index of the third page.
        assertEquals(2, (int) ReflectionHelpers.getField(tour.findViewById(R.id.pageindicatorview), "selection"));
    }

    /** Opened from Info the tour shows the back toolbar and no Skip; back closes it. */
    @Test
    public void openedFromInfoShowsBackToolbarAndNoSkip() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        info.findViewById(R.id.tour_linear_layout).performClick();
        // Building the tour from Info's started intent keeps whatever extras Info put on it.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();

        assertEquals(View.VISIBLE, tour.findViewById(R.id.tour_toolbar).getVisibility());
        assertEquals(View.GONE, tour.findViewById(R.id.txtSkip).getVisibility());
        tour.findViewById(R.id.toolbar_back).performClick();
        assertTrue(tour.isFinishing());
    }
}
