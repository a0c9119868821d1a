package com.prinovan.sukisivam;

/**
 * Holds the playlist that the player works on, as the playlist managers hand it on.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The playlist that was expanded is dropped: the expanded one replaces it. */
    static void onPlaylistExpanded(Playlist expanded) {
        if (playlist == expanded) {
            playlist = null;
        }
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
