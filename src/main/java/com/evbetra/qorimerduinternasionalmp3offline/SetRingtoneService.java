/*
 * Runs each request on the IntentService worker thread: onHandleIntent takes the track, its
 * playlist folder and the sound type from extras under PREFIX, finds the source bytes in the app's
 * assets or in the audio cache's stored file, and copies them into the public folder that
 * getDirectory picks. The copy is then inserted into the media store with flags for its type, and
 * the new row becomes the system default for that type. Exactly one local broadcast ends every
 * request, whichever step fails.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track into the shared storage folder of a sound type, registers the copy with the
 * media store as that kind of sound and makes it the default sound of that type. The outcome is
 * broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared prefix of the three extra keys and the two broadcast actions, so senders and
     * listeners must use the same full strings.
     */
    private static final String PREFIX = "com.evbetra.qorimerduinternasionalmp3offline.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as failure, and only a non-null media store row switches it to RINGTONE_SET, so
        // no path, an IOException or a refused insert all broadcast ERROR.
        String action = PREFIX + "ERROR";
        // A bundled track is read from the assets under the playlist's folder; a remote one only
        // from the file the audio cache stored it in (the screen's cache file "audio_cache.dat").
        String path = null;
        if (item.isAsset()) {
            path = folder + "/" + item.url;
        } else {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if ((cache != null) && cache.isStored(item.url)) {
                path = cache.getPath(item.url);
            }
        }
        if (path != null) {
            try {
                File file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)), AudioCacheService.getFileName(path));
                // Creates the public sound folder when it is missing, so the output stream can
                // create the file in it.
                file.getParentFile().mkdirs();
                // Asset paths are relative to the app's assets, while cache paths are file system
                // paths.
                InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(path);
                // The nested finally blocks close the output, then the input, even when the copy
                // throws halfway.
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        // read returns -1 at end of stream, and each chunk writes only the count
                        // bytes it filled.
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // The type is guessed from the extension of the copy's file name.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
                // For each of the three known types exactly one of these flags is true.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // getContentUriForPath chooses the media table from the copy's path.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = PREFIX + "RINGTONE_SET";
                }
            } catch (IOException e) {
                // The ERROR broadcast reports it.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Maps a sound type to its public folder; TYPE_RINGTONE and any unknown value fall to the
     * ringtones folder.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
