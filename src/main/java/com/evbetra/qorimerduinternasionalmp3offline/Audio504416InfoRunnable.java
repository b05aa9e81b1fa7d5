package com.evbetra.qorimerduinternasionalmp3offline;

/**
 * Shows the track info with only the captured item's title and description. Unlike
 * Audio504416DialogCallback, the pending item is cleared here before the fields are filled.
 */
final class Audio504416InfoRunnable implements Runnable {
    final Audio504416 activity;
    final AudioItem currentItem;

    Audio504416InfoRunnable(Audio504416 audio504416, AudioItem item) {
        activity = audio504416;
        currentItem = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingLoadTrackTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = currentItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = currentItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
