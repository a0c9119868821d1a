/*
 * Checks that the view CustomCheckboxPreference binds shows its title in the android.R.id.title
 * TextView and lets it wrap onto several lines.
 */
package com.prinovan.sukisivam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that needs more than one line to be read in full");
        // With no view to reuse, getView builds and binds a new one inside a throwaway parent.
        View view = preference.getView(null, new FrameLayout(activity));
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Non-empty text proves the title was bound, so an unbound default view cannot pass the
        // wrap check.
        assertTrue(title.getText().length() > 0);
        assertFalse(title.isSingleLine());
    }
}
