package com.torbelio.musicespagnol;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files folder in the background, registers the
 * loaded map with AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR on
 * the local broadcast manager, with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
        String result = "LOADED";
        try {
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                // A fresh map with no listener, so if the file holds more entries than the default
                // capacity, the least recently used ones fall out and their files are deleted
                // without anyone being told.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                cache.loadFrom(file);
                // Only a successful read registers a map; FILE_NOT_FOUND and ERROR register
                // nothing under the name.
                AudioCacheService.registerCache(filename, cache);
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (Exception ex) {
            // Any failure ends as ERROR, including unreadable JSON, an unknown status name or a
            // name with a path separator, which getFileStreamPath rejects.
            result = "ERROR";
        }

        Intent intent = new Intent("com.torbelio.musicespagnol.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.musicespagnol.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed on; the loader itself neither merges nor deletes the
        // file.
        intent.putExtra("com.torbelio.musicespagnol.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.torbelio.musicespagnol.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
