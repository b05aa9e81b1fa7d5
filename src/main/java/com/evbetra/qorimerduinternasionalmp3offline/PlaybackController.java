package com.evbetra.qorimerduinternasionalmp3offline;

/** Keeps the cache records of the tracks the player plays. */
public interface PlaybackController {
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }
}
