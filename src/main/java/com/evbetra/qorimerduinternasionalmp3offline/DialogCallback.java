package com.evbetra.qorimerduinternasionalmp3offline;

/** Receives the tags read from a track's file, or null when none could be read. */
public interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
