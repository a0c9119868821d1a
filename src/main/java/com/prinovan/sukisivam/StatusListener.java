package com.prinovan.sukisivam;

/**
 * Hears each change of a cache item's status.
 */
public interface StatusListener {
    /**
     * Called once for each change of the item with this uri.
     */
    void onStatusChanged(String uri, CacheItem.ItemStatus status);
}
