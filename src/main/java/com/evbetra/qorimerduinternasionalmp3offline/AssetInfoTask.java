package com.evbetra.qorimerduinternasionalmp3offline;

public class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected LoadResult doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
