package com.evbetra.qorimerduinternasionalmp3offline;

/**
 * Passes TrackLoader results for the AudioItem captured at creation on to an Audio504416.
 */
final class Audio504416TrackListener implements TrackLoader.TrackListener {
    final Audio504416 this$0;
    final AudioItem val$currentItem;

    Audio504416TrackListener(Audio504416 audio504416, AudioItem item) {
        this$0 = audio504416;
        val$currentItem = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this$0.showTrackInfoDialog(val$currentItem, result);
    }

    @Override
    public final void onError(String errorText, int code) {
        // Only codes -3 and -1 keep the error text in lastBadResultHtml. Every other code is dropped.
        switch (code) {
        default:
            break;

        case -3: 
        case -1: 
            this$0.lastBadResultHtml = errorText;
            break;
        }
    }
}
