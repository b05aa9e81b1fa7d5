package com.evbetra.qorimerduinternasionalmp3offline;

/** The audio cache's record of one track. */
public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    /** The name of the track's file in the download directory; null until a download is queued. */
    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    public boolean deleted;
    public boolean stored;
    public int progress;
    /** Where playback of the track stands, in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
