package com.prinovan.sukisivam;

/**
 * Callback that shows the track info dialog once the info about a
 * track is available.
 */
final class Audioplayer_1619450705_536a686596_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1619450705_536a686596 outer;
    final AudioItem item;

    Audioplayer_1619450705_536a686596_TrackInfoCallback(Audioplayer_1619450705_536a686596 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never shown at once.
        outer.removeDialog(3);
        // This cancels the pending empty-info runnable, so it cannot overwrite these fields after
        // the real info has arrived.
        outer.stopTimeout();
        // fill in the details for the track info dialog
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year, so the user
        // always gets the title and path.
        if (ti != null) {
            outer.infoArtist = ti.artist;
            outer.infoAlbum = ti.album;
            outer.infoYear = ti.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment field is never filled from the info, so it is always shown empty.
        outer.infoComment = "";
        outer.infoPath = item.path;

        // The old dialog 2 is removed here, so showDialog below builds a new one with this text.
        outer.refreshInfoText();

        // The flag is set before showDialog so that the dialog, when it is prepared, uses the
        // fields just filled in.
        outer.trackInfoUpdated = true;
        outer.refreshControls();
        // show the track info dialog
        outer.showDialog(2);

    }
}
