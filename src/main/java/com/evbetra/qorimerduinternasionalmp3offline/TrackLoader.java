package com.evbetra.qorimerduinternasionalmp3offline;

/** Fetches a stream server's status page. */
public class TrackLoader {
    public interface TrackListener {
        void onLoaded(LoadResult result);

        void onError(String errorText, int code);
    }
}
