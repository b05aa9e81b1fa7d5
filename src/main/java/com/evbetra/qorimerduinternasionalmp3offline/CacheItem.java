package com.evbetra.qorimerduinternasionalmp3offline;

/** The audio cache's record of one track. */
public class CacheItem {
    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    public boolean deleted;
    public boolean stored;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
