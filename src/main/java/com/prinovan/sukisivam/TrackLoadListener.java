package com.prinovan.sukisivam;

/**
 * Forwards a track info load result for one item to the player.
 */
final class TrackLoadListener implements AudioRequest.ResultListener {
    final Audioplayer_1619444959_9639000f05 audioplayer;
    final AudioItem item;

    TrackLoadListener(final Audioplayer_1619444959_9639000f05 audioplayer, final AudioItem item) {
	this.audioplayer = audioplayer;
	this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
	this.audioplayer.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String message, int errorId) {

	// Only error ids ERROR_NO_PATH and ERROR_UNREADABLE store a message; any other error id is
	// ignored.
	if (errorId == AudioRequest.ERROR_NO_PATH ||
		errorId == AudioRequest.ERROR_UNREADABLE) {
	    audioplayer.trackInfoError = message;
	}
    }
}
