/*
 * Fills the owner's track fields for an item with no metadata lookup, keeping only its title and
 * path, then refreshes the text and controls and shows dialog 2.
 */
package com.prinovan.sukisivam;

final class EmptyTrackInfoRunnable implements Runnable {
  final Audioplayer_1619450319_18e9599dd8 owner;

  final AudioItem item;

  EmptyTrackInfoRunnable(Audioplayer_1619450319_18e9599dd8 audioplayer,
      AudioItem item) {
    this.owner = audioplayer;
    this.item = item;
  }

  @Override
  public final void run() {
    // Leave appropriate fields empty
    owner.removeDialog(3);

    owner.stopTimeout();

    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackPath = item.path;
    owner.refreshInfoText();
    // Set before refreshControls and showDialog, so both run with the flag already true.
    owner.showingTrackInfo = true;
    owner.refreshControls();
    owner.showDialog(2);
  }
}
