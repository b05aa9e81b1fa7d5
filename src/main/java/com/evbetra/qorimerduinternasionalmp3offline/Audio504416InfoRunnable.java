package com.evbetra.qorimerduinternasionalmp3offline;

/**
 * Shows the track info with only the captured item's title and description. Unlike
 * Audio504416DialogCallback, access$5500 runs here before the fields are filled.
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
        Audio504416.access$5300(this$0);
        Audio504416.access$5500(this$0);
        this$0.trackInfoTitle = val$currentItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        Audio504416.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
