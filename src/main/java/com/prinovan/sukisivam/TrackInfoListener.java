package com.prinovan.sukisivam;

/**
 * Takes a track's album info; null when there is none.
 */
interface TrackInfoListener {
    /**
     * Implementations must check albumInfo for null before using it.
     */
    void onInfoLoaded(AlbumInfo albumInfo);
}
