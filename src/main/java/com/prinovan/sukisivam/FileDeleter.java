package com.prinovan.sukisivam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then tells its callback whether
 * that worked.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. A missing file or a directory that still has entries gives
        // false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the callback may update views.
        callback.onDeleteResult(success);
    }
}
