package com.evbetra.qorimerduinternasionalmp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its url. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final DialogCallback callback;

    public RemoteInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(final String... params) {
        return readTags(new Source() {
            @Override
            public void setDataSource(MediaMetadataRetriever retriever) {
                // An http url is read only through the form that takes request headers.
                retriever.setDataSource(params[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
