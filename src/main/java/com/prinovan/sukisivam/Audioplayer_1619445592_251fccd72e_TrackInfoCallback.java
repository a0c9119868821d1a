/*
 * Copies one AudioItem's track info into the owner, taking name and description from the item and
 * title, episode and speaker from the TrackInfo, then refreshes text and controls and swaps dialog
 * 3 for dialog 2.
 */
package com.prinovan.sukisivam;

final class Audioplayer_1619445592_251fccd72e_TrackInfoCallback implements TrackInfoCallback {
	private final Audioplayer_1619445592_251fccd72e owner;

	private final AudioItem item;

	Audioplayer_1619445592_251fccd72e_TrackInfoCallback(Audioplayer_1619445592_251fccd72e owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trk) {
		owner.removeDialog(3);
		owner.stopTimeout();
		owner.trackName = item.name;
		if (trk != null) {
			owner.trackTitle = trk.title;
			owner.trackEpisode = trk.episode;
			owner.trackSpeaker = trk.speaker;
		} else {
			// A null TrackInfo blanks these fields instead of keeping the previous track's values.
			owner.trackTitle = "";
			owner.trackEpisode = "";
			owner.trackSpeaker = "";
		}

		owner.trackDate = "";
		owner.trackDescription = item.description;

		owner.refreshInfoText();
		// The ready flag is set before refreshControls, which may read it.
		owner.trackInfoReady = true;
		owner.refreshControls();
		owner.showDialog(2);
	}
}
