/*
 * Fills the owner's track fields from the AudioItem alone, blanking title, episode, speaker and
 * date, then stops the timeout, refreshes the owner's text and controls and swaps dialog 3 for
 * dialog 2.
 */
package com.prinovan.sukisivam;

final class Audioplayer_1619445592_251fccd72e_EmptyInfoRunnable implements Runnable {
	private final Audioplayer_1619445592_251fccd72e owner;

	private final AudioItem item;

	Audioplayer_1619445592_251fccd72e_EmptyInfoRunnable(Audioplayer_1619445592_251fccd72e owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	final public void run() {
		// This does the same as the info callback with no track info.
		owner.removeDialog(3);
		owner.stopTimeout();
		owner.trackName = item.name;
		owner.trackTitle = "";
		owner.trackEpisode = "";
		owner.trackSpeaker = "";
		owner.trackDate = "";
		owner.trackDescription = item.description;

		owner.refreshInfoText();
		// Marked ready before refreshControls, so any check of it there sees true.
		owner.trackInfoReady = true;
		owner.refreshControls();
		owner.showDialog(2);
	}
}
