package com.torbelio.musicespagnol;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items keyed by URL. It holds at most its capacity: when a new entry would pass it, the
 * least recently used entry falls out, its file is deleted and mapListener is told. The map is
 * shared between the service's main thread and the cache-file services, so every access is
 * synchronized.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    //shared map that holds nothing (its capacity is 0)
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    //folder of the audio files, set by AudioCacheService.onCreate
    static String directory = "";

    CacheStatusListener statusListener;
    CacheMapListener mapListener;

    private final Map<String, CacheItem> items;

    /**
     * Capacity counts entries, not bytes: with capacity 2 the third distinct key evicts one.
     */
    public AudioCacheMap(final int capacity, CacheMapListener listener) {
        mapListener = listener;
        // Access order: every get or put moves the key to the newest end, but containsKey does
        // not, so the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put, so with capacity 2 the size reaches 3 before the eldest
                // is removed.
                if (size() <= capacity) {
                    return false;
                }
                // Runs inside put, so the map's lock is held while the file is deleted and the
                // listener is called.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        // An entry without a path has no file, and the listener is not told.
        if (item.path.isEmpty()) {
            return;
        }
        File file = new File(item.path);
        // A file that is already gone counts as deleted.
        boolean deleted = !file.exists() || file.delete();
        CacheMapListener listener = mapListener;
        if (listener != null) {
            listener.onFileDeleted(item.key, item.path, deleted);
        }
    }

    //entry of a key, added when absent
    private CacheItem entry(String key) {
        // Callers must hold the lock; adding a key can evict the eldest entry and delete its file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Returns a copy, so callers cannot change the map through it; a missing key gives a new empty
     * item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    public synchronized String getFileName(String key) {
        String path = getPath(key);
        return path.isEmpty() ? "" : new File(path).getName();
    }

    public String getDirectory() {
        return directory;
    }

    //file of a key inside the directory; distinct keys get distinct files
    public String createPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        // Characters other than the dot, letters and digits are dropped, so a last segment
        // "track.MP3" keeps ".MP3"; a segment without a dot gives no extension.
        String extension = dot < 0 ? "" : segment.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
        // A name-based UUID, so the same key always maps to the same file name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The listener is called after the lock is released, so it may call back into the map.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Least recently used first; the copies let saveTo build and write the file without holding
     * the lock.
     */
    synchronized List<CacheItem> copyItems() {
        List<CacheItem> copy = new ArrayList<>();
        for (CacheItem item : items.values()) {
            copy.add(new CacheItem(item));
        }
        return copy;
    }

    //adds the other map's entries; an entry of both keeps its cached version
    public void mergeFrom(AudioCacheMap other) {
        // Copying the other map first means the two maps' locks are never held at the same time.
        List<CacheItem> others = other.copyItems();
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem own = items.get(item.key);
                // When both entries or neither are cached, the own entry is kept; a put here can
                // evict another entry and delete its file.
                if (own == null || (item.cached && !own.cached)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    /**
     * Cache file format: a JSON array with one object per item, least recently used first, holding
     * its key, path, cached flag and status.
     */
    void saveTo(File file) throws IOException, JSONException {
        // Progress is not written, so loaded items start at 0.
        JSONArray array = new JSONArray();
        for (CacheItem item : copyItems()) {
            array.put(new JSONObject()
                    .put("key", item.key)
                    .put("path", item.path)
                    .put("cached", item.cached)
                    .put("status", item.status.name()));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds to whatever the map already holds; existing keys take the file's values.
     */
    synchronized void loadFrom(File file) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(text.toString("UTF-8"));
        // Entries are re-added in file order, which restores the least-recently-used order; a key
        // listed twice keeps its later values.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = entry(object.getString("key"));
            item.path = object.getString("path");
            item.cached = object.getBoolean("cached");
            // An unknown status name throws and fails the whole load after earlier items were
            // already applied.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
        }
    }
}
