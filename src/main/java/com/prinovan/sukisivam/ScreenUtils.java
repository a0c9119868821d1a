/*
 * Reads the display's orientation and its width in pixels from a context's resources, both as they
 * are at the time of the call.
 */
package com.prinovan.sukisivam;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager sizes its columns by.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
