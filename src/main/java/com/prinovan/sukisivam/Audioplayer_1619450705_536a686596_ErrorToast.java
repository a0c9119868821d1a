package com.prinovan.sukisivam;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class Audioplayer_1619450705_536a686596_ErrorToast implements Runnable {
    final Audioplayer_1619450705_536a686596 outer;

    Audioplayer_1619450705_536a686596_ErrorToast(Audioplayer_1619450705_536a686596 activity) {
        outer = activity;
    }

    /**
     * postResult has already stopped the time-out and re-enabled the list before this runs, so
     * only the dialog and the notice are left.
     */
    @Override
    public final void run() {
        // Only dialog 3 is removed; the track info dialog is not opened, and the toast is the only
        // feedback.
        outer.removeDialog(3);
        // display a notice that the track info is not available
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
