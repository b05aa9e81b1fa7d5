package com.evbetra.qorimerduinternasionalmp3offline;

/** The cache records of one cache file, by track url. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    PlaybackController.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void merge(AudioCacheMap other) {
    }

    void setStatus(String uri, CacheItem.CacheStatus status) {
    }

    CacheItem.CacheStatus getStatus(String uri) {
        return CacheItem.CacheStatus.NONE;
    }

    void setProgress(String uri, int progress) {
    }

    void setPlaybackPosition(String uri, int position) {
    }

    void setStored(String uri, boolean stored) {
    }

    boolean isStored(String uri) {
        return false;
    }

    boolean contains(String uri) {
        return false;
    }

    CacheItem getItem(String uri) {
        return CacheItem.empty();
    }

    String getPath(String uri) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    String createFileName(String uri) {
        return "";
    }

    void setFileName(String uri, String fileName) {
    }
}
