/*
 * Shows one playlist of tracks and drives playback through a bound player service (AudioService)
 * and a bound download cache service (AudioCacheService). onStart binds both services and
 * registers three local broadcast receivers; onStop undoes all of it and saves the playlist if it
 * is unsaved. The player connection shares the playlist with the service and serves any pending
 * auto-play request. The cache connection points the cache at its data file and starts a
 * background pass that brings each track's cache record in line with the files on storage. The
 * playlist is built from string-array resources in onCreate, or is loaded, expanded and saved by a
 * playlist manager service that reports back by broadcast. Shuffle and repeat settings live in
 * shared preferences and are applied to both the activity's playlist and the service's.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for its own transport buttons and as the track adapter's tap and
 * context-menu listener. The adapter reports row positions back into onClick(int) and
 * onTrackContextMenu, so every list gesture ends up in playTrack or onContextItemSelected.
 */
public class Audio504416 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * localBroadcastManager. onStart creates and registers a receiver only when its field is null,
     * and onStop unregisters it and sets the field back to null, so a receiver is never registered
     * twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers. Broadcasts sent
     * through a LocalBroadcastManager stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio504416_activity_title); }
    /**
     * The type label is lower-cased and a suffix is appended, so the result is "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Background pass over the playlist. It brings each track's cache record in line with the
     * files on storage and, when the player is bound, with what the player is doing. It returns a
     * Boolean telling whether any record changed, and onPostExecute redraws the track list only in
     * that case. The activity field must be set before execute, as the cache connection does.
     * onStop cancels the task, and the loops stop at their next isCancelled check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. doInBackground reads playlist, audioService and
         * audioCacheService through this reference from the worker thread.
         */
        Audio504416 activity;
        @Override protected void onCancelled() { }
        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            // Without both a playlist and a bound cache service, no track is checked and the
            // result is false, so no redraw follows.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Check to make sure that all the cached files are present.
                // (If the user deletes them, the cache database should be cleaned up.)
                String state = Environment.getExternalStorageState();
                // External storage counts as readable when it is mounted or mounted read-only.
                // When it is neither, every file-existence check below is skipped and the file is
                // treated as missing. For example, with storage unmounted, a DOWNLOADED record is
                // reset to NONE.
                boolean havePermission = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Read once for the whole pass. QUEUED records are handed back to the download
                // queue only while this is true.
                boolean networkAllowed = NetworkPolicy.isDownloadAllowed();
                // Two loops follow. With a bound player, the first loop also works out which track
                // is playing and updates the play states. Without a player, the second loop runs
                // only the deleted and downloaded file checks.
                if (activity.audioService != null) {
                    // curItem is the service's current item only when the service is playing this
                    // same playlist; otherwise AudioItem.empty() is used. The current-track update
                    // and the PLAYING/STREAMING reset below both also test isPlayingThisPlaylist,
                    // so a match against the empty item changes no status.
                    boolean isPlayingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem curItem;
                    if (isPlayingThisPlaylist) {
                        curItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        curItem = AudioItem.empty();
                    }
                    int maxItems = activity.playlist.getSize();
                    for (int i = 0; i < maxItems; ++i) {
                        // Cancellation is checked once per item, so a cancelled pass finishes the
                        // item in progress before it stops.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean isCurrentTrack = false;
                            String url = item.url;
                            // Two URLs match when their AudioItem.getBaseUrl forms are equal,
                            // ignoring case. If the item's URL or the current item's URL is null,
                            // the track is not treated as current.
                            if ((curItem != null) && (item.url != null) && (curItem.url != null)) {
                                String nonStreamItemUrl = AudioItem.getBaseUrl(item.url);
                                String nonStreamCurItemUrl = AudioItem.getBaseUrl(curItem.url);
                                isCurrentTrack = nonStreamItemUrl.equalsIgnoreCase(nonStreamCurItemUrl);
                            }
                            // Only tracks that already have a cache record are reconciled here.
                            // The current-track update further down runs whether or not a record
                            // exists.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked deleted keeps that state only while its file
                                // still exists. Once the file is gone, or storage cannot be read,
                                // setItemFlag(url, false) is called and the list is marked for a
                                // redraw. The file must have a non-empty name in the record and
                                // exist at getItemPath(url).
                                if (cacheItem.deleted) {
                                    // This item has been deleted by the user.
                                    // Make sure the cache file truly has been deleted.
                                    boolean needsFlagUpdate = true;
                                    if (havePermission) {
                                        if (((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(url))).exists())) {
                                            // This cache item has yet to be deleted.
                                            needsFlagUpdate = false;
                                        }
                                    }
                                    if (needsFlagUpdate) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // This item is supposed to be downloaded.
                                    // Update its status if it needs to be.
                                    boolean needsStatusUpdate = true;
                                    // The same file test decides a DOWNLOADED record. If the file
                                    // is missing, the status drops to NONE. If the file is
                                    // present, setItemFlag(url, true) is called instead.
                                    if (havePermission) {
                                        if (((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(url))).exists())) {
                                            needsStatusUpdate = false;
                                        }
                                    }
                                    if (needsStatusUpdate) {
                                        // The downloaded file has been deleted, so reset the track's status.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        // The downloaded file is present.
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    // needsUpdate is set on both branches, so any DOWNLOADED
                                    // record in the playlist leads to a redraw, even when its file
                                    // was found.
                                    needsUpdate = true;
                                }

                                // Two follow-up rules. A QUEUED record of a remote track that is
                                // not a live stream is enqueued again when the network policy
                                // allows downloads. A PLAYING or STREAMING record is set to
                                // STOPPED unless its track is the one the service is now on in
                                // this playlist.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (networkAllowed && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    // This item hasn't been downloaded yet.
                                    if (item.isRemote() && !(item.type.isLiveStream())) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    // This item is marked as playing. If a different track is
                                    // now playing, then this item is no longer playing.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // For the track the service is on, the record follows the service:
                            // STREAMING or PLAYING while it plays, and PAUSED while it is paused.
                            // Any other player state leaves the record unchanged. For example, a
                            // paused local file ends up PAUSED.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                // This is the currently playing track.
                                // Update its status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                        needsUpdate = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                        needsUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the deleted and downloaded checks run. Queued
                    // downloads and play states are left as they are.
                    int maxItems = activity.playlist.getSize();
                    for (int i = 0; i < maxItems; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.deleted) {
                                    // This item has been deleted by the user.
                                    // Make sure the cache file truly has been deleted.
                                    boolean needsFlagUpdate = true;
                                    if (havePermission) {
                                        if (((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(url))).exists())) {
                                            // This cache item has yet to be deleted.
                                            needsFlagUpdate = false;
                                        }
                                    }
                                    if (needsFlagUpdate) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // This item is supposed to be downloaded.
                                    // Update its status if it needs to be.
                                    boolean needsStatusUpdate = true;
                                    if (havePermission) {
                                        if (((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.audioCacheService.getItemPath(url))).exists())) {
                                            needsStatusUpdate = false;
                                        }
                                    }
                                    if (needsStatusUpdate) {
                                        // The downloaded file has been deleted, so reset the track's status.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    else {
                                        // The downloaded file is present.
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean needsUpdate = ((Boolean)result).booleanValue();
            // A cancelled task does not touch the views. Otherwise the adapter is notified only
            // when some record changed and the list and its adapter exist.
            if (!isCancelled() && needsUpdate) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Position of this class in the activity_000_classes resource array, found once in onCreate.
     * It stays -1 when no entry matches. It is passed to ActivityTitleResolver to get the fallback
     * share text.
     */
    int activityIndex = -1;
    /**
     * A new task is created on each cache-service connection and cancelled, then cleared, in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Keeps onStart from binding the cache service a second time, and keeps onStop from unbinding
     * it when it is not bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection, the cache becomes the player's playback controller and is switched to the
     * shared cache data file. An older cache file named after this screen is sent to a loader to
     * be merged and deleted. Then a fresh CacheSyncTask starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalServiceBinder binder = (LocalServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // The player asks the cache for the tracks it holds.
            playbackController = audioCacheService;
            // The player service may have connected first. This hands the controller to it now;
            // playerServiceConnection does the same when the cache connects first.
            if (audioService != null) {
                audioService.playbackController = playbackController;
            }

            String cacheFilename = "audio_cache.dat";
            if ((cacheFilename != null) && (cacheFilename.length() > 0)) {
                // If the cache already holds a map: with no current file, it switches to the
                // shared name with true. With a different current file, the map is first stored
                // under the old name and a save is requested, then it switches with false. With no
                // map at all, it switches with false. Nothing is done when the names already
                // match.
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFile)) {
                        if ((audioCacheService.currentFile == null) || (audioCacheService.currentFile.length() <= 0)) {
                            audioCacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            AudioCacheService.putCache(audioCacheService.currentFile, audioCacheService.cacheMap);
                            audioCacheService.requestSave(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                }
                else {
                    audioCacheService.setCurrentFile(cacheFilename, false);
                }
            }
            // The older per-screen cache file is handled only when isNotFound says it exists and
            // it is not already the current file. AudioCacheLoader receives its name with the
            // merge-and-delete flag and is started as a service.
            String oldCacheFilename = "Audio504416_cache.dat";
            if ((oldCacheFilename != null) && (oldCacheFilename.length() > 0)) {
                if (!AudioCacheService.isNotFound(audioCacheService, oldCacheFilename)) {
                    if (!oldCacheFilename.equals(audioCacheService.currentFile)) {
                        // Cache file should be merged in, then deleted
                        Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                        loaderIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FILENAME", oldCacheFilename);
                        loaderIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(loaderIntent);
                    }
                }
            }
            // Each connection starts a fresh pass over the playlist. The pass redraws the list
            // only when a cache record changed.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio504416.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag and the controller are cleared here. audioCacheService keeps its
            // reference until onStop sets it to null.
            cacheServiceBound = false;
            playbackController = null;
        }
    };

    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
     * start the fetch. It is written to the instance state under "GettingTrackInfo" and read back
     * in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch for the info dialog. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when showTrackInfoDialog runs.
     */
    TrackInfoTask pendingLoadTrackTask;
    /**
     * Compared by isNewErrorHtml. When a live stream's URL equals this value, no network fetch
     * starts and Audio504416InfoRunnable is posted instead. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadResultHtml;

    /** This is true if playlist info needs to be fetched before expanding the track list. */
    private boolean playlistExpandable;
    /** This is true if the activity should start playing as soon as the playlist is loaded. */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Its adapter is created by refreshPlaylistView once a playlist is known. Until then
     * getAdapter returns null, which is why the redraw paths test for it.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    // Refreshing
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner then. The value is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu. It is set only for playlists
     * that Playlist.isExpandable reports as expandable.
     */
    private boolean refreshNeeded;

    /**
     * The list menu is inflated, then trimmed: share is removed unless shareMenuItemShown is set,
     * and refresh is removed unless refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuItemShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh item is in the menu, so the spinner
        // helpers act on it only then. A spinner deferred by startRefreshAnimation is started here
        // once the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Expanding
    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the playlist. A new playlist with this
        // screen's path and the saved shuffle and repeat settings becomes the manager's current
        // one. The intent names the four resource arrays for files, titles, descriptions and
        // types, and asks the manager to save after expanding. A PLAYLIST_EXPANDED or ERROR
        // broadcast later stops the spinner started here.
        Intent intent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504416_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio504416/playlist_944802_782713_504416";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();
        // The manager keeps the current playlist in a static field, and it is set here before the
        // service receives the expand intent.
        Audio504416_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504416_track_files);
        intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504416_track_titles);
        intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504416_track_descriptions);
        intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504416_track_types);
        intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME", "Audio504416_playlist.json");
        intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Binds the playlist to the list, scrolls back to the saved position, then serves any pending
     * auto-play. It returns at once before onCreate has found the list.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            // Create the list of track items.
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            // Update the items in the existing track list.
            TrackListAdapter adapter = (TrackListAdapter)(trackList.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackState as the first fully visible row. It is 0 when
        // nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scroll to the user's previous place in the list.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and the player service. If either is missing,
        // autoPlayTrackIndex and autoPlayPending stay set, and playerServiceConnection serves them
        // when it connects.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                // A track was requested; start it unless this playlist is already paused in the player.
                boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                // A requested track starts when the player is stopped, or when it is paused on
                // another playlist. For example, a request for index 2 while the player is paused
                // on this playlist starts nothing, and the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Otherwise, do nothing unless auto play is pending.
                if (!autoPlayPending) return;
                boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending auto-play is used up even when nothing
            // started.
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    private static boolean enabled = true;

    private SharedPreferences getAppPreferences() {
        // This named preference file holds the shuffle and repeat settings. getPreferences, used
        // by savePlaybackState, holds the list position and player state.
        return getSharedPreferences("com.evbetra.qorimerduinternasionalmp3offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved name defaults to OFF. Enum.valueOf throws IllegalArgumentException for a name that
     * is not a RepeatMode constant, so the fallbacks below run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        // Fallback order: the playlist's own repeat mode, then the service's, then OFF.
        if (mode == null) {
            if (playlist != null) {
                // use the initial playlist setting.
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatModeSetting: the saved PLAYLIST_MODE name with a SEQUENTIAL default.
     * The fallbacks are the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleModeSetting() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                // use the initial playlist setting.
                mode = playlist.playlistMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the list position in the activity's own preferences, plus the player state and
     * current index when a playlist exists. Nothing is saved before the layout manager exists.
     * commit writes synchronously on the calling thread.
     */
    private void savePlaybackState() {
        // Save the user's place in the list.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned for example when the list is empty or no row is fully visible,
            // is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields feed dialog 2 and are saved in the instance state so the dialog can be
     * filled again after recreation. A null or empty artist, album, year, status or description
     * hides that section; an empty title shows a placeholder string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text that showTrackInfoDialog builds from a LoadResult. It is empty
     * when there is no result.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 is meant to be on screen. onPrepareDialog fills the view only while it
     * is set, onSaveInstanceState saves the scroll offset only then, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    // Playlist
    private Playlist playlist;
    // Playback controller
    private PlaybackController playbackController;
    // UI widgets
    private SeekBar seekBar;
    /**
     * These views are looked up with findViewById the first time their setters need them.
     * playTrack and onStop clear trackTitleView so it is looked up again.
     */
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    private ImageButton playButton, pauseButton;

    // This blinks the time text view while the player is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick switches the current-time view between visible and invisible. blinkVisible
            // starts false, so the first tick hides the view. INVISIBLE keeps the view's space in
            // the layout, so the neighbouring controls do not shift.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    // Hide the text view, not the text itself.
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !(blinkVisible);
            }
        }
    });
    // Tinting colors
    private int toolbarColor;
    /**
     * Starting tint. applyThemeColors replaces it in onCreate when a toolbar theme resource is
     * found, and onToolbarSwatchReady replaces it again.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off. It is derived from the toolbar's primary
     * color and the active tint when a toolbar theme exists; otherwise it equals the active tint.
     */
    private int inactiveIconColor = -536870913;
    // Status text
    private String statusText;
    // Permissions
    private static final int FILE_SAVE_PERMISSION_REQUEST = 1;
    /**
     * The first three codes go to the runtime permission request and choose the sound type to set
     * afterwards: 1 ringtone, 2 notification sound, 3 alarm. 50 marks the return from the system
     * write-settings screen.
     */
    private static final int SAVE_ASSET_WRITE_PERMISSION_REQUEST = 2;
    private static final int ALARM_WRITE_PERMISSION_REQUEST = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound request across a permission dialog or
     * the settings screen. -1 means no request. Each path clears both when it finishes or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    // Player service
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when a player bind is requested and cleared in onStop, so onStart does not bind again
     * while a connection is still on its way.
     */
    private boolean serviceBindRequested = false;
    // Player type
    private StreamType streamType = StreamType.STREAM;
    // Toast
    private Toast toast = null;

    // Context menu settings
    private boolean setAsRingtoneEnabled = true;
    /**
     * Switches for the per-track context menu and its handlers, all true here. The ringtone entry
     * is further limited to devices where hasPhoneRadio is true.
     */
    private boolean setAsNotificationEnabled = true;
    private boolean setAsAlarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuItemShown = true;

    /** Toggles the visibility of the time text view while blinking. */
    private boolean blinkVisible = false;
    /** This handler is used for delayed UI updates. */
    private final Handler uiHandler = new Handler();
    /** The display's rotation when the activity was created. */
    private int displayRotation = -1;
    /** This holds the index of the track that is supposed to be played after the service connects. */
    private int autoPlayTrackIndex = -1;

    // Ads
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    // Activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled. If the permission is still missing, the
        // pending sound request is dropped; if it is now granted, the request continues into
        // requestSoundPermission to check storage access. The result code is ignored because
        // canWriteSettings is checked directly.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (!canWriteSettings()) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                } else {
                    // Call this routine again to see if all permissions have been granted yet.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    // User interaction
    @Override
    protected void onUserLeaveHint() {
    }

    /** Call this method to request (or verify) permission for saving sound files to disk.
     * @param requestCode An arbitrary code.
     * @param trackIndex The index of the track that needs to be saved.
     */
    private void requestSoundPermission(final int requestCode, final int trackIndex) {
        // Save this requestCode and trackIndex so they can be reused after the user responds.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Storage write permission is checked before SetRingtoneService is asked to write the
        // file. If it is already granted, setTrackAsSound runs at once. If the platform wants a
        // rationale, a confirm dialog asks first and requests the permission on OK. Otherwise the
        // system prompt opens directly, and onRequestPermissionsResult finishes the job.
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user, then request the permission again.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // The user said OK.
                                ActivityCompat.requestPermissions(
                                        Audio504416.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                // Cancel this operation.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user hit the BACK key instead of OK or Cancel.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // showConfirmDialog gives both buttons this one listener, which tells them apart
                // by its which argument.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogListener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission has already been granted.
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type. Any other code sets nothing
                // but still clears the pending fields.
                case FILE_SAVE_PERMISSION_REQUEST: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SAVE_ASSET_WRITE_PERMISSION_REQUEST: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_WRITE_PERMISSION_REQUEST: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Checks, in order: storage is mounted, the index gives an item, the item is not a live
     * stream, and a ringtone has a phone radio. Each failure shows a toast and returns. When every
     * check passes, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes here. Read-only storage is refused, while the cache pass
        // accepts it.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Unable to set live streams as sounds.
                    Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // hasPhoneRadio is true when no telephony manager is available, so this refusal
                // happens only when a manager reports PHONE_TYPE_NONE.
                if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // A phone radio is required in order to use a ringtone.
                    Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // Start the service to do the work.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }
            // Unable to get the selected audio item.
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Playlist is missing
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * True for a non-null string that differs from lastBadResultHtml. The field is only read here,
     * not written.
     */
    private boolean isNewErrorHtml(String html) {
        return ((html != null) && (!html.equals(lastBadResultHtml)));
    }

    /**
     * Receives a fetch result, clears the pending task and item, and on the UI thread closes
     * progress dialog 3, fills the trackInfo fields and opens dialog 2. A null or empty LoadResult
     * gives just the track title and the item's description. With a stream title, the title reads:
     * track title, a blank line, then the stream title.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult result){
        pendingLoadTrackTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String infoText = "";
                    // The status text lists, one per line: online or offline, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate. The lines are
                    // joined with the platform line separator.
                    if ((result != null) && (result != LoadResult.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        if (result.getStreamTitle().length() > 0) {
                            title = item.title + lineSep + lineSep + result.getStreamTitle();
                        }
                        else {
                            title = item.title;
                        }
                        infoText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        infoText += (getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)) + lineSep;
                        infoText += (getString(R.string.metadata_peak_listeners, result.peakListeners)) + lineSep;
                        infoText += (getString(R.string.metadata_max_listeners, result.maxListeners)) + lineSep;
                        infoText += (getString(R.string.metadata_bitrate, result.bitrate));
                    }
                    else {
                        title = item.title;
                        infoText = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top. onPrepareDialog scrolls to this value after
                    // layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog only the first time and
                    // calls onPrepareDialog on every show, which fills it from the fields set
                    // above.
                    showDialog(2);
                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Call this function in order to show the user which repeat mode is in effect.
     * @param repeatModeSetting Repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatModeSetting) {
        // OFF shows the repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the repeat icon, both ending with the active tint. The default case keeps
        // the inactive tint and returns early.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int iconColor;
            switch (repeatModeSetting) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    iconColor = activeIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Call this function to set the repeat mode.
     * @param repeatMode The repeat mode to start using.
     * @param msg       Message to show on screen (not displayed if empty string or null).
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // If the audio service has been started, send the new repeat mode to it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set it on the playlist as well.
        if (playlist != null) {
            // The service and this activity may hold different Playlist objects, so both are
            // updated.
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Save the user's selected repeat mode.
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                // Stored by enum name, which getRepeatModeSetting reads back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /** Show a modal dialog box with OK and Cancel buttons. */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener positiveButtonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, so the caller's listener must branch on
        // BUTTON_POSITIVE versus BUTTON_NEGATIVE. Back or a touch outside the dialog reports
        // through cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, positiveButtonClickListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Call this method to update the visibility of the Play and Pause buttons. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when the player is playing and on
        // this playlist. A service playing another playlist still shows play here.
        boolean playing = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs. Id 3 is a cancellable spinner while track info loads, and id 2
        // holds the info view filled by onPrepareDialog. Any other id goes to the base class.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                // Progress dialog shown while the track info is retrieved.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending task.
                        if (pendingLoadTrackTask != null) {
                            // Cancelling the spinner cancels the running fetch, allowing
                            // interruption, clears the item and removes the dialog. Removal
                            // happens only when a task exists.
                            pendingLoadTrackTask.cancel(true);
                            pendingLoadTrackTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the view is not
                                // filled again and its scroll offset is no longer saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores dialog and refresh state, then gets the
        // playlist in one of three ways. If the manager service is running, its broadcasts will
        // deliver the playlist. For an expandable playlist, a load is requested. Otherwise the
        // playlist is built here from the resource arrays.
        super.onCreate(savedInstanceState);
        // Obtained before onStart, which uses it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504416_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout. onToolbarSwatchReady looks it up
            // as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes.
        if (activityIndex == -1) {
            // The full class name is compared with the package name, a dot and each array entry.
            // For example, an entry "Audio504416" matches this class. activityIndex stays -1 when
            // no entry matches.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean needInfoDialog;
        if (savedInstanceState != null) {
            // A saved in-progress item forces needInfoDialog to true. That makes the playlist load
            // below pass 0 instead of the one-day age.
            needInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needInfoDialog;
            lastBadResultHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Setting the restored status text also fills the title view before any service
                // connection updates it.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            needInfoDialog = false;
        }

        // Get information about what was requested.
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra, -1 when absent, names a track to start once the player
            // service is bound and the playlist is ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager service runs, its broadcasts will deliver the playlist. refreshNeeded
        // and playlistExpandable are recomputed only on a fresh start, because a restored instance
        // already carries them.
        if (Audio504416_PlaylistManager.isRunning(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            // If an expansion is already under way, the spinner is shown again on this new
            // instance.
            if (Audio504416_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable playlists come from the manager service. The reply is PLAYLIST_LOADED, or
            // PLAYLIST_NOT_LOADED, which the receiver turns into an expansion request.
            if (playlistExpandable) {
                refreshNeeded = true;
                // While the track info dialog is being restored, 0 is passed instead of a day.
                loadPlaylist(!showingTrackInfo && !needInfoDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The playlist is not an expandable type. Build it here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio504416/playlist_944802_782713_504416";
                builder.state = Playlist.PlaylistBuilder.ExpandState.NONE;
                // setTracks gets the same four resource arrays that expandPlaylist names for the
                // manager, so both routes start from the same track data.
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio504416_track_files), resources.getStringArray(R.array.Audio504416_track_titles), resources.getStringArray(R.array.Audio504416_track_descriptions), resources.getStringArray(R.array.Audio504416_track_types));
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Built synchronously, so the list is filled here. Auto-play then waits in
                // refreshPlaylistView until the player service connects.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the display's rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the tint from the toolbar theme.
        // onToolbarSwatchReady calls it again later with a color.
        applyThemeColors(-1);
    }
    /**
     * One Toast is reused, so a new message replaces the text of the toast on screen instead of
     * queueing another.
     */
    private void showToast(final String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Below Build.VERSION_CODES.M there is no runtime check for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Write settings permission is needed.
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }
    /**
     * Saves the request, then explains the need in a confirm dialog. On OK, the system screen for
     * this package opens for result with code 50; onActivityResult continues into
     * requestSoundPermission if the permission was granted. Cancel or Back drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Save the request variables so we can continue when writing permissions is established.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // Show the write settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.evbetra.qorimerduinternasionalmp3offline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        // Cancel this operation.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The user hit the BACK key instead of OK or Cancel.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogListener, cancelListener);
    }
    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    /** Call this method to set the total time string. */
    private void setTotalTimeText(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved each time the activity leaves the foreground.
        savePlaybackState();
        retainingConfiguration = false;
    }
    /** Call this method to start the progress animation. */
    private void startRefreshAnimation() {
        // Replaces the refresh item's icon with a spinner. Before the menu exists, the request is
        // kept in progressPending and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        }
        else {
            // Wait to start the animation later, in onCreateOptionsMenu(Menu).
            progressPending = true;
        }
    }
    /** Call this method to stop the progress animation. */
    private void stopRefreshAnimation() {
        // Restores the plain icon and also drops a deferred start, so a spinner for a finished job
        // is not replayed by the next onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch that later leads
        // to dialog 2. Managed dialogs are prepared on every show, including when the platform
        // restores them after recreation, so a restored spinner starts a new fetch from the saved
        // item.
        switch (id) {
            case 2: {
                // The view is filled only while showingTrackInfo is set and the view has been
                // inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView)(trackInfoView.findViewById(R.id.title_text));
                    if (titleTextView != null) {
                        // A null or empty title shows the no-title string instead.
                        titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Show or hide the artist element's children.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                    // Each section's heading, separator line and text are shown or hidden
                    // together. The text is set only when the section is shown.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    // Show or hide the album element's children.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)(trackInfoView.findViewById(R.id.album_text));
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    // Show or hide the year element's children.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)(trackInfoView.findViewById(R.id.year_text));
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    // Show or hide the shoutcast element's children.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                    // This section shows the stream status text built in showTrackInfoDialog.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    // Show or hide the description element's children.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)(trackInfoView.findViewById(R.id.description_text));
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out. ScrollView.scrollTo clamps to the current content height,
                                // so scrolling earlier could stop short of the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream is queried over the network unless its URL matches
                    // lastBadResultHtml; in that case Audio504416InfoRunnable is posted instead.
                    if (item.type.isLiveStream()) {
                        if (isNewErrorHtml(item.url)) {
                            // Retrieve the info from the remote stream.
                            pendingTrackInfoItem = item;
                            TrackLoader.TrackListener handler = new Audio504416TrackListener(this, item);
                            // Start an asynchronous task.
                            StreamInfoTask task = new StreamInfoTask(handler);
                            pendingLoadTrackTask = task;
                            task.execute(item.url);
                        }
                        else {
                            uiHandler.post(new Audio504416InfoRunnable(this, item));
                        }
                    } else {
                        // Retrieve the metadata from the file.
                        pendingTrackInfoItem = item;
                        // Other tracks have their metadata read by one of two tasks sharing this
                        // callback. Asset tracks are opened here on the UI thread and the task
                        // gets the file descriptor. Any other track is fetched by URL in
                        // RemoteInfoTask.
                        DialogCallback handler = new Audio504416DialogCallback(this, item);
                        // Start an asynchronous task.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(handler);
                            pendingLoadTrackTask = task;
                            try {
                                // Load the track from Android assets.
                                String sourcePath = item.url;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" with URL "a.mp3" gives
                                // "audio/a.mp3". When the screen is recreated during the read,
                                // its playlist is not loaded yet: the manager's is the same one.
                                String folderName = ((playlist != null) ? playlist : Audio504416_PlaylistManager.getCurrentPlaylist()).folder;
                                if ((folderName != null) && !("".equals(folderName))) {
                                    sourcePath = folderName + "/" + sourcePath;
                                }
                                // openFd throws an IOException, for example when the asset is
                                // missing or stored compressed.
                                AssetFileDescriptor fd = getAssets().openFd(sourcePath);
                                task.execute(fd);
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the progress dialog is closed with
                                // a toast and no info dialog follows.
                                e.printStackTrace();
                                // Close the dialog.
                                pendingLoadTrackTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio504416ErrorRunnable(this));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(handler);
                            pendingLoadTrackTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else {
                    // Unable to start an asynchronous task.
                    if (uiHandler != null) {
                        // Removal is posted, so it runs after the current show of the dialog has
                        // finished.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Configure the current shuffle mode setting.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu opens, the sub-menu entries are checked to match the saved settings.
        // Any playlist mode other than SEQUENTIAL checks shuffle on. Any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks repeat off.
        if (shuffleModeItem != null) {
            SubMenu songsMenu = shuffleModeItem.getSubMenu();
            if (songsMenu != null) {
                Playlist.PlaylistMode mode = getShuffleModeSetting();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = songsMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Configure the current repeat mode setting.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu songsMenu = repeatModeItem.getSubMenu();
            if (songsMenu != null) {
                Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                switch (repeatModeSetting) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = songsMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The system reply carries only the request code, so the track comes from
        // pendingTrackIndex. An empty or denied result does nothing more.
        switch (requestCode) {
            case FILE_SAVE_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SAVE_ASSET_WRITE_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_WRITE_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared in every case, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, returning to the activity refreshes the list. The ad state is
        // reset first. When getStatus reports EXPANDED, a new expansion is requested; when it
        // reports SAVED, the saved file is reloaded with a one-day age limit.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio504416_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    /**
     * maxAgeMillis goes to the manager as the age limit for the saved playlist file.
     * DateUtils.DAY_IN_MILLIS is 86,400,000. The result arrives by broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.action.LOAD", null, this, Audio504416_PlaylistManager.class);
        intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME", "Audio504416_playlist.json");
        intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        // Play, pause and stop go to the service by intent. Previous and next go to the service
        // only while it plays this playlist. Otherwise they move this playlist's current index and
        // redraw the list.
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Tapping play makes this playlist the service's playlist, even if another one
                    // was playing, and sends the playlist's current index with player type 0. The
                    // index is 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                // Pause the player.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                // Stop the player.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // When the service is on another playlist, the arrows only move this playlist's
                // current index; nothing plays until a track is tapped or play is pressed.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // The player isn't using this playlist, so manage it from here.
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(Audio504416.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // The player isn't using this playlist, so manage it from here.
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(Audio504416.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Set the next shuffle mode in the cycle.
                if (getShuffleModeSetting() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Set the next repeat mode in the cycle.
                Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    private void setPlaylistMode(Playlist.PlaylistMode shuffleModeSetting, String msg) {
        // Apply the mode to this activity's playlist.
        if (playlist != null) {
            // Turning shuffle on reshuffles this playlist. Turning it off only changes the mode.
            playlist.playlistMode = shuffleModeSetting;
            if (shuffleModeSetting == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Apply the mode to the service's playlist as well.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleModeSetting;
            if (shuffleModeSetting == Playlist.PlaylistMode.SHUFFLE) {
                // Reuse this activity's shuffle order if it fits the service's playlist.
                boolean orderCopied = false;
                // The service's playlist takes a copy of this playlist's order when the sizes
                // agree, or when the service list is null or empty, so the list and the player
                // follow the same order. For example, with 10 items on each side and an order of
                // 10 entries, the order is copied. With 12 items on the service side, the service
                // playlist shuffles on its own.
                if ((playlist != null) && (playlist.shuffleOrder != null)
                        && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update the user interface with the new playlist mode.
        updateShuffleIcon(shuffleModeSetting);
        // Save the user's selected playlist mode.
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleModeSetting.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint. SEQUENTIAL resets the
     * drawable and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleModeSetting) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int iconColor;
            switch (shuffleModeSetting) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveIconColor;
                    break;
                case SHUFFLE:
                    iconColor = activeIconColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items this switch leaves unhandled go to the base class. These include the shuffle
        // entries, and the repeat entries when there is no playlist.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows the no-current-track toast.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save the user's place in the list before the playlist is expanded.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // The share text comes from the first available source: the service's now-playing
                // text plus a web link when the service has a track, then this playlist's current
                // item, then the activity title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if ((title != null) && (title.length() > 0) && !(title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    // Append the web link of the playing item, if it has one.
                    AudioItem item = audioService.getCurrentItem();
                    // For example, a title "Song" on an item with a web link gives the
                    // listening_to text for "Song", a space, then the item's URL.
                    if ((item != null) && (item.isWebLink())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Fall back to the name of this activity.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityTitleResolver.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from the parts that are present and wraps it in the
        // listening_to string. For example, title "Song" with album "Live" and a year gives "Song
        // (Live, year)". Title "Song" with only artist "Band" gives "Song (Band)". A web-link item
        // adds a space and its URL. With no title the URL alone is used, and with neither the
        // format gets an empty string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // Add the artist, album, and/or year to the now playing string.
                boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
                boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
                boolean hasYear = ((item.year != null) && (item.year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }
                // Append the web link, if the item has one.
                if (item.isWebLink()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    nowPlaying = title;
                }
            } else {
                if ((item.url != null) && (item.url.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    // Call this to update the seek bar, time texts and buttons from the player's state.
    private void updatePlaybackUi() {
        // The seek bar is looked up on each call because onStop clears it. When the service plays
        // this playlist, the controls are filled from the service; otherwise they are reset to the
        // idle look and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max and progress both come from the service, so they share one scale. A -1
                    // position or duration is shown as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    // Make sure the track title is shown.
                    if ((trackTitleView == null) ||
                            (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // The service's text replaces the title only when no title view was found
                        // yet, or the status is null or the no-track text. playTrack clears
                        // trackTitleView to force this.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String txt;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        txt = TimeFormatter.formatTime(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        txt = "0:00";
                    }
                    setCurrentTimeText(txt);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // The track is playing, so start updating the progress.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by the code arrives with fromUser
                        // false and is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The player is not playing from this playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /** Call this method to set the current time string. */
    private void setCurrentTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }
    /**
     * Runs on the UI thread through the seek bar's message queue, about once a second while the
     * player is playing. It stops rescheduling when the service is gone, when onStop has cleared
     * the seek bar, or when playback is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio504416.this.seekBar;
                if (seekBar != null) {
                    int progressValue = audioService.getCurrentPosition();
                    if (progressValue != -1) {
                        seekBar.setProgress(progressValue);
                        setCurrentTimeText(TimeFormatter.formatTime(progressValue));
                    }
                    else {
                        seekBar.setProgress(progressValue);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating the progress while the player is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Moves this playlist's current index to itemIndex. If the adapter has an item there and a
     * service reference exists, the playlist is handed to the service and a play intent for that
     * index is sent. When serviceBound is false, the same intent is used to bind and the controls
     * are refreshed later by playerServiceConnection.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        AudioItem item = null;
        if ((adapter != null) && (adapter.playlist != null)) {
            // The item is read from the adapter's playlist, which refreshPlaylistView and
            // playerServiceConnection keep pointing at the current playlist.
            item = adapter.playlist.getItem(itemIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPendingStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // The track title view is looked up again when the title is set.
            trackTitleView = null;
            // serviceBindRequested is set first, so onStart does not issue a second bind.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        // Start the track, just as if the user had tapped the playback Play button.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id selects the action in onContextItemSelected (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 11 to 19 download, playback and cache actions), and every
     * item id carries the track index. Ringtone is offered only on devices with a phone radio.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, final int itemIndex) {
        // An invalid index adds nothing to the menu.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int groupId = 6;

                menu.add(groupId, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (setAsRingtoneEnabled && hasPhoneRadio()) {
                int ringtoneGroupId = 1;
                menu.add(ringtoneGroupId, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (setAsNotificationEnabled) {
                int notificationSoundGroupId = 2;
                menu.add(notificationSoundGroupId, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (setAsAlarmEnabled) {
                int alarmSoundGroupId = 3;
                menu.add(alarmSoundGroupId, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                int shareGroupId = 4;
                menu.add(shareGroupId, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Playback and cache actions are offered only where their handlers act.
                boolean isNowPlayingTrack = (audioService != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                // isNowPlayingTrack requires the service to be on this same playlist with its
                // current index on this row. isStored requires a bound cache that holds the item's
                // URL.
                boolean isStored = (audioCacheService != null) && audioCacheService.isStored(item.url);
                // Download entries appear only for remote tracks that are not live streams and are
                // not yet stored.
                if (item.isRemote() && !item.type.isLiveStream() && !isStored) {
                    menu.add(11, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
                }
                if ((audioCacheService != null) && (audioCacheService.cacheMap != null)) {
                    CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(item.url);
                    if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                        menu.add(13, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                }
                if (audioService != null) {
                    // Resume replaces play for the paused current track. Play appears for any
                    // other track, or for the current one when stopped. For example, the current
                    // track while playing gets pause and stop but no play or resume.
                    if (isNowPlayingTrack && audioService.isPaused()) {
                        menu.add(15, itemIndex, Menu.NONE, R.string.audio_context_menu_resume);
                    }
                    else if (!isNowPlayingTrack || audioService.isStopped()) {
                        menu.add(14, itemIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isNowPlayingTrack && audioService.isPlaying()) {
                        menu.add(16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isNowPlayingTrack && !audioService.isStopped()) {
                        menu.add(17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    // Rewind appears for the current track, or for any track while the cache is
                    // bound, because the cache keeps a playback position per URL.
                    if (isNowPlayingTrack || (audioCacheService != null)) {
                        menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                if (isStored) {
                    menu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID holds the track index.
        final int itemIndex = item.getItemId();
        // An item id of -1 carries no track index, so it goes to the base class.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        switch (item.getGroupId()) {
            case 1: {
                // Ringtone
                if (setAsRingtoneEnabled) {
                    // Each sound type first needs the write-settings grant; without it the
                    // settings screen opens and the flow resumes in onActivityResult. With it,
                    // requestSoundPermission checks storage access next.
                    if (canWriteSettings()) {
                        requestSoundPermission(FILE_SAVE_PERMISSION_REQUEST, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST, itemIndex);
                    }
                }
                break;
            }
            case 2: {
                // Notification sound
                if (setAsNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(SAVE_ASSET_WRITE_PERMISSION_REQUEST, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(SAVE_ASSET_WRITE_PERMISSION_REQUEST, itemIndex);
                    }
                }
                break;
            }
            case 3: {
                // Alarm sound
                if (setAsAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(ALARM_WRITE_PERMISSION_REQUEST, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_WRITE_PERMISSION_REQUEST, itemIndex);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ActivityTitleResolver.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            // Unable to get the selected audio item.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Playlist is missing
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        // Open up the share dialog box.
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // showDialog(3) calls onPrepareDialog, which reads pendingTrackInfoItem
                        // and starts the fetch.
                        pendingTrackInfoItem = audioItem;
                        // Display the progress dialog, and start the task.
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                        // The play intent carries the index, playlist id, manager preferences name
                        // and title, plus a second PendingIntent that reloads the playlist file.
                        // Both PendingIntents get distinct request codes from UniqueIdGenerator.
                        // PendingIntents with the same intent and code would otherwise match one
                        // another, and their extras would not be kept apart.
                        final int uniqueId = UniqueIdGenerator.nextId();
                        String title = audioItem.title;
                        // Intent that will be triggered when the file has been downloaded.
                        Intent playIntent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio504416_PlaylistManager.getPrefsName());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TITLE", title);
                        }
                        // Intent that reloads the playlist file.
                        Intent playlistIntent = Audio504416_PlaylistManager.buildLoadIntent(this, "Audio504416_playlist.json");
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, UniqueIdGenerator.nextId(), playlistIntent, 0);
                        playIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache bound, the call goes to it directly. Otherwise a
                            // DOWNLOAD intent starts the cache service with the same URL, autoplay
                            // set and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            // Unable to start the audio service.
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.url);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String downloadUrl = audioItem.url;
                        if ((audioCacheService.cacheMap != null) && (downloadUrl != null) && (downloadUrl.length() > 0)) {
                            CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(downloadUrl);
                            // The cancel intent goes to FileDownloader only while the record is
                            // still QUEUED or DOWNLOADING. It carries the URL, a timestamp and the
                            // current cache file name, and is sent through the cache service's
                            // context.
                            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                                Intent downloadIntent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class);
                                downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI", downloadUrl);
                                downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                                downloadIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                audioCacheService.startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Play and resume both go through playTrack, which sends a play intent for this index.
            case 14:
            case 15: {
                playTrack(itemIndex);
                logEvent = true;
                break;
            }
            case 16: {
                // Pause and stop act only if the service is still on this track, since its state
                // may have changed after the menu opened.
                if ((audioService != null) && (playlist != null)) {
                    boolean isNowPlayingTrack = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                    if (isNowPlayingTrack) {
                        // The service is playing this track, so pause it.
                        audioService.startPosition = 0;
                        audioService.setPendingStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isNowPlayingTrack = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                    if (isNowPlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setPendingStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    // Rewinding the current track seeks to 0 and also clears its stored cache
                    // position. For another track, only the stored position is cleared, which
                    // needs the cache service. The list is redrawn when either happened.
                    boolean positionReset = false;
                    boolean isNowPlayingTrack = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                    if (isNowPlayingTrack) {
                        // Rewind the current track.
                        audioService.startPosition = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUrl(itemIndex), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUrl(itemIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete item from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling an info fetch still in flight keeps its result from reaching a destroyed
        // activity. The service reference kept after onStop is dropped here.
        if (pendingLoadTrackTask != null) {
            pendingLoadTrackTask.cancel(true);
            pendingLoadTrackTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is torn down for a configuration change; onPause clears it.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the player once per start-stop cycle, binds the cache, registers the three
        // receivers and refreshes the playback controls from whatever service state is known.
        streamType = PodcastPreferences.getStreamType(this);
        // Bind to the player service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // This intent is only used to bind. bindService with BIND_AUTO_CREATE creates the
            // service if needed but does not deliver the intent to onStartCommand.
            Intent intent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evbetra.qorimerduinternasionalmp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.evbetra.qorimerduinternasionalmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evbetra.qorimerduinternasionalmp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.evbetra.qorimerduinternasionalmp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.evbetra.qorimerduinternasionalmp3offline.broadcast.ERROR");
            // A filter with a category still matches broadcasts that carry no category, so senders
            // need not add CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evbetra.qorimerduinternasionalmp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evbetra.qorimerduinternasionalmp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start audioService is still null here, so the idle state shows until
        // playerServiceConnection calls this again.
        updatePlaybackUi();
    }
    @Override
    protected void onStop() {
        // Saves an unsaved expandable playlist, cancels the cache pass, unbinds both services,
        // unregisters the receivers, clears the cached views and stops the spinner.
        super.onStop();
        // Make sure the playlist is saved.
        if (playlistExpandable) {
            boolean playlistIsSaved = Audio504416_PlaylistManager.isSaved(this);
            if (!playlistIsSaved) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerServiceConnection);
            // Clearing serviceBindRequested lets the next onStart bind again. audioService keeps
            // its value until onDestroy.
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    private void savePlaylist() {
        // Publishes this playlist as the manager's current one, then asks the manager to write it
        // to the JSON file. The manager may reply with PLAYLIST_SAVED or an ERROR broadcast.
        Intent intent = new Intent("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.action.SAVE", null, this, Audio504416_PlaylistManager.class);
        intent.putExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.FILENAME", "Audio504416_playlist.json");
        Audio504416_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the info-dialog fields, the item being fetched and the refresh flags under the
        // keys onCreate reads back. The scroll offset is saved only while the dialog is showing;
        // otherwise onCreate falls back to 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadResultHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save the track info dialog's scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void applyThemeColors(int themeColor) {
        // A themeColor of -1 means the tint is derived: the contrast color of the toolbar theme's
        // primary color becomes the active tint. The inactive tint is then derived from the same
        // primary color and the active tint. Play, pause, previous, next and the texts take the
        // active tint. Shuffle and repeat take the inactive tint until updateShuffleIcon and
        // updateRepeatIcon apply their modes.
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId));
                activeIconColor = themeColor;
            }
        }
        else {
            activeIconColor = themeColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId), activeIconColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background color of -1 leaves the controls bar unchanged. The bar is found by
        // R.id.music_controls, which depends on the id kept when the stub was inflated in
        // onCreate.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Returns true if the playlist is currently in play. (False otherwise.) */
    private boolean isPlayingThisPlaylist() {
        // isSame, not reference equality, decides, so the service's copy and a newly loaded
        // playlist can both count as this playlist.
        return ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()));
    }

    /** Hands the new playlist to the service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so the field-by-field check
        // compares the service's playlist with that new one. If they match, or the service has no
        // playlist, the service just receives the new object. If they differ and the service's
        // playlist isSame the new one, the new playlist's index is moved to the item the service
        // is on. A service on another playlist is left untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compare the service's playlist with this activity's playlist field by field.
                Playlist current = playlist;
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!EqualsUtil.areEqual(servicePlaylist.title, current.title)
                                || !EqualsUtil.areEqual(servicePlaylist.id, current.id)
                                || !EqualsUtil.areEqual(servicePlaylist.path, current.path)
                                || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.areEqual(servicePlaylist.playlistMode, current.playlistMode)
                                || !EqualsUtil.areEqual(servicePlaylist.source, current.source)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)
                                || (servicePlaylist.getCurrentIndex() != current.getCurrentIndex())) {
                            unchanged = false;
                        }
                    }
                    else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused while it still points at the item the
                    // service is on. If not, the new list is searched by equals, then by URL
                    // ignoring case. For example, a match found at position 5 makes 5 the new
                    // current index. With no match, the new playlist's index stays as it was.
                    if ((trackIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Look for the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                // Fall back to comparing the URLs.
                                String url = currentItem.url;
                                if ((newPlaylist.items != null) && (url != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's state, which savePlaybackState later writes
                // out as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            LocalServiceBinder binder = (LocalServiceBinder) service;
            // On connection, the service reference is kept and given the cache controller if it is
            // known, the controls are refreshed, and the time starts blinking if the service is
            // paused on this playlist. The playlists are then reconciled, and any pending
            // auto-play is served last.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            audioService.playbackController = playbackController;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is non-empty but is a different playlist keeps playing,
                // and this activity keeps its own playlist.
                if ((servicePlaylist != null) && (servicePlaylist.getSize() != 0)) {
                    // Taking the service's object means later index moves on either side are seen
                    // by both.
                    if (playlist.isSame(servicePlaylist)) {
                        // Use the service's copy of this playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPendingStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPendingStart(false);
                }
                // An explicit track request wins over autoPlayPending, and both are cleared once
                // used.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; audioService keeps its value.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evbetra.qorimerduinternasionalmp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evbetra.qorimerduinternasionalmp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives broadcasts from the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies. A loaded or expanded playlist replaces this
            // activity's playlist, with the saved shuffle and repeat settings applied. A failed
            // load leads to an expansion, and an expansion error stops the spinner. Load and save
            // errors change nothing.
            String action = intent.getAction();
            if ("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field changes. It is also true when the service
                // has no playlist, and in that case the new playlist is handed to the service
                // below.
                boolean isPlayingThisPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSame(Audio504416.this.playlist))) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistMode playlistMode = getShuffleModeSetting();
                Playlist thePlaylist = Audio504416_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // The service gets the new playlist before refreshPlaylistView runs, so a
                    // pending auto-play there finds the service already holding it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // A loaded playlist is saved back, which also makes this same object the
                    // manager's current playlist.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the manager is asked to rebuild it from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSame(Audio504416.this.playlist))) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistMode playlistMode = getShuffleModeSetting();
                Playlist thePlaylist = Audio504416_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    Audio504416.this.playlist = thePlaylist;
                    Audio504416.this.playlist.repeatMode = repeatMode;
                    Audio504416.this.playlist.playlistMode = playlistMode;
                    syncServicePlaylist(Audio504416.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // No save is sent here, because the expand request already asked the manager
                    // to save after expanding.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Audio504416.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status string that is not
                    // a PlaylistStatus name.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only handle broadcasts while this playlist is in play.
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // playlist's playback does not change these controls.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.evbetra.qorimerduinternasionalmp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateId = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.STATE");
                intent.getIntExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name. valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing one.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateId);
                switch (playerState) {
                    // While preparing, the controls already show pause, zero progress and the new
                    // title, before the service reports Playing.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused starts the blinking time; Preparing, Playing and Stopped stop it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Make the current time blink.
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already shows the no-track text.
                        if ((statusText != null) && !statusText.equals(Audio504416.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Update the displayed state of the items in the track list.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evbetra.qorimerduinternasionalmp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time move to the reported position, 0 when the extra is
                // missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.evbetra.qorimerduinternasionalmp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. When the player is stopped and a real
                // title is shown, a new non-empty text is replaced by an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.evbetra.qorimerduinternasionalmp3offline.broadcast.ERROR".equals(action)) {
                final String errorMsg = intent.getStringExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.ERROR_MESSAGE");
                // The error message takes the title's place until the next title update.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /** Call this method to start blinking. */
    private void startBlinking() {
        // The first tick is posted only when the timer is not already running, so repeated Paused
        // broadcasts do not stack ticks.
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.tickRunnable, blinkTimer.delay);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up. Otherwise it removes pending ticks
        // and leaves the time visible, whichever phase the blink was in.
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.handler.removeCallbacks(blinkTimer.tickRunnable);
            blinkTimer.running = false;
            // Reset the view's visibility.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity have names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }
    /** Call this method to set the track title. */
    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when no title view exists, so it is still saved in
        // onSaveInstanceState and compared against the no-track text elsewhere.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
}
