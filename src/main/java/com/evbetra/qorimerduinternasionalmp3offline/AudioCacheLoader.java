package com.evbetra.qorimerduinternasionalmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files, registers its map with AudioCacheService under the
 * file's name and reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCache(fileName, read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // A file cut short or holding an unknown status is as unreadable as one that fails.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.evbetra.qorimerduinternasionalmp3offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME", fileName);
        broadcast.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
