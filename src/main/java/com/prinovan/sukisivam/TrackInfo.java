package com.prinovan.sukisivam;

/**
 * What a track's file tells of it.
 */
public class TrackInfo extends AlbumInfo {
    /**
     * These start empty, not null, so a field never set still reads as text.
     */
    public String title = "";
    public String year = "";
    public String episode = "";
    public String speaker = "";
}
