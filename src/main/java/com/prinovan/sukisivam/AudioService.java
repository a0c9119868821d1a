package com.prinovan.sukisivam;

/**
 * Holds the playlist that the player works on, as the playlist managers hand it on.
 */
final class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen on others. It is null until the first
     * load.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The expanded playlist replaces the one it was made from. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
