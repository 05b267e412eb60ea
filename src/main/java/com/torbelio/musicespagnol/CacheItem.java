package com.torbelio.musicespagnol;

/**
 * One entry of an audio cache: the URL it is keyed by, the local file, whether that file holds the
 * downloaded audio, the download status and progress.
 */
public class CacheItem {
    /**
     * Saved by constant name, so renaming a constant makes cache files that use the old name fail
     * to load.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    final String key;
    String path = "";
    boolean cached;
    Status status = Status.READY;
    /**
     * Not written to the cache file.
     */
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    CacheItem(CacheItem item) {
        key = item.key;
        path = item.path;
        cached = item.cached;
        status = item.status;
        progress = item.progress;
    }

    //item returned for keys that have no entry
    public static CacheItem empty() {
        // A new object each time, so changing it affects no other caller.
        return new CacheItem("");
    }

    public String getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public boolean isCached() {
        return cached;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
