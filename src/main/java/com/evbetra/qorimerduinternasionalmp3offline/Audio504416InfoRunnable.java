package com.evbetra.qorimerduinternasionalmp3offline;

/**
 * Shows the track info with only the captured item's title and description. Unlike
 * Audio504416DialogCallback, the pending item is cleared here before the fields are filled.
 */
final class Audio504416InfoRunnable implements Runnable {
    final Audio504416 this$0;
    final AudioItem val$currentItem;

    Audio504416InfoRunnable(Audio504416 audio504416, AudioItem item) {
        this$0 = audio504416;
        val$currentItem = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingLoadTrackTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$currentItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
