package com.prinovan.sukisivam;

/**
 * The album facts of a track.
 */
public class AlbumInfo {
    /**
     * Empty by default, so an unset field shows blank rather than null.
     */
    public String album = "";
    public String artist = "";
    public String genre = "";
}
