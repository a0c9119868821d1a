/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast; unlike the
 * success paths, it leaves the timeout and track fields untouched.
 */
package com.prinovan.sukisivam;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1619450319_18e9599dd8 owner;

  TrackInfoErrorRunnable(Audioplayer_1619450319_18e9599dd8 audioplayer) {
    this.owner = audioplayer;
  }

  @Override
  public final void run() {
    // Dismiss the progress dialog and display a toast error
    owner.removeDialog(3);
    Toast.makeText(owner,
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
