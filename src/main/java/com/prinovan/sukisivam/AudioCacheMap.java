/*
 * Keeps the cache index in a LinkedHashMap in access order, so every get and put moves a URI to
 * the end and the first entry is the least recently used. Each mutator changes items under the
 * map's lock and then calls evictOverCapacity. That method removes entries from the front and
 * deletes their files outside the lock, telling the delete listener. writeFile and readFile save
 * and restore the index in that same order, and the status listener is called only after the lock
 * is released.
 */
package com.prinovan.sukisivam;

import android.os.Environment;

import com.prinovan.sukisivam.CacheItem.ItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's index: URI to CacheItem, holding at most {@code capacity} items. Past that the
 * least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {
    interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * With capacity 0, evictOverCapacity removes any item put into this map straight after the
     * put.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    private final int capacity;
    // In access order, so the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Both listeners are volatile and are read into a local before use, so another thread can swap
     * them without taking the lock.
     */
    volatile FileDeleteListener deleteListener;
    volatile StatusListener statusListener;

    AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Takes in the other map's items; where both hold a URI, the other's item wins. */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's values are copied under its lock and then added here under this lock one
        // at a time, so the two locks are never held together.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        for (CacheItem item : others) {
            synchronized (this) {
                // A put moves an existing URI to the newest end. Items arrive in the other map's
                // use order, so its newest item is also newest here.
                items.put(item.uri, item);
            }
            evictOverCapacity();
        }
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isDownloaded(String uri) {
        // A get counts as a use, here and in the other getters, and moves the URI to the newest
        // end; containsKey does not.
        CacheItem item = items.get(uri);
        return (null != item) && item.completed;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /** The file of a URI: named by its SHA-256, keeping the extension of its last segment. */
    synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (null != item && null != item.filePath && item.filePath.length() > 0) {
            return item.filePath;
        }
        String name = sha256(uri);
        String last = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        int dot = last.lastIndexOf('.');
        // Only a final extension of one to five letters or digits is kept: a.tar.gz keeps just
        // .gz, and x.abcdef keeps none.
        if (dot >= 0 && last.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            name += last.substring(dot);
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    String createTempPath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    synchronized void setTempPath(String uri, String tempPath) {
        item(uri).tempPath = tempPath;
    }

    synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        return (null != item && null != item.tempPath) ? item.tempPath : "";
    }

    synchronized ItemStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI reads as READY and is not added to the map.
        return (null != item) ? item.status : ItemStatus.READY;
    }

    void setStatus(String uri, ItemStatus status) {
        boolean changed;
        synchronized (this) {
            // changed is true for a newly added item as well as for a new status, so the listener
            // hears an item's first status even when that status is READY.
            boolean known = items.containsKey(uri);
            CacheItem item = item(uri);
            changed = !known || item.status != status;
            item.status = status;
        }
        // Eviction and the listener call run after the lock is released, so neither file deletion
        // nor listener code runs while the map is locked.
        evictOverCapacity();
        StatusListener listener = statusListener;
        if (changed && null != listener) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setCompleted(String uri, boolean completed) {
        item(uri).completed = completed;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setProgressStatus(String uri, int progress, ItemStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // Returns the stored item itself, so setting its fields changes the map. An unknown URI
        // gets a fresh empty item that is not stored.
        return (null != item) ? item : CacheItem.empty();
    }

    /** Writes the map to a file, through a temp file so a reader never sees half of it. */
    synchronized void writeFile(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
            // Layout: version, item count, then for each item the uri, filePath, tempPath, status
            // name, progress and completed flag. A null path is written as an empty string.
            out.writeInt(FILE_VERSION);
            out.writeInt(items.size());
            // Iterating values does not count as access, so items are written least recently used
            // first.
            for (CacheItem item : items.values()) {
                out.writeUTF(item.uri);
                out.writeUTF(null != item.filePath ? item.filePath : "");
                out.writeUTF(null != item.tempPath ? item.tempPath : "");
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.completed);
            }
        }
        // If the rename fails, the temp file is deleted and an IOException is thrown.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot replace " + file);
        }
    }

    /** Adds the items of a file written by writeFile, oldest use first. */
    void readFile(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // A wrong version throws before any item is added. An error later on leaves the items
            // already read in the map.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version in " + file);
            }
            for (int count = in.readInt(); count > 0; --count) {
                // Java evaluates arguments left to right, so the first string read becomes the uri
                // and the second the filePath, matching writeFile's order.
                CacheItem item = new CacheItem(in.readUTF(), in.readUTF());
                item.tempPath = in.readUTF();
                try {
                    item.status = ItemStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.progress = in.readInt();
                item.completed = in.readBoolean();
                synchronized (this) {
                    items.put(item.uri, item);
                }
                evictOverCapacity();
            }
        }
    }

    /**
     * Callers must hold the lock. A new URI gets an item with status READY and its filePath
     * computed by getFilePath.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (null == item) {
            item = new CacheItem(uri, getFilePath(uri));
            items.put(uri, item);
        }
        return item;
    }

    private void evictOverCapacity() {
        while (true) {
            CacheItem eldest;
            synchronized (this) {
                // Each pass removes only the front entry, the least recently used one, until the
                // size is back within capacity.
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> first = items.entrySet().iterator();
                eldest = first.next().getValue();
                first.remove();
            }
            // The listener is called only when the file existed, and it is told whether the delete
            // succeeded.
            File file = new File(eldest.filePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                FileDeleteListener listener = deleteListener;
                if (null != listener) {
                    listener.onFileDeleted(eldest.uri, eldest.filePath, deleted);
                }
            }
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
