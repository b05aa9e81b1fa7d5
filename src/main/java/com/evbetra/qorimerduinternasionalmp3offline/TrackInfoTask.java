package com.evbetra.qorimerduinternasionalmp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background. The result is handed on from onPostExecute, on the
 * main thread, so a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Points a retriever at the file whose tags are read. */
    interface Source {
        void setDataSource(MediaMetadataRetriever retriever);
    }

    /**
     * Reads the artist, album and year tags of the source, or null when it cannot be read. The
     * retriever is released either way.
     */
    static TrackInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setDataSource(retriever);
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return trackInfo;
        } catch (RuntimeException e) {
            // The file cannot be read, so there are no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
