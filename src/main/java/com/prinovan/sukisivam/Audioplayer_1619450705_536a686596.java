/*
 * Binds the player screen to Audioplayer_1619450705_536a686596_PlaylistManager. Its hooks return
 * that manager's package prefix, class and load intent for PLAYLIST_FILE, get and set the playlist
 * through its static current-playlist methods, and build this screen's result listener and
 * empty-info runnable for an item. The info text covers title, artist, album, year, comment and
 * path from the info fields.
 */
package com.prinovan.sukisivam;

import android.content.Intent;

/**
 * Player screen of Audioplayer_1619450705_536a686596_PlaylistManager.
 */
public class Audioplayer_1619450705_536a686596 extends PlayerActivity {
    String errorMessage;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean trackInfoUpdated;

    @Override
    String managerPrefix() {
        return Audioplayer_1619450705_536a686596_PlaylistManager.getPackagePrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1619450705_536a686596_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1619450705_536a686596_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1619450705_536a686596_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619450705_536a686596_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioRequest.ResultListener resultListener(AudioItem item) {
        return new Audioplayer_1619450705_536a686596_ResultListener(this, item);
    }

    @Override
    Runnable emptyInfoRunnable(AudioItem item) {
        return new Audioplayer_1619450705_536a686596_EmptyInfoRunnable(this, item);
    }

    @Override
    String trackInfoText() {
        // Label ids and values are parallel: the label at each index goes with the info field at
        // that index.
        return describe(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                R.string.label_year, R.string.label_comment, R.string.label_path},
                infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    /**
     * This method is static and takes the screen as owner. It hands postResult the result together
     * with a track-info callback bound to the owner and item and an error toast for the same
     * owner.
     */
    static void onTrackResult(Audioplayer_1619450705_536a686596 owner, AudioItem item,
                              AudioResult result) {
        owner.postResult(result, new Audioplayer_1619450705_536a686596_TrackInfoCallback(owner, item),
                new Audioplayer_1619450705_536a686596_ErrorToast(owner));
    }
}
