/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string;
 * the owner's track fields are left as they were.
 */
package com.prinovan.sukisivam;

import android.widget.Toast;

final class Audioplayer_1619445592_251fccd72e_ErrorToast implements Runnable {
	private final Audioplayer_1619445592_251fccd72e owner;

	Audioplayer_1619445592_251fccd72e_ErrorToast(Audioplayer_1619445592_251fccd72e owner) {
		this.owner = owner;
	}

	@Override
	final public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
