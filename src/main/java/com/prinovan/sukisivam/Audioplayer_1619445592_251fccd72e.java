/*
 * Binds the player screen to Audioplayer_1619445592_251fccd72e_PlaylistManager. Its hooks return
 * that manager's package prefix, class and load intent for PLAYLIST_FILE, get and set the playlist
 * through its static current-playlist methods, and build this screen's result listener and
 * empty-info runnable for an item. The info text covers name, title, episode, speaker, date and
 * description.
 */
package com.prinovan.sukisivam;

import android.content.Intent;

/**
 * Player screen of Audioplayer_1619445592_251fccd72e_PlaylistManager.
 */
public class Audioplayer_1619445592_251fccd72e extends PlayerActivity {
    String errorMessage;
    String trackName, trackTitle, trackEpisode, trackSpeaker, trackDate, trackDescription;
    boolean trackInfoReady;

    @Override
    String managerPrefix() {
        return Audioplayer_1619445592_251fccd72e_PlaylistManager.getPackagePrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1619445592_251fccd72e_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1619445592_251fccd72e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1619445592_251fccd72e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1619445592_251fccd72e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioRequest.ResultListener resultListener(AudioItem item) {
        return new Audioplayer_1619445592_251fccd72e_ResultListener(this, item);
    }

    @Override
    Runnable emptyInfoRunnable(AudioItem item) {
        return new Audioplayer_1619445592_251fccd72e_EmptyInfoRunnable(this, item);
    }

    @Override
    String trackInfoText() {
        // Label ids and values are parallel, one label for each of the six fields, in the same
        // order.
        return describe(new int[] {R.string.label_name, R.string.label_title,
                R.string.label_episode, R.string.label_speaker, R.string.label_date,
                R.string.label_description},
                trackName, trackTitle, trackEpisode, trackSpeaker, trackDate, trackDescription);
    }

    /**
     * An instance method, unlike the static variants on some other screens. It hands postResult
     * the result, a track-info callback for this screen and item, and an error toast for this
     * screen.
     */
    void onTrackResult(AudioItem item, AudioResult result) {
        postResult(result, new Audioplayer_1619445592_251fccd72e_TrackInfoCallback(this, item),
                new Audioplayer_1619445592_251fccd72e_ErrorToast(this));
    }
}
