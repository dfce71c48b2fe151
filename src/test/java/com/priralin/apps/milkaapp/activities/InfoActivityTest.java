/*
 * Opens InfoActivity and taps each row, checking which activity each tap starts. It then builds
 * the terms and help activities from the recorded intents and reads their toolbar titles. The test
 * runs at a 360x640dp xhdpi configuration with native graphics, so titles are measured as on a
 * phone, which lets it check the terms title is not ellipsized.
 */
package com.priralin.apps.milkaapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.text.Layout;
import android.widget.TextView;

import com.priralin.apps.milkaapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /** The tour, terms (PrivateDataActivity) and help rows open their screens, which show their titles whole on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void rowsOpenTourTermsAndHelpWithTitles() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("INFO", title(info));

        Intent tour = click(info, R.id.tour_linear_layout);
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        // Only the presence of the extra is checked, not its value.
        assertTrue(tour.hasExtra(TourActivity.INTENT_EXTRA_HIDE_SKIP));

        Intent terms = click(info, R.id.tyc_linear_layout);
        assertEquals(PrivateDataActivity.class.getName(), terms.getComponent().getClassName());
        // Building from the recorded intent passes on any extras the row set.
        PrivateDataActivity termsActivity = Robolectric.buildActivity(PrivateDataActivity.class, terms).setup().get();
        assertEquals("Protección de datos personales", title(termsActivity));
        // getLayout is available only because setup has already laid the view out.
        Layout layout = ((TextView) termsActivity.findViewById(R.id.toolbar_title)).getLayout();
        for (int line = 0; line < layout.getLineCount(); line++) {
            // A nonzero ellipsis count on any line means part of the title was cut off.
            assertEquals(0, layout.getEllipsisCount(line));
        }

        Intent help = click(info, R.id.help_linear_layout);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // Compared against the string resource rather than a literal.
        assertEquals(helpActivity.getString(R.string.label_help), title(helpActivity));
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }
}
