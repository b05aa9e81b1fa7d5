package com.evbetra.qorimerduinternasionalmp3offline;

/**
 * Passes TrackLoader results for the AudioItem captured at creation on to an Audio504416.
 */
final class Audio504416TrackListener implements TrackLoader.TrackListener {
    final Audio504416 activity;
    final AudioItem currentItem;

    Audio504416TrackListener(Audio504416 audio504416, AudioItem item) {
        activity = audio504416;
        currentItem = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        activity.showTrackInfoDialog(currentItem, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page that failed or could not be read keeps the url in lastBadResultHtml. Every
        // other code is dropped.
        switch (code) {
        default:
            break;

        case TrackLoader.ERROR_UNREADABLE:
        case TrackLoader.ERROR_FETCH:
            activity.lastBadResultHtml = url;
            break;
        }
    }
}
