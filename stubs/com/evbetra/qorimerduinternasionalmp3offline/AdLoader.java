package com.evbetra.qorimerduinternasionalmp3offline;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad area empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadContentAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void reset() {
    }
}
