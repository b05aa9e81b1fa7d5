/*
 * Plays a playlist's tracks one at a time through a MediaPlayer built anew for each track.
 * Commands arrive as intents in onStartCommand. A PLAY for a playlist the service doesn't hold is
 * parked in the pending fields until onPlaylistLoaded posts it to the main thread. startTrack
 * picks the data source, then onPrepared starts playback, onCompletion advances and onError stops.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts it
 * locally.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service. It plays the tracks of its playlist with a MediaPlayer: a bundled track from
 * the assets under the playlist's folder, a remote track from the audio cache's file when the cache
 * holds it, any other from its url. Its state is kept in the playlist's playerState and broadcast
 * to the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Set in onCreate and cleared in onDestroy only while it is still this service, so the static
     * callbacks reach the live service or nothing.
     */
    private static volatile AudioService instance;

    /** Where the next start of a track begins, in milliseconds. */
    public int startPosition;
    /** The audio cache, for remote tracks it holds; null while it isn't bound. */
    PlaybackController playbackController;
    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True while a PLAY intent waits for its playlist; cleared when the wait is served, cancelled,
     * or its load intent can't be sent.
     */
    private boolean pendingStart;
    /** The playlist and track a PLAY intent waits for while its playlist is loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Taken from the PLAY intent and echoed with every state broadcast.
     */
    private int playerType;
    private MediaPlayer mediaPlayer;
    /** The track the media player was opened with. */
    private AudioItem playerItem;
    /**
     * True only while the current track is read straight from its url, not from the assets or a
     * cached file.
     */
    private boolean streaming;
    /**
     * Bound to the main looper, so work posted from the playlist manager's thread runs on the main
     * thread, as onStartCommand does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The screen hands the expanded playlist to the service itself, so nothing is done here. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    /**
     * Called on the playlist manager's thread. Starts the track a PLAY intent waits for when this
     * is its playlist, unless setPendingStart(false) cancelled the wait.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, so an onDestroy clearing the field can't leave it null between
        // the check and the post.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the posted task, so a wait cancelled or replaced before the
                    // task runs is honoured; a load of another playlist leaves the wait in place.
                    if (service.pendingStart && EqualsUtil.areEqual(service.pendingPlaylistId, playlist.id)) {
                        service.pendingStart = false;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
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
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder over this service, through which bound clients call its
        // public methods.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no action, so the call just returns.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYER_TYPE", 0);
            // -1 when absent, which play passes on as the current track.
            int trackIndex = intent.getIntExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYLIST_ID");
            // With no playlist id, or the id of the playlist already held, the track plays at
            // once; only a different id makes the service wait.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Load the playlist first; onPlaylistLoaded starts the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                pendingStart = true;
                PendingIntent loadIntent = intent.getParcelableExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null) {
                        // With no load intent the wait still stands, and only an onPlaylistLoaded
                        // for that id ends it.
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means the playlist won't arrive, so the wait is
                    // dropped.
                    pendingStart = false;
                }
            } else {
                play(trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            // In any other state a pause does nothing, so one sent while Preparing is ignored.
            if (state == PlayerState.Playing) {
                mediaPlayer.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayer();
        } else if (getPreviousAction().equals(action)) {
            // The track restarts only when the playlist actually moved; otherwise playback carries
            // on as it was.
            if ((playlist != null) && playlist.movePrevious()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL here, where onCompletion passes TRACK_ENDED, lets the playlist tell a skip
            // from a track's end.
            if ((playlist != null) && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // If the system kills the process, the service isn't recreated to resume playback.
        return START_NOT_STICKY;
    }

    /** Plays the track at trackIndex, or the current one for -1; a paused track resumes. */
    private void play(int trackIndex) {
        // Before any playlist is set there is nothing to play, so a PLAY without a playlist id
        // does nothing.
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        AudioItem item = playlist.getCurrentItem();
        // isSameItem compares urls only, so another entry with the same url as the paused track
        // also resumes instead of restarting.
        if ((state == PlayerState.Paused) && AudioItem.isSameItem(item, playerItem)) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        } else if (item != null) {
            startTrack();
        }
    }

    /** Opens the playlist's current track and starts it once it is prepared. */
    private void startTrack() {
        // The previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        playerItem = playlist.getCurrentItem();
        // Preparing is set before the broadcasts, so a screen reacting to TRACK_CHANGED already
        // finds the new state.
        setState(PlayerState.Preparing);
        broadcast(new Intent("com.evbetra.qorimerduinternasionalmp3offline.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.evbetra.qorimerduinternasionalmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Reset for each track and set only on the url branch.
        streaming = false;
        try {
            if (playerItem.isAsset()) {
                // A bundled track "intro.mp3" in playlist folder "music" opens "music/intro.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + playerItem.url);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if ((playbackController != null) && playbackController.isStored(playerItem.url)) {
                // A remote track the cache has stored plays from its local file; while no cache is
                // bound, every non-asset track is opened from its url.
                mediaPlayer.setDataSource(playbackController.getItemPath(playerItem.url));
            } else {
                streaming = true;
                mediaPlayer.setDataSource(playerItem.url);
            }
            // Preparation runs in the background; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that can't be opened takes the playback-error path: the player is released,
            // the state goes to Stopped and ERROR is broadcast.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A start position serves one prepared track only and is then cleared, so later tracks
        // begin at zero.
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        setState(PlayerState.Playing);
    }

    /** At a track's end the playlist's modes choose the next track, or the player stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stopPlayer();
        }
    }

    /** A track that can't be opened or played stops the player and reports the error. */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        stopPlayer();
        broadcast(new Intent("com.evbetra.qorimerduinternasionalmp3offline.broadcast.ERROR")
                .putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.ERROR_MESSAGE",
                        getString(R.string.error_unable_to_play_track, getNowPlayingText())));
        // Returning true marks the error handled, so the MediaPlayer doesn't go on to call
        // onCompletion.
        return true;
    }

    private void stopPlayer() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled so a second release does nothing.
            mediaPlayer = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        // Mirrored into the playlist so code holding the playlist sees the state; with no playlist
        // only the field and the broadcast change.
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcast(new Intent("com.evbetra.qorimerduinternasionalmp3offline.broadcast.STATE_CHANGED")
                .putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.STATE", state.name())
                .putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, since an intent matches only
        // filters holding all its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * onStartCommand compares actions with equals, so intents must carry exactly these strings.
     */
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
        return streaming;
    }

    /** True while a prepared track is playing or paused. */
    public boolean hasTrack() {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Used both in the now-playing broadcast and in the error message.
        return (item != null) ? item.title : getString(R.string.no_track);
    }

    /** In milliseconds, as seekTo takes them; -1 when unknown. */
    public int getDuration() {
        // Guarded by hasTrack because while Preparing the player isn't prepared and while Stopped
        // it is null.
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            mediaPlayer.seekTo(position);
            // POSITION_CHANGED carries the requested position, not one read back from the player.
            broadcast(new Intent("com.evbetra.qorimerduinternasionalmp3offline.broadcast.POSITION_CHANGED")
                    .putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.SEEK_POSITION", position));
        }
    }

    public void setPendingStart(boolean pendingStart) {
        // Clearing it cancels a PLAY waiting for its playlist; setting it true re-arms the id and
        // index the last PLAY left.
        this.pendingStart = pendingStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the mode reads OFF, and setRepeatMode is ignored.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // SEQUENTIAL is reported while no playlist is set.
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
