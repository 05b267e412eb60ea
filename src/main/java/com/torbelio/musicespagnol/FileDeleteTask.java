package com.torbelio.musicespagnol;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // callback must not be null.
        callback.onResult(result);
    }
}
