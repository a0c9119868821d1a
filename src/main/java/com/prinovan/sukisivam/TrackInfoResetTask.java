/*
 * This Runnable removes dialog 3, stops the audioplayer's timeout, and resets its track fields.
 * The title and description come from the given item, while album, artist, genre and comment are
 * set to empty strings. It then refreshes the info text, marks the track info as shown, refreshes
 * the controls and shows dialog 2.
 */
package com.prinovan.sukisivam;

final class TrackInfoResetTask implements Runnable {
    final Audioplayer_1619444959_9639000f05 audioplayer;
    final AudioItem item;

    TrackInfoResetTask(final Audioplayer_1619444959_9639000f05 audioplayer, final AudioItem item) {
	this.audioplayer = audioplayer;
	this.item = item;
    }

    @Override
    public final void run() {
	this.audioplayer.removeDialog(3);

	this.audioplayer.stopTimeout();

	this.audioplayer.trackTitle = this.item.title;
	this.audioplayer.trackAlbum = "";
	this.audioplayer.trackArtist = "";
	this.audioplayer.trackGenre = "";
	this.audioplayer.trackComment = "";
	this.audioplayer.trackDescription = this.item.description;

	this.audioplayer.refreshInfoText();
	this.audioplayer.trackInfoShown = true;
	this.audioplayer.refreshControls();
	this.audioplayer.showDialog(2);
    }
}
