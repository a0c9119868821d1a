/*
 * Reads a track's tags off the main thread with MediaMetadataRetriever and reports them to a
 * ResultListener. A missing path or a failed read calls onError with ERROR_NO_PATH or
 * ERROR_UNREADABLE, and onResult then gets a null TrackInfo. A good read gives onResult a
 * TrackInfo with every field filled, empty where a tag is missing. Both listener calls are made in
 * doInBackground, on the task's worker thread, not in onPostExecute.
 */
package com.prinovan.sukisivam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads an item's TrackInfo off the main thread with MediaMetadataRetriever, from a local path or
 * a URL, and hands it to its listener on that thread: onError first when the read fails, then
 * always onResult.
 */
class AudioRequest extends AsyncTask<Void, Void, Void> {
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_NO_PATH = -3;

    interface ResultListener {
        void onResult(AudioResult result);

        void onError(String message, int errorCode);
    }

    private final AudioItem item;
    private final ResultListener listener;

    AudioRequest(AudioItem item, ResultListener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        TrackInfo info = null;
        if (null == item.path || item.path.isEmpty()) {
            listener.onError("No path for " + item.title, ERROR_NO_PATH);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // URLs use the overload that takes headers, with an empty header map; anything
                // else is treated as a local path.
                if (item.path.startsWith("http://") || item.path.startsWith("https://")) {
                    retriever.setDataSource(item.path, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(item.path);
                }
                info = new TrackInfo();
                info.title = value(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = value(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = value(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = value(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                info.year = value(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                // episode comes from the CD track number tag and speaker from the author tag.
                info.episode = value(retriever, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                info.speaker = value(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
            } catch (RuntimeException e) {
                info = null;
                listener.onError(item.path + ": " + e, ERROR_UNREADABLE);
            } finally {
                try {
                    // Errors from release are ignored, so they cannot replace the result.
                    retriever.release();
                } catch (Exception ignored) {
                    // Nothing is left to free.
                }
            }
        }
        listener.onResult(new AudioResult(info));
        return null;
    }

    private static String value(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (null == value) ? "" : value;
    }
}
