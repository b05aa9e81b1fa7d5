package com.evbetra.qorimerduinternasionalmp3offline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a stream server's status page. */
public class TrackLoader {
    public interface TrackListener {
        void onLoaded(LoadResult result);

        void onError(String url, int code);
    }

    /** The onError codes: the status page could not be fetched, or it was not a status line. */
    public static final int ERROR_FETCH = -1;
    public static final int ERROR_UNREADABLE = -3;

    /**
     * Fetches the SHOUTcast status page, 7.html at the stream's base url, and reads it. Null when
     * the page is not a status line.
     */
    public static LoadResult load(String streamUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AudioItem.getBaseUrl(streamUrl) + "/7.html").openConnection();
        // The server answers other clients than browsers with the stream instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                page.write(buffer, 0, count);
            }
            in.close();
        } finally {
            connection.disconnect();
        }
        return parse(page.toString("UTF-8"));
    }

    /**
     * The page's one line of figures: current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate, then the song title, which may hold commas itself.
     */
    private static LoadResult parse(String page) {
        String[] figures = Html.fromHtml(page).toString().trim().split(",", 7);
        if (figures.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(figures[0].trim());
            result.online = Integer.parseInt(figures[1].trim());
            result.peakListeners = Integer.parseInt(figures[2].trim());
            result.maxListeners = Integer.parseInt(figures[3].trim());
            result.uniqueListeners = Integer.parseInt(figures[4].trim());
            result.bitrate = Integer.parseInt(figures[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.streamTitle = figures[6];
        return result;
    }
}
