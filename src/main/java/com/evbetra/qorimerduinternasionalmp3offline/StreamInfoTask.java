package com.evbetra.qorimerduinternasionalmp3offline;

import java.io.IOException;

/**
 * Fetches a live stream's status figures through TrackLoader. When they cannot be had, the
 * listener gets onError with the stream url, then an empty result.
 */
public class StreamInfoTask extends TrackInfoTask<String, LoadResult> {
    private final TrackLoader.TrackListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(TrackLoader.TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        url = params[0];
        try {
            LoadResult result = TrackLoader.load(url);
            if (result == null) {
                errorCode = TrackLoader.ERROR_UNREADABLE;
            }
            return result;
        } catch (IOException e) {
            errorCode = TrackLoader.ERROR_FETCH;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(url, errorCode);
            result = LoadResult.empty();
        }
        listener.onLoaded(result);
    }
}
