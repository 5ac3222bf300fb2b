/*
 * Runs File.delete on each path given to execute in the background and passes the combined outcome
 * to the listener on the main thread.
 */
package com.ixlerel.dev864390.app963326;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its listener whether all of them were deleted. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // delete comes before && so every path is tried even after one fails; an empty path
            // list yields true.
            success = new File(path).delete() && success;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onFinished(success);
        }
    }
}
