package com.prinovan.sukisivam;

/**
 * The outcome of an AudioRequest: the track's info, or null when it could not be read.
 */
public class AudioResult {
    /**
     * Null when the path was empty or the file could not be read.
     */
    public final TrackInfo trackInfo;

    AudioResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
