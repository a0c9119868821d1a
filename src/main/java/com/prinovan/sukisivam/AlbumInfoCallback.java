/*
 * Fills the player's track fields once a track's album facts arrive. It closes dialog 3 and stops
 * the timeout, takes the title and description from the item and the album, artist and genre from
 * the info, then redraws the info text and controls and shows dialog 2.
 */
package com.prinovan.sukisivam;

final class AlbumInfoCallback implements TrackInfoListener {
    final Audioplayer_1619444959_9639000f05 audioplayer;
    final AudioItem item;

    AlbumInfoCallback(final Audioplayer_1619444959_9639000f05 audioplayer, final AudioItem item) {
	this.audioplayer = audioplayer;
	this.item = item;
    }

    @Override
    public final void onInfoLoaded(AlbumInfo albumInfo) {
	audioplayer.removeDialog(3);

	this.audioplayer.stopTimeout();

	this.audioplayer.trackTitle = this.item.title;

	// A null info blanks all three album fields, so no values from the previous track remain.
	if (albumInfo != null) {
	    this.audioplayer.trackAlbum = albumInfo.album;
	    this.audioplayer.trackArtist = albumInfo.artist;
	    this.audioplayer.trackGenre = albumInfo.genre;
	} else {
	    this.audioplayer.trackAlbum = "";
	    this.audioplayer.trackArtist = "";
	    this.audioplayer.trackGenre = "";
	}
	this.audioplayer.trackComment = "";
	this.audioplayer.trackDescription = this.item.description;

	// Every field is set before these calls, so the text, controls and dialog are built from this
	// track.
	this.audioplayer.refreshInfoText();
	this.audioplayer.trackInfoShown = true;
	this.audioplayer.refreshControls();
	this.audioplayer.showDialog(2);
    }
}
