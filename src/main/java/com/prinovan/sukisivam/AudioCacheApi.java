/*
 * Declares what a client can do with the download cache, with each call keyed by a URI string. A
 * client can queue, start, cancel and delete downloads, update an item's status, progress and
 * completion flag, and look up its cache item, the cache directory and its final and temporary
 * file paths.
 */
package com.prinovan.sukisivam;

import android.app.PendingIntent;

import com.prinovan.sukisivam.CacheItem.ItemStatus;

/**
 * What a bound client may ask of the audio cache (AudioCacheService, through ServiceBinder).
 */
public interface AudioCacheApi {
    boolean containsItem(String uri);

    boolean queueDownload(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    void setStatus(String uri, ItemStatus status);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, ItemStatus status);

    void setCompleted(String uri, boolean completed);

    CacheItem getCacheItem(String uri);

    String getCacheDirectory();

    boolean isDownloaded(String uri);

    String getFilePath(String uri);

    String getTempPath(String uri);
}
