package com.evbetra.qorimerduinternasionalmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time on the worker thread,
 * and reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every report carries
 * FROM_URI and TO_PATH and echoes AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. A CANCEL
 * request is taken in onStartCommand as it arrives, so it reaches the running download and the
 * queued ones of its url that were asked for no later than its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    /** The time of the latest cancel of each url; written on the main thread, read by the worker. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent is still queued, where onHandleIntent ignores it.
        if ((intent != null) && "com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    /** Sends a report; the request's extras travel along, so FROM_URI and the echoed ones come back. */
    private Intent report(Intent request, String result) {
        Intent broadcast = new Intent("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        send(report(request, "PROGRESS").putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TOTAL_BYTES", totalBytes));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only download requests carry no action.
        if (intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TIMESTAMP", 0L);
        if (isCancelled(uri, timestamp)) {
            send(report(intent, "CANCELLED"));
            return;
        }
        send(report(intent, "DOWNLOADING"));
        File file = new File(intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code < HttpURLConnection.HTTP_OK) || (code >= HttpURLConnection.HTTP_MULT_CHOICE)) {
                throw new IOException(getString(R.string.download_error_status, code, connection.getResponseMessage()));
            }
            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptableTypes != null)
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.download_error_type, type));
            }
            // An unknown length is sent as 0, which shows no bar.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastReport = System.currentTimeMillis();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Progress goes out at most twice a second, and once more at the end.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        sendProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                send(report(intent, "CANCELLED"));
            } else {
                sendProgress(intent, progressBytes, totalBytes);
                send(report(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // A part written before the failure is not kept.
            file.delete();
            send(report(intent, "ERROR").putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
