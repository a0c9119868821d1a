/*
 * Binds the player screen to Audioplayer_1619450319_18e9599dd8_PlaylistManager. Its hooks return
 * that manager's action prefix, class and load intent for PLAYLIST_FILE, get and set the playlist
 * through its static current-playlist methods, and build an AudioResultCallback and an
 * EmptyTrackInfoRunnable for an item. The info text covers title, artist, album, genre, comment
 * and path.
 */
package com.prinovan.sukisivam;

import android.content.Intent;

/**
 * Player screen of Audioplayer_1619450319_18e9599dd8_PlaylistManager.
 */
public class Audioplayer_1619450319_18e9599dd8 extends PlayerActivity {
    String errorMessage;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    boolean showingTrackInfo;

    @Override
    String managerPrefix() {
        return Audioplayer_1619450319_18e9599dd8_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1619450319_18e9599dd8_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1619450319_18e9599dd8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1619450319_18e9599dd8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619450319_18e9599dd8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioRequest.ResultListener resultListener(AudioItem item) {
        return new AudioResultCallback(this, item);
    }

    @Override
    Runnable emptyInfoRunnable(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    String trackInfoText() {
        // Label ids and values are parallel, and the last pair is the path field.
        return describe(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                R.string.label_genre, R.string.label_comment, R.string.label_path},
                trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }

    /**
     * This method is static and takes the screen as owner. It hands postResult the result with a
     * TrackInfoDialogCallback bound to the owner and item and a TrackInfoErrorRunnable for the
     * owner.
     */
    static void onTrackResult(Audioplayer_1619450319_18e9599dd8 owner, AudioItem item,
                              AudioResult result) {
        owner.postResult(result, new TrackInfoDialogCallback(owner, item),
                new TrackInfoErrorRunnable(owner));
    }
}
