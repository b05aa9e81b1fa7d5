package com.evbetra.qorimerduinternasionalmp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a cache file's name to that file in the app's
 * files and reports SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * The saver and the updater are started as foreground services, so they show this while they
     * write, on the service's "audio_cache" channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.status_saving_cache)).setShowWhen(false).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        String fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // Reported as ERROR.
            }
        }
        Intent broadcast = new Intent("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
