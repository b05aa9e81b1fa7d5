/*
 * Tests the playlist manager service that loads, expands and saves the screen's playlist as JSON
 * in the app's files directory, and records its status in shared preferences. A local receiver
 * registered before each test logs every manager broadcast, and `heard()` drains that log after
 * idling, so each check sees only the broadcasts since the last one. Tests either launch the
 * screen and let the host run the intents it starts, or deliver LOAD and SAVE intents to the
 * manager directly. The saved file's `timestamp` is edited in place to make a saved playlist
 * stale, fresh or dated ahead. Cancelling is tested by giving a manager a CANCEL through
 * `onStartCommand` before it handles the work intent.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.evbetra.qorimerduinternasionalmp3offline.";
    private static final String ACTION = P + "Audio504416.PlaylistManager.action.";
    private static final String BROADCAST = P + "Audio504416.PlaylistManager.broadcast.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILENAME = "Audio504416_playlist.json";
    /**
     * One hour in milliseconds, used to age the saved file and as the unit of maximum ages.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * The file the manager saves to and loads from, under the name the tests pass as the FILENAME
     * extra.
     */
    private final File saved = new File(app.getFilesDir(), FILENAME);
    /** The manager's broadcasts, each as its action's last part and the status it carries. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The screen launched last; `launch` stops it before starting the next.
     */
    private ActivityController<Audio504416> current;

    @Before
    public void startProcess() throws Exception {
        // Binds the services the screen uses before each test, ahead of any launch.
        host.bindScreenServices();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent whose categories include DEFAULT only matches a filter that lists it; intents
        // without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Logs, for example, "PLAYLIST_NOT_LOADED STALE", or just "PLAYLIST_SAVED" when no
                // status extra is present.
                broadcasts.add(intent.getAction().substring(BROADCAST.length()) + ((status != null) ? " " + status : ""));
            }
        }, filter);
    }

    /** Leaves the screen shown last, as the user does when the next one starts. */
    private ActivityController<Audio504416> launch() {
        if (current != null) {
            // The screen is not destroyed, which matches a user leaving it.
            current.pause().stop();
        }
        current = Robolectric.buildActivity(Audio504416.class).setup();
        host.runStartedServices();
        return current;
    }

    private List<String> heard() {
        // Local broadcasts are posted to the main looper, so it is idled first to deliver any
        // still queued.
        AppHost.idle();
        List<String> heard = new ArrayList<>(broadcasts);
        // Clearing the log after copying it means the next call returns only broadcasts heard
        // since this one.
        broadcasts.clear();
        return heard;
    }

    /** Takes the started intents up to the first with the action; null when none has it. */
    private Intent started(String action) {
        Intent intent;
        // The empty loop body drops each started intent with another action; those are consumed
        // and cannot be taken again.
        while (((intent = shadowOf(app).getNextStartedService()) != null) && !action.equals(intent.getAction())) {
        }
        return intent;
    }

    private PlaylistStatus status() {
        return Audio504416_PlaylistManager.getStatus(app);
    }

    /** The status a manager of an earlier run left in its preferences. */
    private void leaveStatus(PlaylistStatus status) {
        // `commit` writes at once, so the status is in place before the next launch reads it.
        app.getSharedPreferences(P + "Audio504416.PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
    }

    private void save(Playlist playlist) {
        Audio504416_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager saves its current playlist, which is why that playlist is set first.
        host.deliver(new Intent(ACTION + "SAVE", null, app, Audio504416_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILENAME));
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    private void writeSaved(JSONObject json) throws Exception {
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
    }

    /** Makes the saved playlist one saved the given time ago. */
    private void age(long millis) throws Exception {
        // A negative `millis` puts the timestamp in the future.
        writeSaved(savedJson().put("timestamp", System.currentTimeMillis() - millis));
    }

    private Intent load(long maxAge) {
        return new Intent(ACTION + "LOAD", null, app, Audio504416_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Hands the manager a CANCEL, as onStartCommand receives it, before it handles the intent. */
    private void handleAfterCancel(Intent intent) {
        Audio504416_PlaylistManager manager = Robolectric.buildService(Audio504416_PlaylistManager.class).create().get();
        // The CANCEL comes in through `onStartCommand` first, the way it would arrive while the
        // work intent waits its turn.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio504416_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(intent);
        manager.onDestroy();
    }

    private static RecyclerView list(Audio504416 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static Playlist shown(Audio504416 activity) {
        return ((TrackListAdapter) list(activity).getAdapter()).playlist;
    }

    private static MenuItem refreshItem(Audio504416 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Scrolls the list, on a screen that shows two rows, to its last row. */
    private static void scrollToLastRow(Audio504416 activity) {
        // Index 2 is the last of the three rows.
        list(activity).scrollToPosition(2);
        AppHost.idle();
    }

    private static List<Object> fields(Playlist p) {
        // The current index is compared along with the fields, so a reload must also restore the
        // selected track.
        return asList(p.id, p.title, p.path, p.folder, p.rootPath, p.ownerClassName, p.source, p.playlistMode,
                p.repeatMode, p.items, p.shuffleOrder, p.getCurrentIndex());
    }

    @Test
    public void aStaleOrUnreadableSavedPlaylistIsExpandedAndSavedAgain() throws Exception {
        launch();
        // Ages the file written by the first launch to 25 hours, past the 24-hour age a launch
        // loads with.
        age(25 * HOUR);
        heard();
        launch();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        // The file was written again, because its timestamp is now under an hour old.
        assertTrue(System.currentTimeMillis() - savedJson().getLong("timestamp") < HOUR);

        // Truncated JSON, which cannot be parsed, is reported as ERROR_LOADING.
        Files.write(saved.toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        Audio504416 activity = launch().get();
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        // After re-expanding, the screen shows the playlist's three tracks.
        assertEquals(3, shown(activity).getSize());
    }

    @Test
    public void loadJudgesTheSavedFileByItsAge() throws Exception {
        host.deliver(load(24 * HOUR));
        // An empty filename makes the load fail with an ERROR broadcast, not a not-loaded report.
        host.deliver(load(24 * HOUR).putExtra(EXTRA + "FILENAME", ""));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), heard());

        save(new Playlist.PlaylistBuilder("id", "Title").build());
        assertEquals(asList("PLAYLIST_SAVED"), heard());
        // Saved 2 hours ago, 25 hours ago and an hour ahead, against a day; 25 hours ago against any age.
        long[][] cases = {{2 * HOUR, 24 * HOUR}, {25 * HOUR, 24 * HOUR}, {-HOUR, 24 * HOUR}, {25 * HOUR, 0}};
        String[] reports = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"};
        for (int i = 0; i < cases.length; i++) {
            age(cases[i][0]);
            host.deliver(load(cases[i][1]));
            assertEquals(asList(reports[i]), heard());
        }
    }

    @Test
    public void aCancelEndsARefreshOrALoadAndOnStopSavesTheUnsavedList() throws Exception {
        Audio504416 activity = launch().get();
        Playlist playlist = shown(activity);
        heard();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh queued an EXPAND; cancelling it ends the expansion with CANCELLED_EXPANDING.
        handleAfterCancel(started(ACTION + "EXPAND"));
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), heard());
        // A cancelled expansion leaves the screen showing the very same playlist object.
        assertSame(playlist, shown(activity));

        current.pause().stop();
        host.runStartedServices();
        // Stopping the screen saves the playlist that the cancelled refresh left unsaved.
        assertEquals(asList("PLAYLIST_SAVED"), heard());

        handleAfterCancel(load(0));
        assertEquals(asList("ERROR CANCELLED_LOADING"), heard());
        // A cancelled load keeps the manager's current playlist unchanged.
        assertSame(playlist, Audio504416_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aBuilderCancelledWhileAddingTracksStaysCancelled() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        builder.cancel();
        builder.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"FILE"}).build();
        // Adding tracks and building after `cancel()` does not clear the cancelled flag.
        assertTrue(builder.isCancelled());
    }

    @Config(qualifiers = "h300dp")
    @Test
    public void refreshSavesThePositionAndSpinsUntilTheExpansionEnds() {
        Audio504416 activity = launch().get();
        Playlist before = shown(activity);
        scrollToLastRow(activity);
        MenuItem refresh = refreshItem(activity);
        heard();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh stores the list position, here 2, under `listIndex` in the activity's
        // preferences.
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
        // The refresh item shows a progress bar from the click until the expansion ends.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.runStartedServices();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertNull(refresh.getActionView());
        assertNotSame(before, shown(activity));

        // The manager has no playlist to expand.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Cleared after the click but before the EXPAND is run, so the manager has nothing to
        // expand and reports ERROR_EXPANDING.
        Audio504416_PlaylistManager.setCurrentPlaylist(null);
        host.runStartedServices();
        assertEquals(asList("ERROR ERROR_EXPANDING"), heard());
        assertNull(refresh.getActionView());
    }

    @Test
    public void onRestartLoadsWithTheStoredModesAndThePlayerKeepsItsTrack() {
        // The settings chosen in an earlier session
        app.getSharedPreferences(P + "AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        AudioService player = host.service(AudioService.class);
        Audio504416 activity = launch().get();
        // Row 2 is tapped through its view holder, so the player starts holding the screen's
        // playlist at track 2.
        list(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        Playlist before = player.getPlaylist();
        AudioItem playing = before.getItem(2);
        assertSame(playing, player.getCurrentItem());

        current.stop().restart();
        Intent load = started(ACTION + "LOAD");
        // A restart loads with a maximum age of one day.
        assertEquals(24 * HOUR, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        host.deliver(load);
        host.runStartedServices();
        Playlist loaded = player.getPlaylist();
        assertNotSame(before, loaded);
        assertSame(loaded, shown(activity));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The playlist is a fresh load, yet the player still plays an item equal to the one it
        // had.
        assertEquals(playing, player.getCurrentItem());

        leaveStatus(PlaylistStatus.EXPANDED);
        // With EXPANDED left as the status, a restart starts an EXPAND, not a LOAD.
        current.stop().restart();
        assertNotNull(started(ACTION + "EXPAND"));
    }

    @Config(qualifiers = "h300dp")
    @Test
    public void theListPositionSavedOnPauseComesBackNextStart() {
        scrollToLastRow(launch().get());
        Audio504416 next = launch().get();
        // The next screen returns to the saved position; with two rows shown, row 2 is the first
        // fully visible.
        assertEquals(2, ((LinearLayoutManager) list(next).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void aStartWaitsOnlyForAnExpansionOfThisProcess() {
        leaveStatus(PlaylistStatus.EXPANDING);
        launch();
        // An EXPANDING status with no manager in this process does not hold the start back, and
        // the start goes on to save.
        assertEquals(PlaylistStatus.SAVED, status());

        // While a manager exists in this process, an EXPANDING status makes the screen wait: no
        // LOAD is started and the spinner shows.
        Audio504416_PlaylistManager manager = Robolectric.buildService(Audio504416_PlaylistManager.class).create().get();
        leaveStatus(PlaylistStatus.EXPANDING);
        Audio504416 activity = launch().get();
        manager.onDestroy();
        assertNull(started(ACTION + "LOAD"));
        assertTrue(refreshItem(activity).getActionView() instanceof ProgressBar);
    }

    @Test
    public void downloadAndPlayCarriesALoadAtAnyAge() throws Exception {
        // Without the cache service bound, the screen asks for the download by intent.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        launch();
        JSONObject json = savedJson();
        json.getJSONArray("items").getJSONObject(0).put("url", "https://tracks.invalid/a.mp3");
        writeSaved(json);
        Audio504416 activity = launch().get();
        // Group 11 is the screen's download-and-play choice, sent straight to
        // `onContextItemSelected`.
        activity.onContextItemSelected(new RoboMenu(activity).add(11, 0, 0, "Download and play"));
        PendingIntent play = started(P + "AudioCache.action.DOWNLOAD").getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        // The auto-play intent carries a load intent of its own, used to get the playlist back.
        PendingIntent reload = shadowOf(play).getSavedIntent().getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
        age(25 * HOUR);
        Audio504416_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(shadowOf(reload).getSavedIntent());
        // Even a 25-hour-old file with no current playlist is loaded, which shows the carried load
        // accepts any age.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("https://tracks.invalid/a.mp3", Audio504416_PlaylistManager.getCurrentPlaylist().getItemUrl(0));
    }

    @Test
    public void aSavedPlaylistReadsBackEqual() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        builder.rootPath = "Audio504416/folder";
        builder.ownerClassName = Audio504416.class.getName();
        builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist playlist = builder.addTracks(new String[]{"a.wav", "https://tracks.invalid/live"}, new String[]{"A", "B"},
                new String[]{"First", "Second"}, new String[]{"FILE", "LIVE_STREAM"}).build();
        AudioItem item = playlist.getItem(1);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        // Index 1 is the live-stream track given artist, album and year, so the saved form must
        // keep all of them.
        playlist.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        save(playlist);
        long timestamp = savedJson().getLong("timestamp");
        // The timestamp must fall between the times taken before and after the save.
        assertTrue((before <= timestamp) && (timestamp <= System.currentTimeMillis()));

        host.deliver(Audio504416_PlaylistManager.buildLoadIntent(app, FILENAME));
        Playlist loaded = Audio504416_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, loaded);
        // `folder` is not set on the builder; after the load it equals the root path.
        assertEquals("Audio504416/folder", loaded.folder);
        assertEquals(fields(playlist), fields(loaded));
    }
}
