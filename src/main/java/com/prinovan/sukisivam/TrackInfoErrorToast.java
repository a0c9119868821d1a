/*
 * This Runnable removes dialog 3 from the audioplayer activity and shows a long toast saying the
 * track info could not be obtained.
 */
package com.prinovan.sukisivam;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1619444959_9639000f05 audioplayer;

    TrackInfoErrorToast(final Audioplayer_1619444959_9639000f05 audioplayer) {
	this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
	this.audioplayer.removeDialog(3);
	Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
