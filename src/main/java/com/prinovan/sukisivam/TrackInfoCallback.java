package com.prinovan.sukisivam;

/**
 * Takes a track's info; null when there is none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
