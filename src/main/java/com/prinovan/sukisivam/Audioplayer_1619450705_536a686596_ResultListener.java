package com.prinovan.sukisivam;

/**
 * Receives the lookup result for an audio item.
 */
final class Audioplayer_1619450705_536a686596_ResultListener implements AudioRequest.ResultListener {
    final Audioplayer_1619450705_536a686596 outer;
    final AudioItem item;

    Audioplayer_1619450705_536a686596_ResultListener(Audioplayer_1619450705_536a686596 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * A null result is passed on too; postResult then runs the error toast instead of the info
     * callback.
     */
    @Override
    public final void onResult(AudioResult result) {
        // hand the result for this item to the activity
        Audioplayer_1619450705_536a686596.onTrackResult(outer, item, result);
    }

    /**
     * Other codes leave errorMessage as it was; this listener never clears it.
     */
    @Override
    public final void onError(String message, int errorCode) {
        // remember the error message for codes ERROR_NO_PATH and ERROR_UNREADABLE
        if (errorCode == AudioRequest.ERROR_NO_PATH
                || errorCode == AudioRequest.ERROR_UNREADABLE) {
            // This is written from the listener callback without synchronisation, so the activity
            // sees the message whenever that callback runs.
            outer.errorMessage = message;
        }
    }
}
