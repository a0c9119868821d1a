/*
 * Checks how ColumnGridLayoutManager picks its span count from the width it is laid out at, under
 * landscape and portrait device configurations. attach hosts a RecyclerView of the given pixel
 * width in a fresh activity and idles the main looper, so layout has run before each test reads
 * the span count.
 */
package com.prinovan.sukisivam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static ColumnGridLayoutManager attach(int widthPx) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // The 2 passed here is the count the portrait test expects back unchanged.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(widthPx, 400));
        activity.setContentView(root);
        // Runs the main looper's pending work so the view is measured and laid out; reading
        // getSpanCount before this would see no width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapePicksTheColumnCountNearestTheBaseWidthOnceLaidOut() {
        // With mdpi, one pixel is one dp, so 1600 px must give 2 columns and 3000 px must give 3.
        assertEquals(2, attach(1600).getSpanCount());
        assertEquals(3, attach(3000).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheBaseCount() {
        // The portrait qualifier keeps 2 columns even at the width that gives 3 in landscape.
        assertEquals(2, attach(3000).getSpanCount());
    }
}
