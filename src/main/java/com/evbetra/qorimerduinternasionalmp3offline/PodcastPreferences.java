/*
 * Reads the stream type from the app's private preferences, giving STREAM when none is stored; a
 * stored name that is no StreamType constant makes valueOf throw.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's podcast settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static StreamType getStreamType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.evbetra.qorimerduinternasionalmp3offline.PodcastPreferences", Context.MODE_PRIVATE);
        return StreamType.valueOf(preferences.getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
