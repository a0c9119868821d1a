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

    Audioplayer_1619450319_18e9599dd8.access$5300(owner);

    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackPath = item.path;
    Audioplayer_1619450319_18e9599dd8.access$5100(owner);
    owner.showingTrackInfo = true;
    Audioplayer_1619450319_18e9599dd8.access$5500(owner);
    owner.showDialog(2);
  }
}
