package com.evbetra.qorimerduinternasionalmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: KEY, the track's url, and PATH, its file) in a cache
 * file other than the service's current one, and reports SAVED or ERROR with KEY and PATH, echoing
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        String fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.KEY");
        String path = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PATH");
        String result = "SAVED";
        try {
            // A map the service still holds for that file is the newest; otherwise the file is read,
            // and a missing one starts empty.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, AudioCacheService.getFileName(path));
            map.setStored(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.KEY", key);
        broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PATH", path);
        broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY", false));
        broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
