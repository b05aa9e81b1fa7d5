package com.evbetra.qorimerduinternasionalmp3offline;

public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        return null;
    }
}
