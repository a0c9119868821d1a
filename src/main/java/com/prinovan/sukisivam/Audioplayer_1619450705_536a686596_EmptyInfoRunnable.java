package com.prinovan.sukisivam;

/**
 * Shows the track info dialog with empty details.
 */
final class Audioplayer_1619450705_536a686596_EmptyInfoRunnable implements Runnable {
    final Audioplayer_1619450705_536a686596 outer;
    final AudioItem item;

    Audioplayer_1619450705_536a686596_EmptyInfoRunnable(Audioplayer_1619450705_536a686596 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This does the same as the track info callback with no info: it removes dialog 3 and
        // shows dialog 2 with only the title and path filled in.
        outer.removeDialog(3);
        // stopTimeout clears the pending flag and dismisses the progress dialog, so after
        // refreshControls the list takes taps again.
        outer.stopTimeout();

        // fill in the details for the track info dialog
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;

        // The old dialog 2 is removed here, so showDialog below builds a new one with this text.
        outer.refreshInfoText();

        // show the track info dialog
        outer.trackInfoUpdated = true;
        outer.refreshControls();
        outer.showDialog(2);
    }
}
