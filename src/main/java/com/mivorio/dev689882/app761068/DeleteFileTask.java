/*
 * Runs one File.delete for the first path on a worker thread and passes its result to the listener
 * on the main thread, so callers never block on disk work.
 */
package com.mivorio.dev689882.app761068;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onResult(boolean ok);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when nothing exists at the path, when it can't be removed, or when it is a
        // directory that still holds entries.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        listener.onResult(ok);
    }
}
