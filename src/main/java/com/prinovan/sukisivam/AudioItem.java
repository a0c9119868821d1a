package com.prinovan.sukisivam;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String path;
    /** The last segment of the path. */
    public final String name;
    public final String title;
    public final String description;
    public final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        // "a/b/song.mp3" gives "song.mp3". With no slash the whole path is kept, and a trailing
        // slash gives "".
        this.name = (null == path) ? "" : path.substring(path.lastIndexOf('/') + 1);
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
