package com.torbelio.musicespagnol;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Handles SET_DOWNLOADED for a download that ended after another cache became current: marks KEY
 * cached at PATH, status DOWNLOADED, in the cache file AUDIO_CACHE_FILENAME (made if absent), in
 * the background. Reports SAVED or ERROR on the local broadcast manager, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground notification as AudioCacheSaver, entered before the worker thread runs.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Other actions are dropped without any broadcast.
        if (!"com.torbelio.musicespagnol.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra("com.torbelio.musicespagnol.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.torbelio.musicespagnol.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            // Works on the file only, not on a registered map; without listeners, no status change
            // is announced.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            if (file.exists()) {
                cache.loadFrom(file);
            }
            // If the file already holds the default capacity of entries, a new KEY evicts the
            // least recently used one and deletes its file.
            cache.setPath(key, request.getStringExtra("com.torbelio.musicespagnol.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.saveTo(file);
        } catch (Exception ex) {
            result = "ERROR";
        }

        Intent intent = new Intent("com.torbelio.musicespagnol.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
