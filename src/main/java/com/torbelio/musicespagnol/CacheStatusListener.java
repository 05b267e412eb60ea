package com.torbelio.musicespagnol;

/**
 * Told of every status set on a cache item.
 */
public interface CacheStatusListener {
    /**
     * Called on the thread that set the status, outside the map's lock.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
