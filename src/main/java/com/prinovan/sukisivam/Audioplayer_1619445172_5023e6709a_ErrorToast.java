/*
 * Removes dialog 3 on the bound activity and shows a long toast with the unable-to-get-track-info
 * message, using the activity as the context.
 */
package com.prinovan.sukisivam;

import android.widget.Toast;

final class Audioplayer_1619445172_5023e6709a_ErrorToast implements Runnable
{
    final Audioplayer_1619445172_5023e6709a activity;

    Audioplayer_1619445172_5023e6709a_ErrorToast(Audioplayer_1619445172_5023e6709a activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
