package com.prinovan.sukisivam;

/**
 * One cached URI: where its file is, its download's temp file, status and progress, and whether
 * the download completed.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String uri;
    public String filePath;
    public String tempPath;
    public ItemStatus status = ItemStatus.READY;
    public int progress;
    public boolean completed;

    CacheItem(String uri, String filePath) {
        this.uri = uri;
        this.filePath = filePath;
    }

    /**
     * A placeholder with an empty URI and path, status READY, progress 0 and not completed.
     */
    public static CacheItem empty() {
        return new CacheItem("", "");
    }
}
