package com.evbetra.qorimerduinternasionalmp3offline;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records of one cache file, by track url. The files lie in the download directory,
 * which AudioCacheService sets when it is created. The methods are synchronized, as the saver and
 * the updater read a map on their worker threads while the service changes it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where downloaded files are stored; set by AudioCacheService.onCreate. */
    static volatile String directory = "";

    private final Map<String, CacheItem> items = new HashMap<>();
    DeleteListener deleteListener;
    PlaybackController.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the records of another map. For a url both maps hold, the other's record wins, as
     * it is the newer, unless only this map's record has its file stored.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if ((item == null) || !item.stored || entry.getValue().stored) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** The url's record, made when it has none. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** A new record or a changed status is reported to the status listener. */
    synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean isNew = !items.containsKey(uri);
        CacheItem item = obtain(uri);
        if (isNew || (item.status != status)) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    synchronized void setPlaybackPosition(String uri, int position) {
        obtain(uri).position = position;
    }

    synchronized void setStored(String uri, boolean stored) {
        obtain(uri).stored = stored;
    }

    synchronized boolean isStored(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.stored;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /** The full path of the url's file, or "" while the record names no file. */
    synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        if ((item == null) || (item.fileName == null) || (item.fileName.length() == 0)) {
            return "";
        }
        return new File(directory, item.fileName).getPath();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The record's own file name when it has one; otherwise the last segment of the url's path,
     * numbered ("1_song.mp3") while another record holds that name.
     */
    synchronized String createFileName(String uri) {
        CacheItem item = items.get(uri);
        if ((item != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
            return item.fileName;
        }
        String name = AudioCacheService.getFileName(Uri.parse(uri).getPath());
        if (name.length() == 0) {
            name = "audio";
        }
        String fileName = name;
        for (int i = 1; isNameTaken(fileName); ++i) {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    private boolean isNameTaken(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    synchronized void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    /** Writes the records: their count, then each url with its record. */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF((item.fileName != null) ? item.fileName : "");
            out.writeUTF(item.status.name());
            out.writeBoolean(item.stored);
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
    }

    /**
     * Reads what write wrote. A download cut off with the process that ran it is queued again, so
     * the next CacheSyncTask pass restarts it.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.fileName = in.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            item.stored = in.readBoolean();
            item.progress = in.readInt();
            item.position = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
