/*
 * Copies looked-up track info for an item into the owner's track fields, then refreshes the info
 * text and controls and shows dialog 2; the comment field is always cleared.
 */
package com.prinovan.sukisivam;

final class TrackInfoDialogCallback implements TrackInfoCallback {
  final Audioplayer_1619450319_18e9599dd8 owner;

  final AudioItem item;

  TrackInfoDialogCallback(Audioplayer_1619450319_18e9599dd8 audioplayer,
      AudioItem item) {
    this.owner = audioplayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dismiss the progress dialog
    owner.removeDialog(3);
    owner.stopTimeout();
    owner.trackTitle = item.title;
    // A null info leaves artist, album and genre as empty strings, the same result
    // EmptyTrackInfoRunnable gives.
    if (info != null) {
      owner.trackArtist = info.artist;
      owner.trackAlbum = info.album;
      owner.trackGenre = info.genre;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackPath = item.path;
    owner.refreshInfoText();
    owner.showingTrackInfo = true;
    owner.refreshControls();
    owner.showDialog(2);
  }
}
