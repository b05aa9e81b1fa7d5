package com.evbetra.qorimerduinternasionalmp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player service. */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static volatile AudioService instance;

    /** Where the next start of a track begins, in milliseconds. */
    public int startPosition;
    /** The audio cache, for remote tracks it holds; null while it isn't bound. */
    PlaybackController playbackController;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private boolean pendingStart;

    static void onPlaylistExpanded(Playlist playlist) {
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.evbetra.qorimerduinternasionalmp3offline.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.evbetra.qorimerduinternasionalmp3offline.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.evbetra.qorimerduinternasionalmp3offline.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.evbetra.qorimerduinternasionalmp3offline.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.evbetra.qorimerduinternasionalmp3offline.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean hasTrack() {
        return false;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return (item != null) ? item.title : getString(R.string.no_track);
    }

    public int getDuration() {
        return -1;
    }

    public int getCurrentPosition() {
        return -1;
    }

    public void seekTo(int position) {
    }

    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
