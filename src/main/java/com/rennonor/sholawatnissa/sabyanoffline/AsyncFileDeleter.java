/*
 * An AsyncTask that deletes the given paths on a background thread and reports one combined
 * boolean to its callback on the main thread.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the outcome to a callback on the main thread: true
 * when every file was deleted.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean succeeded);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // The &= keeps the loop going after a failed delete, so every path is tried. One failure
        // makes the result false, and an empty path list yields true.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // onPostExecute runs on the main thread, so the callback may touch UI state.
        callback.onResult(deleted);
    }
}
