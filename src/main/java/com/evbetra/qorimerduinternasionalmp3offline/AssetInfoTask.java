/*
 * Reads a bundled track's tags and hands the result to a dialog callback: doInBackground gives
 * readTags a Source that points the retriever at the asset's range, closes the asset however that
 * ends, and onPostExecute passes the result on.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track, whose asset the task closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    public AssetInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor fd = params[0];
        try {
            return readTags(new Source() {
                @Override
                public void setDataSource(MediaMetadataRetriever retriever) {
                    // Offset and length pick the track's bytes out of the descriptor rather than
                    // its whole file.
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
