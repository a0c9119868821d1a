/*
 * Binds the player screen to Audioplayer_1619445172_5023e6709a_PlaylistManager. Its hooks return
 * that manager's key prefix, class and load intent for PLAYLIST_FILE, get and set the playlist
 * through the manager's static shared-playlist methods, and build this screen's result listener
 * and empty-info runnable for an item. The info text covers title, artist, album, year, comment
 * and description.
 */
package com.prinovan.sukisivam;

import android.content.Intent;

/**
 * Player screen of Audioplayer_1619445172_5023e6709a_PlaylistManager.
 */
public class Audioplayer_1619445172_5023e6709a extends PlayerActivity {
    String errorMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
    boolean showTrackInfo;

    @Override
    String managerPrefix() {
        return Audioplayer_1619445172_5023e6709a_PlaylistManager.getKeyPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1619445172_5023e6709a_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1619445172_5023e6709a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1619445172_5023e6709a_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619445172_5023e6709a_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    AudioRequest.ResultListener resultListener(AudioItem item) {
        return new Audioplayer_1619445172_5023e6709a_ResultListener(this, item);
    }

    @Override
    Runnable emptyInfoRunnable(AudioItem item) {
        return new Audioplayer_1619445172_5023e6709a_EmptyInfoRunnable(this, item);
    }

    @Override
    String trackInfoText() {
        // Label ids and values are parallel: the label at each index goes with the value at that
        // index.
        return describe(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                R.string.label_year, R.string.label_comment, R.string.label_description},
                trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
    }

    /**
     * This method is static and takes the screen as a parameter. It hands postResult the result
     * together with a track-info callback bound to that screen and item and an error toast for the
     * same screen.
     */
    static void onTrackResult(Audioplayer_1619445172_5023e6709a activity, AudioItem item,
                              AudioResult result) {
        activity.postResult(result, new Audioplayer_1619445172_5023e6709a_TrackInfoCallback(activity, item),
                new Audioplayer_1619445172_5023e6709a_ErrorToast(activity));
    }
}
