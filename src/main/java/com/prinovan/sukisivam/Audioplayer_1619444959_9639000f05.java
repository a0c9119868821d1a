/*
 * Binds the player screen to Audioplayer_1619444959_9639000f05_PlaylistManager. Its hooks return
 * that manager's action prefix, class and load intent for PLAYLIST_FILE, get and set the playlist
 * through the manager's static loaded-playlist methods, and build a TrackLoadListener and a
 * TrackInfoResetTask for an item. Track facts are kept in six strings plus trackInfoShown.
 */
package com.prinovan.sukisivam;

import android.content.Intent;

/**
 * Player screen of Audioplayer_1619444959_9639000f05_PlaylistManager.
 */
public class Audioplayer_1619444959_9639000f05 extends PlayerActivity {
    String trackTitle, trackAlbum, trackArtist, trackGenre, trackComment, trackDescription;
    boolean trackInfoShown;
    String trackInfoError;

    @Override
    String managerPrefix() {
        return Audioplayer_1619444959_9639000f05_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1619444959_9639000f05_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1619444959_9639000f05_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1619444959_9639000f05_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619444959_9639000f05_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    AudioRequest.ResultListener resultListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    Runnable emptyInfoRunnable(AudioItem item) {
        return new TrackInfoResetTask(this, item);
    }

    @Override
    String trackInfoText() {
        // Each label id sits at the same index as the field it labels.
        return describe(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                R.string.label_genre, R.string.label_comment, R.string.label_description},
                trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }

    /**
     * Hands postResult the result with a TrackInfoErrorToast and an anonymous callback. The
     * callback passes the TrackInfo to AlbumInfoCallback as the AlbumInfo that class reads, which
     * compiles only because TrackInfo is an AlbumInfo.
     */
    void onTrackInfoLoaded(final AudioItem item, AudioResult result) {
        postResult(result, new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                new AlbumInfoCallback(Audioplayer_1619444959_9639000f05.this, item)
                        .onInfoLoaded(trackInfo);
            }
        }, new TrackInfoErrorToast(this));
    }
}
