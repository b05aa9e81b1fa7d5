package com.evbetra.qorimerduinternasionalmp3offline;

import android.widget.Toast;

final class Audio504416ErrorRunnable implements Runnable {
    final Audio504416 this$0;

    Audio504416ErrorRunnable(Audio504416 audio504416) {
        this$0 = audio504416;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The activity itself serves as the Context.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
