/*
 * Keeps a current AudioCacheMap of audio items keyed by source URL, starts FileDownloader for
 * items not yet on disk, and republishes every outcome as an AudioCache.broadcast.* intent on the
 * local broadcast manager. Downloads are tracked in pendingDownloads and counted in
 * activeDownloads while a foreground notification is shown; when the count drops to zero the map
 * is saved if it changed and the foreground state ends. Saving, loading and updating of cache
 * files are done by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, which are started
 * with a filename and report back through the inner receivers; the static cacheMaps table is where
 * maps are registered by that filename. savingFilename and loadingFilename mark the save or load
 * in flight so repeated requests for the same file are dropped. onCreate sets up the managers,
 * channel and receivers that every other method relies on, and onDestroy tears them down after a
 * final save.
 */
package com.torbelio.musicespagnol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive this instance through the ServiceBinder returned by onBind, and started
 * clients drive it through the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate; every receiver registration and every outgoing broadcast goes through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The four receivers are created and registered once in onCreate, guarded by null checks, and
     * are unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used to post progress updates under the same id the foreground notification uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each progress update changes the same
     * builder rather than a fresh one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Filename of the load in flight, or "" when none; loadCache drops a request for this same
     * name and the loader receiver clears it when the load ends.
     */
    private String loadingFilename;
    /**
     * Filename of the save in flight, or "" when none; startSaving skips a request for this same
     * name and the saver receiver only reacts to broadcasts that name it.
     */
    private String savingFilename;
    //cache file to load once the running save has finished
    private String pendingLoadFilename = "";
    /**
     * Stamped on every item status change and after a load or merge; compared with lastSaveTime to
     * decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set from savingTime when the saver reports success, not from the time the result arrives.
     */
    private long lastSaveTime;
    //time the save in flight was started
    private long savingTime;
    /**
     * Number of downloads that hold the foreground notification. It is raised in
     * startForegroundNotification and lowered when a pending download ends, or when download()
     * returns without starting one. It is clamped at 0, and reaching 0 triggers a save and drops
     * the foreground state.
     */
    private int activeDownloads;
    //registered caches, indexed by filename
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file the current map belongs to; "" until setActiveCache runs. SAVE_CACHE and
     * LOAD_CACHE fall back to it, and download() tags each request with it.
     */
    String currentFilename = "";
    /**
     * Keys of downloads this service knows are running. The set is created on first add and set
     * back to null as soon as it becomes empty, which is why every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    //reports the results of file deletions done by the cache map
    private AudioCacheMap.CacheMapListener mapListener =
            new AudioCacheMap.CacheMapListener() {
                // Called by the cache map after it tries to delete an item's file: success becomes
                // a DELETED broadcast, failure an ERROR broadcast carrying a localized message
                // built from the path.
                @Override
                public final void onFileDeleted(String filename, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(filename, path);
                    } else {
                        //report an error to user - file could not be deleted
                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Built when the instance is constructed, with capacity 1024; onCreate replaces it only when
     * it is null or the shared empty map, and attaches the status listener there.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Every status change stamps lastChangeTime, so isChangedSinceSave turns true and the next
     * saveIfChanged writes the map; the change is also rebroadcast as STATUS_CHANGE and handed on
     * to statusListener when one is set.
     */
    private CacheStatusListener itemStatusListener =
            new CacheStatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChanged(key, status);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * Optional second listener; itemStatusListener forwards to it only when it is non-null.
     */
    private CacheStatusListener statusListener;

    /**
     * Handles the five FileDownloader actions; each action is tested in its own if block, and an
     * early return in one block ends the whole onReceive.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The downloader echoes back the cache filename download() put on the request, so a
            // broadcast is for the current cache only when that tag equals currentFilename; a null
            // tag always counts as another cache.
            String localCache = intent.getStringExtra("com.torbelio.musicespagnol.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (localCache != null && localCache.equals(currentFilename));

            // A DOWNLOADING update is taken for the current cache or for any URL the current map
            // already holds, even when the request came from another cache.
            if ("com.torbelio.musicespagnol.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String urlSource = intent.getStringExtra("com.torbelio.musicespagnol.extra.FROM_URI");
                // A missing or empty URL cannot be matched to an item, so the broadcast is
                // dropped.
                if (urlSource == null || urlSource.length() == 0) {
                    return;
                }
                //only process 'downloading' updates for requested items
                if (isCurrentCache || cacheMap.hasEntry(urlSource)) {
                    String filePath = intent.getStringExtra("com.torbelio.musicespagnol.extra.TO_PATH");
                    cacheMap.setStatus(urlSource, CacheItem.Status.DOWNLOADING);
                    // Records downloads started elsewhere too, and counts them as active. Their
                    // later DOWNLOADED, CANCELLED or ERROR then counts as an active download
                    // ending.
                    if (!isPending(urlSource)) {
                        activeDownloads++;
                    }
                    addPendingDownload(urlSource);
                    broadcastDownloading(urlSource, filePath);
                }
            }

            if ("com.torbelio.musicespagnol.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String urlSource = intent.getStringExtra("com.torbelio.musicespagnol.extra.FROM_URI");
                if (urlSource == null || urlSource.length() == 0) {
                    return;
                }
                //only process downloaded updates for requested items
                if (isCurrentCache || cacheMap.hasEntry(urlSource)) {
                    String filePath = intent.getStringExtra("com.torbelio.musicespagnol.extra.TO_PATH");

                    // The flag that deleteItem clears is set before the status change, so anything
                    // reacting to the DOWNLOADED status already sees it set.
                    cacheMap.setFlag(urlSource, true);
                    cacheMap.setStatus(urlSource, CacheItem.Status.DOWNLOADED);

                    //test whether download was started under the 'autoplay' mode
                    boolean autoplay = intent.getBooleanExtra("com.torbelio.musicespagnol.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels with the download request and is fired
                    // only after the item is marked downloaded; a cancelled PendingIntent is
                    // ignored so the bookkeeping below still runs.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.torbelio.musicespagnol.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                //ignore
                            }
                        }
                    }

                    // Must be computed before the key is removed from pendingDownloads, because
                    // isPending would be false afterwards and the count would never be lowered.
                    boolean available = isCurrentCache || isPending(urlSource);

                    // Removing the last key sets the set back to null, keeping the rule that an
                    // empty pending set is stored as null.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(urlSource);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(urlSource, filePath);

                    // Only downloads that were counted lower the count. With two running downloads
                    // the count is 2; the first DOWNLOADED makes it 1, the second makes it 0,
                    // which saves a changed map and drops the foreground notification.
                    if (available) {
                        //active download - just decrement the count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // A download tagged with another cache is also written into that cache's file by
                // AudioCacheUpdater; this runs whether or not the block above matched, since the
                // current map may hold the same URL.
                if (!isCurrentCache) { //update from another cache - postprocess
                    String filePath = intent.getStringExtra("com.torbelio.musicespagnol.extra.TO_PATH");
                    // The updater needs the cache filename, the key and the local path, so a
                    // broadcast missing any of the three is dropped here.
                    if ((localCache == null || localCache.isEmpty()) || (urlSource == null || urlSource.isEmpty()) ||
                        (filePath == null || filePath.isEmpty())) {
                        return; //invalid extras - ignore
                    }

                    //postprocess - modify the non-current cache and save it back to disk
                    Context ctx = AudioCacheService.this.getApplicationContext();
                    Intent svc = new Intent("com.torbelio.musicespagnol.AudioCacheUpdater.action.SET_DOWNLOADED", null, ctx, AudioCacheUpdater.class);
                    if (intent != null) {
                        // The downloader's extras, including the autoplay ones, are copied first;
                        // the three extras set next then replace any of the same name.
                        svc.putExtras(intent.getExtras());
                    }
                    svc.putExtra("com.torbelio.musicespagnol.extra.AUDIO_CACHE_FILENAME", localCache);
                    svc.putExtra("com.torbelio.musicespagnol.extra.KEY", urlSource);
                    svc.putExtra("com.torbelio.musicespagnol.extra.PATH", filePath);
                    // Started as a foreground service so it may run while the app is in the
                    // background on newer Android versions; its outcome arrives through
                    // AudioCacheUpdaterReceiver.
                    ContextCompat.startForegroundService(AudioCacheService.this, svc);
                }
            }

            // Progress updates only change the notification; the map and the counters are left
            // alone.
            if ("com.torbelio.musicespagnol.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.torbelio.musicespagnol.extra.FROM_URI");

                //only process progress updates for requested items
                if (url != null && url.length() > 0
                    && (isCurrentCache || cacheMap.hasEntry(url))) {
                    // Both counts default to 0 when absent, which gives an empty progress bar.
                    long bytesRead = intent.getLongExtra("com.torbelio.musicespagnol.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.torbelio.musicespagnol.extra.TOTAL_BYTES", 0);
                    String localPath = intent.getStringExtra("com.torbelio.musicespagnol.extra.TO_PATH");

                    // Only the last path segment is shown. "/data/audio/a1.mp3" splits after its
                    // last '/' to "a1.mp3"; a path with only backslashes, such as "x\\b.mp3",
                    // splits after the '\\' to "b.mp3"; a path with neither separator is shown
                    // whole, and a null path shows "".
                    String localFile = "";
                    if (localPath != null) {
                        localFile = localPath;
                        int i = localFile.lastIndexOf('/');
                        if (i < 0) {
                            i = localFile.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            i++;
                            localFile = localFile.substring(i);
                        }
                    }

                    //show notification with progress indicator
                    Notification notification = getNotificationBuilder()
                            .setContentText(localFile)
                            .setProgress((int) bytesTotal, (int) bytesRead, false)
                            .build();

                    // Reusing the foreground notification id replaces the foreground notification
                    // in place instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download is marked CANCELLED and then ends its count the same way a
            // finished one does.
            if ("com.torbelio.musicespagnol.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.torbelio.musicespagnol.extra.FROM_URI");

                //only processed for requested items
                if (url != null && url.length() > 0
                    && (isCurrentCache || cacheMap.hasEntry(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                    // Taken before the key leaves pendingDownloads, as in the DOWNLOADED block.
                    boolean available = isCurrentCache || isPending(url);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (available) {
                        //active download - just decrement the count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            // An error marks the item ERROR, reports it, and then ends its count like a finished
            // download.
            if ("com.torbelio.musicespagnol.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.torbelio.musicespagnol.extra.FROM_URI");

                //only processed for requested items
                if (url != null && url.length() > 0
                    && (isCurrentCache || cacheMap.hasEntry(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.torbelio.musicespagnol.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is put into the FILE extra of the ERROR
                    // broadcast; otherwise broadcastError sends one with an empty FILE.
                    if (msg != null && msg.length() > 0) {
                        //broadcast it with message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.torbelio.musicespagnol.extra.FILE", msg);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Taken before the key leaves pendingDownloads, as in the DOWNLOADED block.
                    boolean available = isCurrentCache || isPending(url);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (available) {
                        //active download - just decrement the count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set before any map or connectivity call: ConnectivityChecker needs a
        // context, and maps build their paths under the private "audio" directory that getDir
        // creates (stored with the platform's "app_" prefix).
        ConnectivityChecker.context = getApplicationContext();
        AudioCacheMap.directory = getDir("audio", MODE_PRIVATE).getPath();

        //local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //notification manager
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id "audio_cache" is the one
        // getNotificationBuilder uses, and low importance with no lights, vibration, badge or
        // lock-screen display keeps progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //create the notification channel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", name,
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //create cache table that is used throughout the application
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        // The status listener is attached here rather than in the field initializer, so status
        // changes reach the listener from service start on.
        cacheMap.statusListener = itemStatusListener;

        // Each receiver listens only for its helper's actions, all with the default category that
        // the helpers' broadcasts are expected to carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbelio.musicespagnol.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torbelio.musicespagnol.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torbelio.musicespagnol.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torbelio.musicespagnol.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torbelio.musicespagnol.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbelio.musicespagnol.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torbelio.musicespagnol.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torbelio.musicespagnol.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with no save in flight means the first save request is never taken for
                // a duplicate.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbelio.musicespagnol.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torbelio.musicespagnol.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torbelio.musicespagnol.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torbelio.musicespagnol.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torbelio.musicespagnol.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torbelio.musicespagnol.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torbelio.musicespagnol.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed the system does not restart the service until
        // a new start request arrives.
        int result = START_NOT_STICKY;

        String action = intent.getAction();

        // Once an action matches, consumed skips every later test, so at most one action is
        // handled per start request.
        boolean consumed = false;

        // START only starts the service; the work happens in onCreate.
        if (!consumed && action.equals("com.torbelio.musicespagnol.AudioCache.action.START")) {
            consumed = true;
        }

        if (!consumed && action.equals("com.torbelio.musicespagnol.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing filename falls back to the current cache's filename; if that is
            // empty too, startSaving ignores the request.
            String filename = intent.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
            // the last save's start time; without it the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torbelio.musicespagnol.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }

            consumed = true;
        }

        if (!consumed && action.equals("com.torbelio.musicespagnol.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFilename as SAVE_CACHE; loadCache ignores an empty name.
            String filename = intent.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);

            consumed = true;
        }

        // SET_ITEM is accepted and has no effect here.
        if (!consumed && action.equals("com.torbelio.musicespagnol.AudioCache.action.SET_ITEM")) {
            consumed = true;
        }

        if (!consumed && action.equals("com.torbelio.musicespagnol.AudioCache.action.DOWNLOAD")) {
            String cacheKey = intent.getStringExtra("com.torbelio.musicespagnol.extra.FROM_URI");

            boolean overwriteExisting = intent.getBooleanExtra("com.torbelio.musicespagnol.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torbelio.musicespagnol.extra.AUTOPLAY", false);
            // The PendingIntent is passed on unchanged to the downloader and fired later by the
            // DOWNLOADED or updater SAVED handlers when autoplay is set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.torbelio.musicespagnol.extra.AUTOPLAY_INTENT");

            download(cacheKey, overwriteExisting, autoplay, pendingIntent);

            consumed = true;
        }

        if (!consumed && action.equals("com.torbelio.musicespagnol.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.torbelio.musicespagnol.extra.FROM_URI");
            // A DELETE without a URL returns at once, before any deletion is tried.
            if (url == null || url.isEmpty()) {
                return result;
            }

            deleteItem(url);

            consumed = true;
        }

        return result;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no helper broadcast reaches the service while it
        // tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save must run before cacheMap is cleared, because startSaving registers the
        // map under currentFilename and hands that name to AudioCacheSaver.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay reachable through the static table, so its listeners are detached
            // to stop it calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on a later bind instead of onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //static default values

    //default capacity of a cache map
    static int getDefaultCapacity() {
        // Capacity given to every map this service creates.
        return 1024;
    }

    //register (or unregister, if cache is null) a cache under a filename
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return; //invalid filename (somehow)
        }

        // ConcurrentHashMap lets the table be read and written from more than one thread.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    //get the cache registered under a filename
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, before the table exists, or when nothing is
        // registered under the name.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Stores true under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences, e.g. "notfound_extra.dat" for "extra.dat"; apply writes to disk asynchronously.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0) {
            return; //invalid filename (somehow)
        }

        SharedPreferences sharedPreferences =
                ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);

                editor.apply();
            }
        }
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return; //invalid cache or filename
        }

        // While a save of this same filename is in flight, another request for it is dropped; a
        // save of a different filename starts and takes over savingFilename.
        if (!filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is registered under that name
            // first, where getCache can find it.
            registerCache(filename, cache);
            intent.putExtra("com.torbelio.musicespagnol.extra.FILENAME", filename);
            savingFilename = filename;
            // The start time is stored so that, on success, lastSaveTime reflects the state the
            // saver began writing rather than the time it finished.
            savingTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }



    /**
     * Handles AudioCacheLoader results, either for a normal load of a cache file or for a
     * merge-and-delete load of a second file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torbelio.musicespagnol.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.torbelio.musicespagnol.extra.MERGE_AND_DELETE", false);
                    // A merge-and-delete load brings a second cache file into the registry; its
                    // contents then take over as the current map and the file itself is removed.
                    if (mergeAndDelete) {
                        boolean processed = false;

                        // The loaded file must differ from the current one, or the current map
                        // would be merged with itself and its own file deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            // A null here means the loader left nothing registered under the name,
                            // and the broadcast is ignored.
                            if (cache != null) {
                                //cache has been loaded in the background and put into
                                //the registered cache table

                                //set listeners, merge the current contents into it and make it current
                                cache.mapListener = mapListener;
                                cache.statusListener = itemStatusListener;
                                // The current map's entries are merged into the loaded map, not
                                // the other way round, and the loaded map then becomes current.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                // Registering the merged map under the current filename means the
                                // next save writes the merged contents to the current file.
                                AudioCacheService.registerCache(currentFilename, cacheMap);

                                //delete cache file
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                            //nothing to do
                                        }
                                    });
                                    task.execute(path);
                                }

                                //mark it as not found
                                markNotFound(AudioCacheService.this, filename);

                                // unregister it - no need for it
                                if (filename != null && filename.length() > 0) {
                                    // The loaded file's own entry is dropped; the same map stays
                                    // registered under the current filename.
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                processed = true;
                            }
                        }

                        if (processed) {
                            // The merge changed the current map without a status change, so the
                            // change time is stamped here to make the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename); //broadcast on local manager
                        }
                    } else {
                        //only process loads for requested items
                        boolean isCurrentCache = filename.equals(currentFilename);
                        if (isCurrentCache) {
                            setActiveCache(filename, true);

                            //a postponed load of this cache is no longer needed
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename); //broadcast on local manager

                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            //the load is no longer in flight
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.torbelio.musicespagnol.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
                // Cancellations are passed on only for the load in flight, so a stale cancellation
                // does not clear a newer load's marker.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.torbelio.musicespagnol.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torbelio.musicespagnol.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load a missing file is recorded in preferences and not
                // reported as an error; for a normal load it is an error only when it concerns the
                // load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError(); //error on local manager
                        loadingFilename = "";
                    }
                }
            }

            if ("com.torbelio.musicespagnol.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torbelio.musicespagnol.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-and-delete load are ignored, since the current map is left
                // as it was.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; each outcome clears the in-flight marker and then starts
     * any load held in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torbelio.musicespagnol.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Records the time the save was started. Changes made while the saver wrote the
                    // file keep isChangedSinceSave true.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename); //broadcast on local manager

                    savingFilename = "";

                    //test whether a load had been postponed
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // loadCache clears pendingLoadFilename itself when the names match. It is
                        // cleared again here in case the load was skipped as a duplicate.
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.torbelio.musicespagnol.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
                // As with SAVED, only the save in flight is acted on, so a late result for an
                // older file does not clear the marker of the current one.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    //test whether a load had been postponed
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            if ("com.torbelio.musicespagnol.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.torbelio.musicespagnol.extra.FILENAME");
                // A failed save leaves lastSaveTime unchanged, so the map still counts as changed
                // and later saveIfChanged calls try again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    //test whether a load had been postponed
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with a cache other than the current
     * one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torbelio.musicespagnol.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.torbelio.musicespagnol.extra.KEY");
                if (key == null || key.length() == 0) {
                    return; //ignore events with invalid keys
                }
                String localPath = intent.getStringExtra("com.torbelio.musicespagnol.extra.PATH");

                //test whether download was started under the 'autoplay' mode
                boolean autoplay = intent.getBooleanExtra("com.torbelio.musicespagnol.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.torbelio.musicespagnol.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            //ignore
                        }
                    }
                }

                // If the DOWNLOADED handler already removed this key from pendingDownloads and
                // lowered the count, isPending is false and only the DOWNLOADED broadcast is sent,
                // so the count is not lowered twice.
                boolean available = isPending(key);

                if (available) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, localPath);

                    //active download - just decrement the count
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, localPath);
                }
            }

            if ("com.torbelio.musicespagnol.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.torbelio.musicespagnol.extra.KEY");
                if (key == null || key.length() == 0) {
                    return; //ignore events with invalid keys
                }

                // A cancelled or failed update lowers the count only for a key still pending;
                // nothing is broadcast from these two blocks.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    //active download - just decrement the count
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            if ("com.torbelio.musicespagnol.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.torbelio.musicespagnol.extra.KEY");
                if (key == null || key.length() == 0) {
                    return; //ignore events with invalid keys
                }

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    //active download - just decrement the count
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Makes the cache registered under the specified filename the current one. If no cache is
     * registered under it, a new empty cache is made current, registered and loaded from disk.
     *
     * @param filename The filename of the cache.
     * @param merge Whether the previous current cache is merged into the registered one.
     */
    final void setActiveCache(String filename, boolean merge) {
        // With merge false, the previous map is replaced without merging. With no registered
        // cache, a new empty map becomes current while loadCache fills it asynchronously.
        AudioCacheMap cache = getCache(filename);
        // With no registered cache, a new empty map becomes current and is registered before
        // loadCache starts; when that load's LOADED broadcast arrives for the current name, the
        // receiver calls this again with merge true, which then finds a registered map.
        if (cache == null) {
            //make a new cache and register the new name
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cacheMap.statusListener = itemStatusListener;
            AudioCacheService.registerCache(filename, cacheMap);

            //load cache
            loadCache(filename);
        } else {
            //configure the new cache to suit the global state
            cache.mapListener = mapListener;
            cache.statusListener = itemStatusListener;

            // With merge true, entries added to the old current map while another cache was being
            // loaded are carried into the registered cache; with merge false they are left behind
            // with the old map.
            if (merge) {
                if (cacheMap != null && cache != cacheMap) {
                    //merge 'current' contents into the registered cache
                    cache.mergeFrom(cacheMap);
                }

                cacheMap = cache;
            } else {
                //mark the specified cache active
                cacheMap = cache;
            }
        }

        // The filename is switched last, in both branches, so currentFilename always names the map
        // that was just made current.
        currentFilename = filename;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel made in onCreate; ongoing and
            // alert-once keep the notification in place and quiet while progress updates replace
            // it.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Every call raises the count, including the extra ones from download() that are lowered
        // again on its early returns.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    //lowers activeDownloads for a download that ends, as the receivers do
    private void stopForegroundNotification() {
        // Clamping at 0 keeps an extra decrement from leaving the count negative, which would
        // otherwise delay the next save and stop of the foreground state.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    private boolean isChangedSinceSave() {
        // Strictly greater: a change stamped at the same millisecond as the save start counts as
        // saved.
        return (lastChangeTime > lastSaveTime);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.ERROR"); //action is error
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The FILE extra is set to "" so receivers always find it present.
        intent.putExtra("com.torbelio.musicespagnol.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The message and the item key travel in separate extras, unlike the downloader error
        // path, which puts its message in FILE.
        intent.putExtra("com.torbelio.musicespagnol.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.torbelio.musicespagnol.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sent after a load or merge-and-delete becomes the current map, naming the file that was
        // loaded.
        intent.putExtra("com.torbelio.musicespagnol.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Used for cancelled loads and saves alike; receivers tell them apart only by filename.
        intent.putExtra("com.torbelio.musicespagnol.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sent only for the save in flight, after lastSaveTime has been updated.
        intent.putExtra("com.torbelio.musicespagnol.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the source URL and destination path from the downloader's DOWNLOADING broadcast.
        intent.putExtra("com.torbelio.musicespagnol.extra.FROM_URI", key);
        intent.putExtra("com.torbelio.musicespagnol.extra.TO_PATH", localPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sent by both the downloader and updater handlers, so a key can be reported once per
        // handler for the same download.
        intent.putExtra("com.torbelio.musicespagnol.extra.FROM_URI", key);
        intent.putExtra("com.torbelio.musicespagnol.extra.TO_PATH", localPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String localPath) {
        Intent intent = new Intent();
        // Sent by download() when the item is cached and its file exists, in place of starting a
        // download.
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.torbelio.musicespagnol.extra.FROM_URI", key);
        intent.putExtra("com.torbelio.musicespagnol.extra.TO_PATH", localPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sent by the map listener and by deleteItem's task callback when a file is removed.
        intent.putExtra("com.torbelio.musicespagnol.extra.FROM_URI", key);
        intent.putExtra("com.torbelio.musicespagnol.extra.TO_PATH", localPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.torbelio.musicespagnol.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent by enum name, so receivers rebuild it with valueOf and a renamed
        // constant changes what they receive.
        intent.putExtra("com.torbelio.musicespagnol.extra.STATUS", status.name());
        intent.putExtra("com.torbelio.musicespagnol.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String cacheKey) {
        // False for a null key or when no download is pending, since the set is null when empty.
        return (pendingDownloads != null && cacheKey != null && pendingDownloads.contains(cacheKey));
    }

    private void addPendingDownload(String cacheKey) {
        if (pendingDownloads == null) {
            // ArraySet ignores duplicate adds, so a key is held at most once however often it is
            // added.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(cacheKey);
    }

    //force save of cache file (does so asynchronously)
    final void saveCache(String filename) {
        // Saves unconditionally under the given name; only a save of the same name already in
        // flight is skipped.
        startSaving(filename, cacheMap);
    }

    //loads the specified cache
    final void loadCache(String filename) {
        // Null, empty or already-loading names are ignored, so repeated LOAD_CACHE requests for
        // the same file start one load.
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torbelio.musicespagnol.extra.FILENAME", filename);
            loadingFilename = filename;

            // The loader is started as a plain service and reports through
            // AudioCacheLoaderReceiver, which clears loadingFilename.
            startService(intent);

            //a postponed load of this cache is no longer needed
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    public final boolean enqueueDownload(final String url) {
        // Plain download: keep an existing cached file, no autoplay, no PendingIntent.
        return download(url, false, false, null);
    }

    /**
     * Returns true when a download is already running, the file is already cached, or a new
     * download was started; false for invalid input, a missing map or no connectivity. Success of
     * a started download is reported only later by broadcast.
     */
    public final boolean download(final String url,
                                  boolean overwriteExisting,
                                  boolean autoplay,
                                  PendingIntent pendingIntent) {
        //if already in progress then do not start another one
        if (isPending(url)) {
            // A key already pending returns before the foreground notification and count are
            // touched, so the count stays one per download.
            return true; //done (dummy)
        }

        Notification activeNote =
                getNotificationBuilder().setContentText("").build();
        // The count is raised before the checks below. The invalid, already-cached and offline
        // returns lower it again, as a download that ends does.
        startForegroundNotification(activeNote);

        if (cacheMap == null || url == null || url.length() <= 0) {
            stopForegroundNotification();
            return false; //invalid item
        }


        // Only when not overwriting; an item the map calls cached whose file is gone from disk
        // falls through and is downloaded again.
        if (!overwriteExisting && (cacheMap.isCached(url))) {
            //file exists
            String fp = cacheMap.getPath(url);
            File f = new File(fp);
            if (f.exists()) {
                //already in cache - do nothing
                cacheMap.setStatus(url, CacheItem.Status.READY); //report success
                broadcastAlreadyInCache(url, fp);

                stopForegroundNotification();
                return true;  //done
            }
        }

        //not in cache - test if online
        if (!ConnectivityChecker.isOnline()) {
            //not online
            stopForegroundNotification();
            return false; //done
        }

        //download it - if possible
        cacheMap.setStatus(url, CacheItem.Status.QUEUED);
        File d = new File(cacheMap.getDirectory());
        d.mkdirs(); //create directory
        String fullLocalPath = cacheMap.createPath(url);
        cacheMap.setPath(url, fullLocalPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.torbelio.musicespagnol.extra.FROM_URI", url);
        intent.putExtra("com.torbelio.musicespagnol.extra.TO_PATH", cacheMap.getPath(url));
        intent.putExtra("com.torbelio.musicespagnol.extra.ACCEPT_HEADER", "audio/*"); //accept audio mime types only
        intent.putExtra("com.torbelio.musicespagnol.extra.AUTOPLAY", autoplay);
        // This tag lets FileDownloaderReceiver tell whether a later broadcast belongs to the
        // current cache or to another one.
        intent.putExtra("com.torbelio.musicespagnol.extra.AUDIO_CACHE_FILENAME", currentFilename);
        //request time stamp
        intent.putExtra("com.torbelio.musicespagnol.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.torbelio.musicespagnol.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // Existing files were already handled above, so the downloader itself never overwrites.
        intent.putExtra("com.torbelio.musicespagnol.extra.OVERWRITE", false); //no need to overwrite existing because we've tested for it above already
        //set to reject 'html' mime type
        ArrayList<String> reject = new ArrayList<>();
        reject.add("text/html"); //unacceptable mime type
        intent.putStringArrayListExtra("com.torbelio.musicespagnol.extra.UNACCEPTABLE_MIME_TYPES", reject);
        startService(intent);

        // The key is added after the request is sent, so the later DOWNLOADING broadcast finds it
        // pending and does not raise the count a second time.
        addPendingDownload(url);

        return true;  //done - not yet successful, but started
    }

    public final boolean deleteItem(final String key) {
        // Deletion needs a map, a non-empty key, connectivity and an item the map reports as
        // cached; the return value says only that these held, not that the file was removed.
        boolean deletable =
                (!(cacheMap == null || key == null || key.length() <= 0) &&
                 ConnectivityChecker.isOnline() &&
                 cacheMap.isCached(key));

        if (deletable) {
            final String filePath = cacheMap.getPath(key);
            if (filePath != null && filePath.length() > 0) {
                File f = new File(filePath);
                // An existing file is deleted asynchronously and the item is reset in the
                // callback; a file already gone is reset at once without a broadcast.
                if (f.exists()) {
                    FileDeleteTask task =
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        // On success the item's flag is cleared and its status set
                                        // back to READY, which also stamps lastChangeTime through
                                        // the status listener.
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);

                                        //broadcast deleted (to clear the line)
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        //broadcast error message
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                    task.execute(filePath);
                } else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
        }

        return deletable;
    }

    /**
     * Each accessor below falls back to an empty or false value when cacheMap is null, which is
     * the case after onDestroy.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            // Delegates to the current map, so the answer follows whichever cache setActiveCache
            // last made current.
            return cacheMap.getItem(key);
        }
        return  CacheItem.empty();
    }
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }
    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }
    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            // Updates progress without a status change; the overload below also sets the status.
            cacheMap.setProgress(key, progress);
        }
    }
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final String getCacheDirectory() {
        // Returns the directory of the current map; downloads for it are written under this
        // directory.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    private void saveIfChanged() {
        // Saves under the current filename only when a change is newer than the last save start;
        // startSaving ignores the request while currentFilename is still empty.
        if (isChangedSinceSave()) {
            //save cache to disk
            startSaving(currentFilename, cacheMap);
        }
    }

}
