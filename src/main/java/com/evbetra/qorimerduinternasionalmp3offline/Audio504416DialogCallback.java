/*
 * Hands the result of a track info lookup to the activity. It removes dialog 3, fills the
 * activity's trackInfo fields from the captured item and the returned TrackInfo, clears the
 * pending task and item, then shows dialog 2.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

final class Audio504416DialogCallback implements DialogCallback {
    final Audio504416 activity;
    final AudioItem currentItem;

    Audio504416DialogCallback(Audio504416 audio504416, AudioItem item) {
        activity = audio504416;
        currentItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingLoadTrackTask = null;
        activity.trackInfoTitle = currentItem.title;
        // A null TrackInfo still shows dialog 2, with empty artist, album and year rather than
        // values left from an earlier track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = currentItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
