package com.evbetra.qorimerduinternasionalmp3offline;

public class RemoteInfoTask extends TrackInfoTask<String> {
    public RemoteInfoTask(TrackInfoHandler handler) {
        super(handler);
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        return null;
    }
}
