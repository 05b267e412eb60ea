/*
 * Lets a client queue or start downloads of URLs, and read, change or delete the cache entry of
 * one URL key.
 */
package com.torbelio.musicespagnol;

import android.app.PendingIntent;

/**
 * The calls that a bound client makes on AudioCacheService.
 */
public interface AudioCacheApi {
    /**
     * The tests show false when offline, and true with no download started when the URL is already
     * cached.
     */
    boolean enqueueDownload(String url);

    boolean download(String url, boolean overwriteExisting, boolean autoplay, PendingIntent pendingIntent);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    String getCacheDirectory();
}
