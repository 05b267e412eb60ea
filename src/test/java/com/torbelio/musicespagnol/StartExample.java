package com.torbelio.musicespagnol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The start: runs AudioCacheService under Robolectric with the steps given in the "steps" system
 * property, pairs of an action and its value: DOWNLOAD url, DELETE url, SAVE_CACHE name,
 * LOAD_CACHE name, SET_ACTIVE_CACHE name. It prints every AudioCache broadcast, then the items of
 * the current cache and the files of the cache folder and of the app's files folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // Whitespace-separated tokens: -Dsteps="DOWNLOAD u SAVE_CACHE c" gives two steps.
        String[] steps = System.getProperty("steps", "").trim().split("\\s+");
        if (steps.length % 2 != 0) {
            throw new IllegalArgumentException("steps are pairs of an action and its value: " + Arrays.toString(steps));
        }
        Host host = new Host();
        host.print = true;
        host.start();
        // Waits for the START work, so the first step meets a started service.
        host.settle();

        for (int i = 0; i < steps.length; i += 2) {
            String action = steps[i];
            String value = steps[i + 1];
            System.out.println("> " + action + " " + value);
            if (action.equals("SET_ACTIVE_CACHE")) {
                // This step has no intent: it calls the service directly, then settles as send
                // does.
                host.service.setActiveCache(value, true);
                host.settle();
            } else if (action.equals("DOWNLOAD") || action.equals("DELETE")) {
                host.send(host.action(action).putExtra(Host.EXTRA + "FROM_URI", value));
            } else if (action.equals("SAVE_CACHE") || action.equals("LOAD_CACHE")) {
                host.send(host.action(action).putExtra(Host.EXTRA + "FILENAME", value));
            } else {
                throw new IllegalArgumentException("unknown action " + action);
            }
        }

        // Printed only after every step has settled, so it shows the final state.
        System.out.println("current cache \"" + host.service.currentFilename + "\":");
        for (CacheItem item : host.service.cacheMap.copyItems()) {
            System.out.println("  " + item.getKey() + " " + item.getStatus() + " cached=" + item.isCached()
                    + " " + item.getPath());
        }
        // The cache folder is read from disk, so files left behind by a failed delete show here.
        System.out.println("cache folder " + host.service.getCacheDirectory() + ": "
                + Arrays.toString(new File(host.service.getCacheDirectory()).list()));
        System.out.println("files folder " + host.app.getFilesDir() + ": "
                + Arrays.toString(host.app.getFilesDir().list()));
    }
}
