package com.evbetra.qorimerduinternasionalmp3offline;

import android.os.AsyncTask;

/** Fetches a track's info in the background. */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, LoadResult> {
    public interface TrackInfoHandler {
        void onTrackInfoLoaded(LoadResult result);
    }

    protected final TrackInfoHandler handler;

    protected TrackInfoTask(TrackInfoHandler handler) {
        this.handler = handler;
    }
}
