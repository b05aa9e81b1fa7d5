/*
 * Runs when track info cannot be fetched: it removes dialog 3 from the activity and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.widget.Toast;

final class Audio504416ErrorRunnable implements Runnable {
    final Audio504416 activity;

    Audio504416ErrorRunnable(Audio504416 audio504416) {
        activity = audio504416;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The activity itself serves as the Context.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
