package com.torbelio.musicespagnol;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder in the background, and reports SAVED or ERROR on the local broadcast manager.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    //a service started with startForegroundService has to enter the foreground
    static void startForeground(Service service) {
        // AudioCacheUpdater uses the same notification id, so the later notification replaces the
        // earlier.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the service enters the foreground at once on the main thread,
        // not only when onHandleIntent later runs on the worker thread.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
        String result = "SAVED";
        try {
            // Any failure ends as ERROR, including one from the cache lookup or a name with a path
            // separator.
            AudioCacheService.getCache(filename).saveTo(getFileStreamPath(filename));
        } catch (Exception ex) {
            result = "ERROR";
        }

        Intent intent = new Intent("com.torbelio.musicespagnol.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torbelio.musicespagnol.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
