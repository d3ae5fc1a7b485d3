/*
 * The deletions run in doInBackground, and one combined result reaches the callback in
 * onPostExecute.
 */
package com.dorvavex.kubarmu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports on it whether every one of them is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onFinished(boolean filesDeleted);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as gone if delete succeeds or the file no longer exists, so an already
            // missing file does not spoil the result; no paths at all gives true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onFinished(deleted);
    }
}
