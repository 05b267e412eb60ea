/*
 * Checks what AudioCacheService does with items and with DELETE. The tests use the bound API for
 * item calls and DELETE starts sent through Host, then assert on the files and the broadcasts. The
 * helpers put real files or non-empty folders in the cache directory. They mark items cached
 * directly on the service, skipping any download.
 */
package com.torbelio.musicespagnol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ItemsAndDeleteTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own Host and broadcast
     * list.
     */
    private final Host host = new Host();

    @After
    public void tearDown() throws InterruptedException {
        // Without this, the receiver would stay in the shared LocalBroadcastManager and go on
        // collecting later tests' broadcasts.
        host.destroy();
    }

    private File file(String name) throws IOException {
        File file = new File(host.service.getCacheDirectory(), name);
        // Creates missing folders so names with a path work. The file is left empty.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    //a path that File.delete() refuses: a folder that is not empty
    private File undeletable(String name) throws IOException {
        File folder = new File(host.service.getCacheDirectory(), name);
        folder.mkdirs();
        new FileOutputStream(new File(folder, "inside")).close();
        return folder;
    }

    private void cachedItem(String key, File file) {
        // Setting the path and the flag together makes the item look downloaded to the service.
        host.service.cacheMap.setPath(key, file.getPath());
        host.service.setItemFlag(key, true);
    }

    @Test
    public void boundClientChangesItemsAndEachStatusChangeIsBroadcast() throws InterruptedException {
        AudioCacheApi api = host.start();
        String key = "http://127.0.0.1/song.mp3";

        assertFalse(api.hasItem(key));
        // An unknown key gives an item with an empty key, not null.
        assertEquals("", api.getItem(key).getKey());
        api.setItemStatus(key, CacheItem.Status.QUEUED);
        api.setItemFlag(key, true);
        api.setItemProgress(key, 10);
        api.setItemProgressStatus(key, 50, CacheItem.Status.DOWNLOADING);
        // Broadcasts reach the receiver only when the main looper runs, so the assertions on them
        // need this settle.
        host.settle();

        assertTrue(api.hasItem(key));
        assertTrue(api.isItemCached(key));
        CacheItem item = api.getItem(key);
        assertEquals(key, item.getKey());
        assertEquals(50, item.getProgress());
        assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
        // No path was ever set, so the empty string is expected.
        assertEquals("", api.getItemPath(key));
        assertEquals(host.app.getDir("audio", Context.MODE_PRIVATE).getPath(), api.getCacheDirectory());

        // Four calls produce two broadcasts: only setItemStatus and setItemProgressStatus report a
        // status change. setItemFlag and setItemProgress send none.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), host.actions());
        assertEquals(key, host.broadcasts.get(0).getStringExtra(Host.EXTRA + "FILE"));
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(Host.EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", host.broadcasts.get(1).getStringExtra(Host.EXTRA + "STATUS"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        AudioCacheApi api = host.start();
        String key = "http://127.0.0.1/a.mp3";
        File file = file("a.mp3");
        cachedItem(key, file);

        // send runs the DELETE start and then settles, so the deletion and its broadcast are done
        // before the assertions.
        host.send(host.action("DELETE").putExtra(Host.EXTRA + "FROM_URI", key));

        assertFalse(file.exists());
        Intent deleted = host.last("DELETED");
        assertEquals(key, deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(api.isItemCached(key));
        assertEquals(CacheItem.Status.READY, api.getItem(key).getStatus());
        // Resetting the item keeps its file name.
        assertEquals(api.getItemFileName(key), "a.mp3");
    }

    @Test
    public void deleteReportsFailuresAndSkipsWhatItCannotDelete() throws Exception {
        AudioCacheApi api = host.start();
        File folder = undeletable("folder");
        cachedItem("stuck", folder);
        // This file is never created, so deleting it has nothing to remove.
        File gone = new File(api.getCacheDirectory(), "gone.mp3");
        cachedItem("gone", gone);

        host.send(host.action("DELETE").putExtra(Host.EXTRA + "FROM_URI", "stuck"));
        Intent error = host.last("ERROR");
        assertEquals("stuck", error.getStringExtra(Host.EXTRA + "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item marked as cached.
        assertTrue(api.isItemCached("stuck"));

        //a file that is already gone: the item is reset without a task
        assertTrue(api.deleteItem("gone"));
        assertFalse(api.isItemCached("gone"));
        assertEquals(CacheItem.Status.READY, api.getItem("gone").getStatus());

        //offline: nothing is deleted
        File file = file("kept.mp3");
        cachedItem("kept", file);
        ConnectivityManager manager =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline, and deleteItem then returns false without touching
        // the file.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(api.deleteItem("kept"));
        host.settle();
        assertTrue(file.exists());
        assertTrue(api.isItemCached("kept"));
        // No DELETED broadcast is expected at all: "stuck" failed with ERROR and "gone" was reset
        // without a task.
        assertNull(host.last("DELETED"));
    }

    @Test
    public void entryPastCapacityHasItsFileDeletedAndReported() throws Exception {
        AudioCacheApi api = host.start();
        File file = file("old.mp3");
        cachedItem("old", file);
        File folder = undeletable("older");
        cachedItem("stuck", folder);
        // With capacity C, "old" and "stuck" plus C−1 fillers make C+1 entries. That is one too
        // many, so the oldest, "old", is dropped and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity() - 1; i++) {
            api.setItemFlag("filler" + i, false);
        }
        host.settle();
        assertFalse(file.exists());
        assertFalse(api.hasItem("old"));
        assertEquals(file.getPath(), host.last("DELETED").getStringExtra(Host.EXTRA + "TO_PATH"));

        // One more entry pushes out "stuck". Its entry is removed even though its folder cannot be
        // deleted, and the failure comes as ERROR.
        api.setItemFlag("one more", false);
        host.settle();
        assertFalse(api.hasItem("stuck"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                host.last("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
    }
}
