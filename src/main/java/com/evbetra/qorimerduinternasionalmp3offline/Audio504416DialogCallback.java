package com.evbetra.qorimerduinternasionalmp3offline;

/**
 * Fills the track info fields of an Audio504416 from a lookup result, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio504416DialogCallback implements DialogCallback {
    final Audio504416 this$0;
    final AudioItem val$currentItem;

    Audio504416DialogCallback(Audio504416 audio504416, AudioItem item) {
        this$0 = audio504416;
        val$currentItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.pendingLoadTrackTask = null;
        this$0.trackInfoTitle = val$currentItem.title;
        // A null result leaves artist, album and year as empty strings, not null. Title and
        // description always come from the captured item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$currentItem.description;
        this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
