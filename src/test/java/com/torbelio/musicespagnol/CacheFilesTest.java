/*
 * Tests that the cache service moves its map to and from files in the app's files folder. The
 * cases are saving on request, loading and merging when the active cache changes, merging and
 * deleting a loader file, updating an older cache's file when a download ends after a switch, and
 * saving on destroy. Each test drives the service through host and the AudioCacheApi it starts,
 * then checks files with read and the broadcast actions host collected.
 */
package com.torbelio.musicespagnol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    /**
     * Not final: the switching test destroys this host and puts a new one in its place, and
     * tearDown destroys whichever is current.
     */
    private Host host = new Host();

    @After
    public void tearDown() throws InterruptedException {
        host.destroy();
    }

    private AudioCacheMap read(String name) throws Exception {
        // A fresh map with no listener, so the assertions see only what the file holds.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.loadFrom(host.app.getFileStreamPath(name));
        return map;
    }

    private Intent save(String name) {
        return host.action("SAVE_CACHE").putExtra(Host.EXTRA + "FILENAME", name);
    }

    @Test
    public void saveWritesEveryItemUnlessNothingChanged() throws Exception {
        AudioCacheApi api = host.start();
        api.setItemStatus("first", CacheItem.Status.QUEUED);
        api.setItemFlag("second", true);

        host.send(save("saved"));
        assertEquals("saved", host.last("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));
        AudioCacheMap saved = read("saved");
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("first").getStatus());
        assertTrue(saved.isCached("second"));

        host.broadcasts.clear();
        // Nothing changed since the last save, so with ONLY_IF_CHANGED no broadcast at all is
        // expected.
        host.send(save("saved").putExtra(Host.EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(Arrays.asList(), host.actions());

        // getFileStreamPath rejects a name holding a path separator, and the saver turns that
        // exception into ERROR.
        host.send(save("not/a/name"));
        assertEquals(Arrays.asList("ERROR"), host.actions());
    }

    @Test
    public void switchingLoadsTheSavedCacheMergedWithMemory() throws Exception {
        host.start().setItemFlag("saved", true);
        host.send(save("songs"));
        host.destroy();
        // Registering null under songs means the second host cannot reuse the first host's map and
        // has to read the file.
        AudioCacheService.registerCache("songs", null);

        host = new Host();
        AudioCacheApi api = host.start();
        host.service.setActiveCache("songs", true);
        // The entry must still be there after the load, so loading merges into memory instead of
        // replacing it.
        api.setItemStatus("memory", CacheItem.Status.QUEUED);
        host.settle();
        assertEquals("songs", host.last("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        assertTrue(api.isItemCached("saved"));
        assertTrue(api.hasItem("memory"));

        host.broadcasts.clear();
        host.send(host.action("LOAD_CACHE"));
        assertEquals(Arrays.asList("LOADED"), host.actions());
        assertTrue(api.isItemCached("saved"));

        // No file named nothing exists, so this switch ends in ERROR after the earlier LOADED.
        host.service.setActiveCache("nothing", true);
        host.settle();
        assertEquals(Arrays.asList("LOADED", "ERROR"), host.actions());
    }

    @Test
    public void mergeAndDeleteJoinsTheFileToTheCurrentCache() throws Exception {
        AudioCacheApi api = host.start();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag("other", true);
        other.setFlag("both", true);
        other.saveTo(host.app.getFileStreamPath("extra"));
        // Makes both an uncached entry of the current cache, so the merge has to keep the file's
        // cached copy.
        api.setItemStatus("both", CacheItem.Status.READY);

        // absent has no file and covers the not-found path; for each name a notfound_ flag must be
        // set in the service's shared preferences.
        for (String name : new String[] {"extra", "absent"}) {
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                    .putExtra(Host.EXTRA + "FILENAME", name)
                    .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
            host.settle();
            assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                    .getBoolean("notfound_" + name, false));
        }
        assertTrue(api.isItemCached("other"));
        assertTrue(api.isItemCached("both"));
        assertFalse(host.app.getFileStreamPath("extra").exists());
        // Only the status change of both and a single LOADED appear; the absent file adds no
        // action.
        assertEquals(Arrays.asList("STATUS_CHANGE", "LOADED"), host.actions());
    }

    @Test
    public void downloadEndingAfterASwitchUpdatesTheOtherCacheFile() throws Exception {
        LoopbackServer server = new LoopbackServer();
        server.files.put("/c.mp3", new byte[] {1, 2, 3});
        String url = server.url("/c.mp3");
        host.start();
        host.service.setActiveCache("first", true);
        host.settle();

        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.controller.withIntent(host.action("DOWNLOAD").putExtra(Host.EXTRA + "FROM_URI", url)
                .putExtra(Host.EXTRA + "AUTOPLAY", true)
                .putExtra(Host.EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 100);
        // Switching before settle means the download ends while first is no longer current, yet
        // the first file must record it as cached and DOWNLOADED, and autoplay still fires.
        host.service.setActiveCache("second", true);
        host.settle();
        server.stop();

        AudioCacheMap first = read("first");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).getStatus());
        assertTrue(new File(first.getPath(url)).exists());
        assertEquals(url, host.last("DOWNLOADED").getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void destroyingSavesUnsavedChanges() throws Exception {
        AudioCacheApi api = host.start();
        host.service.setActiveCache("kept", true);
        host.settle();
        api.setItemStatus("changed", CacheItem.Status.QUEUED);
        // No file yet, so only the save made on destroy can create it.
        assertFalse(host.app.getFileStreamPath("kept").exists());

        host.destroy();
        assertTrue(read("kept").hasEntry("changed"));
    }
}
