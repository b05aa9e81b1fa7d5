package com.evbetra.qorimerduinternasionalmp3offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports on the main thread whether it went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void updateNotFound(boolean deleted);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.updateNotFound(deleted);
    }
}
