package com.evbetra.qorimerduinternasionalmp3offline;

/** What the player asks of the audio cache: whether a track is stored, and where. */
public interface PlaybackController {
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    boolean isStored(String uri);

    String getItemPath(String uri);
}
