/*
 * Runs one download per request intent on the IntentService worker thread, so requests queued
 * together finish one after another. A request opens the connection with an optional Accept header
 * and rejects a non-2xx code or a listed MIME type. It then streams into the part file while
 * broadcasting throttled progress, and renames that file to the target. Every broadcast is built
 * by result from the request, so receivers can match it by FROM_URI or TO_PATH.
 */
package com.torbelio.musicespagnol;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH in the background and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED or ERROR on the local broadcast manager. Each broadcast carries the request's extras.
 * The bytes go to a ".part" file first, so a failed download leaves nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {
    //least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MS = 100;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String url = request.getStringExtra("com.torbelio.musicespagnol.extra.FROM_URI");
        String path = request.getStringExtra("com.torbelio.musicespagnol.extra.TO_PATH");
        // Sent before connecting, so even a request that fails at once sees DOWNLOADING followed
        // by ERROR.
        broadcast(result(request, "DOWNLOADING"));

        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra("com.torbelio.musicespagnol.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Integer division keeps only the class of the code: 404 gives 4 and throws, while 200
            // or 206 give 2 and pass.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg";
            // with no header the type is the empty string.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra("com.torbelio.musicespagnol.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }

            // getContentLength gives -1 when the length is unknown, and then read never equals
            // total, so only the 100 ms rule sends progress.
            long total = connection.getContentLength();
            long read = 0;
            // Starting at 0 makes the first chunk always broadcast, since the clock is far past
            // 100 ms.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    long now = System.currentTimeMillis();
                    // The read == total test sends the full count even inside the interval: for
                    // 1000 bytes the last report is 1000 of 1000.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS || read == total) {
                        lastProgress = now;
                        broadcast(result(request, "PROGRESS")
                                .putExtra("com.torbelio.musicespagnol.extra.PROGRESS_BYTES", read)
                                .putExtra("com.torbelio.musicespagnol.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Runs after try-with-resources has closed the output, so the renamed file holds every
            // written byte.
            if (!part.renameTo(new File(path))) {
                throw new IOException("Unable to write " + path);
            }
            broadcast(result(request, "DOWNLOADED"));
        } catch (IOException | RuntimeException ex) {
            // Clears the partial file on any failure, including a failed rename; a file already at
            // TO_PATH is not touched here.
            part.delete();
            broadcast(result(request, "ERROR")
                    .putExtra("com.torbelio.musicespagnol.extra.ERROR_MESSAGE",
                            ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent result(Intent request, String action) {
        Intent intent = new Intent("com.torbelio.musicespagnol.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
