/*
 * Holds an id, a name, an unmodifiable copy of the tracks and sixteen metadata strings.
 * PlaylistStorage serialises it in this order: a version int, the save time as a long, id, name,
 * the sixteen strings in metadata() order, a track count, then path, title, description and type
 * per track. Each string is preceded by a presence flag, so null survives the round trip. Saves go
 * to a ".tmp" file that is then renamed over the target. Both nested classes keep a volatile state
 * that a cancel on another thread can set.
 */
package com.prinovan.sukisivam;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with its metadata. A file of the app's storage keeps it with the time
 * it was saved (PlaylistStorage); PlaylistBuilder makes one from the resources' track lists.
 */
public class Playlist {
    /**
     * open refuses a file that starts with any other number.
     */
    private static final int FILE_VERSION = 1;

    public final String id;
    public final String name;
    public final List<AudioItem> items;
    public String title, description, category, author, artwork, album, artist, coverArt, source,
            language, artworkUrl, notes, tags, tagMode, sortOrder, subtitle;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // The list is copied, so later changes to the caller's list, such as a builder's, do not
        // show here.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * This order must match the indices in setMetadata, the array in build and the order in the
     * file.
     */
    private String[] metadata() {
        return new String[] {title, description, category, author, artwork, album, artist,
                coverArt, source, language, artworkUrl, notes, tags, tagMode, sortOrder, subtitle};
    }

    private void setMetadata(String[] m) {
        title = m[0]; description = m[1]; category = m[2]; author = m[3]; artwork = m[4];
        album = m[5]; artist = m[6]; coverArt = m[7]; source = m[8]; language = m[9];
        artworkUrl = m[10]; notes = m[11]; tags = m[12]; tagMode = m[13]; sortOrder = m[14];
        subtitle = m[15];
    }

    /**
     * The flag keeps null apart from "": null writes only false, while "" writes true and then an
     * empty UTF string. writeUTF throws UTFDataFormatException when a value encodes to more than
     * 65535 bytes.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(null != value);
        if (null != value) {
            out.writeUTF(value);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** Loads (no-argument constructor) or saves a playlist in a file of the app's storage. */
    public static class PlaylistStorage {
        public enum State { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** A cancel sets CANCELLED from another thread. */
        public volatile State state = State.READY;
        /** When the playlist opened or written was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the named file; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(fileName)))) {
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown playlist file version in " + fileName);
                }
                timestamp = in.readLong();
                String id = readString(in);
                String name = readString(in);
                // Sixteen, matching metadata(). A shorter file ends in EOFException, which the
                // catch turns into FAILED.
                String[] metadata = new String[16];
                for (int i = 0; i < metadata.length; ++i) {
                    metadata[i] = readString(in);
                }
                List<AudioItem> items = new ArrayList<>();
                // A cancel stops reading tracks. The tracks read so far still form the playlist,
                // and finish leaves CANCELLED in place.
                for (int count = in.readInt(); count > 0 && state != State.CANCELLED; --count) {
                    // Java evaluates arguments left to right, so the four reads take path, title,
                    // description and type in the order write stored them.
                    items.add(new AudioItem(readString(in), readString(in), readString(in),
                            readString(in)));
                }
                playlist = new Playlist(id, name, items);
                playlist.setMetadata(metadata);
            } catch (IOException e) {
                // FileNotFoundException for a missing file also passes through here, so the state
                // is FAILED (unless cancelled) before the caller sees it.
                fail();
                throw e;
            }
            finish(State.LOADED);
        }

        /** The playlist that open read. */
        public Playlist read(Context context) {
            return playlist;
        }

        /** Saves the playlist under the name, with the time now. */
        public void write(Context context, String fileName) throws IOException {
            state = State.SAVING;
            // The same time goes into the file and into this field, so a later open of the file
            // returns it again.
            timestamp = System.currentTimeMillis();
            File file = context.getFileStreamPath(fileName);
            File temp = new File(file.getPath() + ".tmp");
            try {
                try (DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(new java.io.FileOutputStream(temp)))) {
                    out.writeInt(FILE_VERSION);
                    out.writeLong(timestamp);
                    writeString(out, playlist.id);
                    writeString(out, playlist.name);
                    for (String value : playlist.metadata()) {
                        writeString(out, value);
                    }
                    out.writeInt(playlist.items.size());
                    for (AudioItem item : playlist.items) {
                        writeString(out, item.path);
                        writeString(out, item.title);
                        writeString(out, item.description);
                        writeString(out, item.type);
                    }
                }
                // The target is replaced only after the temp file is complete and closed, so a
                // failed write leaves the previous file intact.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
            } catch (IOException e) {
                temp.delete();
                fail();
                throw e;
            }
            finish(State.SAVED);
        }

        /**
         * fail and finish share the storage's lock, and neither overwrites CANCELLED.
         */
        private synchronized void fail() {
            if (state != State.CANCELLED) {
                state = State.FAILED;
            }
        }

        private synchronized void finish(State done) {
            if (state != State.CANCELLED) {
                state = done;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }

    /** Makes a playlist of the given id and name, its metadata and its tracks. */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String title, description, category, author, artwork, album, artist, coverArt,
                source, language, artworkUrl, notes, tags, tagMode, sortOrder, subtitle;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds a track per file, with the title, description and type at its index. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Stops early on cancel, and a missing entry becomes "" through at. With three files
            // and two titles, the third track's title is "".
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return (null != values && index < values.length) ? values[index] : "";
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // Already cancelled: null, and the state stays CANCELLED.
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.setMetadata(new String[] {title, description, category, author, artwork,
                    album, artist, coverArt, source, language, artworkUrl, notes, tags, tagMode,
                    sortOrder, subtitle});
            // Checked again after building, so a cancel that arrived while the playlist was being
            // made still yields null.
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = State.DONE;
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
