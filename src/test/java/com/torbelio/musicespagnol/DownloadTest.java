/*
 * Tests downloads through the cache service against a loopback HTTP server. Files must land in the
 * cache folder with the right bytes, status and progress broadcasts must come in order, autoplay
 * must fire and the cache must be saved. A cached URL is fetched again only when overwriting is
 * asked, and failures and offline requests leave no file. Each test starts the service through
 * host, then checks the AudioCacheApi, the server and the collected broadcasts.
 */
package com.torbelio.musicespagnol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Host host = new Host();
    private final LoopbackServer server = new LoopbackServer();

    public DownloadTest() throws Exception {
    }

    @After
    public void tearDown() throws InterruptedException {
        host.destroy();
        server.stop();
    }

    /**
     * Fills byte i with i * seed cut to 8 bits, e.g. seed 7 gives 0, 7, 14, and i = 37 gives 259,
     * stored as 3; differing sizes and seeds keep the two files apart, so a swapped file fails
     * assertArrayEquals.
     */
    private static byte[] audio(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * seed);
        }
        return bytes;
    }

    private Intent download(String url) {
        return host.action("DOWNLOAD").putExtra(Host.EXTRA + "FROM_URI", url);
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadsFilesIntoTheCacheWithProgressAutoplayAndSave() throws Exception {
        // 300000 bytes take many 8192-byte reads, so progress is reported at least for the first
        // and the last chunk.
        server.files.put("/a.mp3", audio(300000, 7));
        server.files.put("/b.mp3", audio(1000, 3));
        String a = server.url("/a.mp3");
        String b = server.url("/b.mp3");
        AudioCacheApi api = host.start();
        host.service.setActiveCache("downloads", true);
        host.settle();
        // Cleared so that the checks below see only broadcasts from these two downloads.
        host.broadcasts.clear();

        //what the notification shows while bytes arrive
        final NotificationManager manager =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<String> shown = new ArrayList<>();
        // On each PROGRESS broadcast, records the download notification as its text plus
        // progress/max, e.g. a file name then 1000/1000.
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = shadowOf(manager).getNotification(R.id.audio_download_notification).extras;
                shown.add(extras.getCharSequence(Notification.EXTRA_TEXT) + " " + extras.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        };
        IntentFilter filter = new IntentFilter("com.torbelio.musicespagnol.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the local broadcast manager, where FileDownloader sends PROGRESS.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(progress, filter);

        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Started through the controller with start id 100; AUTOPLAY_INTENT is the play broadcast
        // checked below.
        host.controller.withIntent(download(a).putExtra(Host.EXTRA + "AUTOPLAY", true)
                .putExtra(Host.EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 100);
        host.send(download(b));
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(progress);

        for (String url : new String[] {a, b}) {
            assertTrue(api.isItemCached(url));
            assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(url).getStatus());
            assertEquals(api.getCacheDirectory(), new File(api.getItemPath(url)).getParent());
        }
        assertArrayEquals(server.files.get("/a.mp3"), read(api.getItemPath(a)));
        assertArrayEquals(server.files.get("/b.mp3"), read(api.getItemPath(b)));
        assertEquals("audio/*", server.lastAccept);

        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // Status broadcasts for a name it in FILE; they must come as QUEUED, DOWNLOADING,
            // DOWNLOADED in that order.
            if (a.equals(intent.getStringExtra(Host.EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(Host.EXTRA + "STATUS"));
            }
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        List<String> downloaded = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // FileDownloader copies the request extras into its result, so each DOWNLOADED
            // broadcast carries the TO_PATH it wrote.
            if (intent.getAction().endsWith(".DOWNLOADED")) {
                downloaded.add(intent.getStringExtra(Host.EXTRA + "TO_PATH"));
            }
        }
        assertTrue(host.actions().contains("DOWNLOADING"));
        assertTrue(downloaded.containsAll(Arrays.asList(api.getItemPath(a), api.getItemPath(b))));

        // The full counts are always shown, because FileDownloader also reports when read equals
        // total.
        assertTrue(shown.contains(api.getItemFileName(a) + " 300000/300000"));
        assertTrue(shown.contains(api.getItemFileName(b) + " 1000/1000"));
        // Once both are done the service leaves the foreground and the download notification is
        // gone.
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));

        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The active cache downloads was saved after the downloads and holds both as cached.
        assertEquals("downloads", host.last("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.loadFrom(host.app.getFileStreamPath("downloads"));
        assertTrue(saved.isCached(a) && saved.isCached(b));
    }

    @Test
    public void cachedFileIsKeptUnlessOverwritten() throws Exception {
        server.files.put("/a.mp3", audio(500, 5));
        String a = server.url("/a.mp3");
        AudioCacheApi api = host.start();
        api.enqueueDownload(a);
        host.settle();
        host.broadcasts.clear();

        // New content on the server shows whether the next request fetches it again.
        server.files.put("/a.mp3", audio(800, 9));
        assertTrue(api.enqueueDownload(a));
        // Already cached: enqueueDownload returns true yet starts no service, reports
        // ALREADY_IN_CACHE and leaves the status READY.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.settle();
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions());
        assertEquals(CacheItem.Status.READY, api.getItem(a).getStatus());
        assertTrue(shadowOf(host.service).isForegroundStopped());

        // With overwriteExisting true it downloads again, so the file now holds the 800-byte
        // version.
        assertTrue(api.download(a, true, false, null));
        host.settle();
        assertArrayEquals(server.files.get("/a.mp3"), read(api.getItemPath(a)));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(a).getStatus());
    }

    @Test
    public void failedDownloadsReportTheErrorAndLeaveNoFile() throws Exception {
        server.files.put("/page.html", "<html></html>".getBytes("UTF-8"));
        AudioCacheApi api = host.start();

        String missing = server.url("/missing.mp3");
        api.enqueueDownload(missing);
        host.settle();
        // The error text travels in FILE and holds the 404 of the HTTP status.
        assertTrue(host.last("ERROR").getStringExtra(Host.EXTRA + "FILE").contains("404"));

        String page = server.url("/page.html");
        api.enqueueDownload(page);
        host.settle();
        // The html page is refused by content type, and the message names text/html.
        assertTrue(host.last("ERROR").getStringExtra(Host.EXTRA + "FILE").contains("text/html"));

        for (String url : new String[] {missing, page}) {
            assertEquals(CacheItem.Status.ERROR, api.getItem(url).getStatus());
            assertFalse(api.isItemCached(url));
        }
        // Neither failure leaves a part file or a final file in the cache folder.
        assertEquals(0, new File(api.getCacheDirectory()).list().length);

        //offline: nothing is started
        ConnectivityManager manager =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes ConnectivityChecker.isOnline false, so the request is refused
        // before any service starts.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(api.enqueueDownload(server.url("/a.mp3")));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }
}
