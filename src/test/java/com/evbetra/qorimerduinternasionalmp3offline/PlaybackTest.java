/*
 * Drives the music screen and its player service end to end under Robolectric, with each launched
 * screen bound to the service that the assertions then read. Taps, menu clicks and context-menu
 * choices are followed by `host.runStartedServices()`, so the intents they start reach the service
 * before anything is checked. Time passes only through `idle`, which advances the main looper
 * clock so that progress updates, blinking and end-of-track handling run. Playback is judged from
 * three places that must agree: the service's state, the playlist's `playerState` and its current
 * index. The shadow media player's info provider decides how each source behaves: normal,
 * unopenable or failing partway.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through the screen and the player service; each track plays for 5 seconds. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();
    /**
     * Every launched controller is kept here so `tearDown` can end it, including the screens of
     * tests that launch twice.
     */
    private final List<ActivityController<Audio504416>> screens = new ArrayList<>();
    /**
     * Set from `bindScreenServices` in `launch`, or directly by tests that run the service without
     * a screen.
     */
    private AudioService service;
    /**
     * The screen launched last, since `launch` reassigns it; all view helpers read from it.
     */
    private Audio504416 activity;

    @Before
    public void setUp() {
        // A preparation delay of 0 lets a source become ready without idling the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
    }

    /** A screen left running would get the next test's broadcasts: LocalBroadcastManager is shared. */
    @After
    public void tearDown() {
        for (ActivityController<Audio504416> screen : screens) {
            // The steps run in lifecycle order, so each screen leaves the way a running activity
            // would.
            screen.pause().stop().destroy();
        }
    }

    private Audio504416 launch(Intent intent) {
        // Binding comes before the screen is built, and the returned service is kept for the
        // assertions.
        service = host.bindScreenServices();
        // `setup()` carries the activity through create, start and resume, so its views and
        // bindings exist on return.
        ActivityController<Audio504416> screen = Robolectric.buildActivity(Audio504416.class, intent).setup();
        screens.add(screen);
        // Runs whatever the screen started while setting up, such as an auto-play request, before
        // the test continues.
        host.runStartedServices();
        return activity = screen.get();
    }

    private Playlist screenPlaylist() {
        // Reads the playlist straight from the adapter's field, i.e. the object the list is
        // drawing.
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the layout manager has created no rows, and
        // `findViewByPosition` returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void tap(View view) {
        view.performClick();
        host.runStartedServices();
    }

    private void click(int id) {
        tap(activity.findViewById(id));
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.runStartedServices();
    }

    /** Opens the row's context menu and chooses its item of the group. */
    private void contextMenu(int position, int group) {
        row(position).showContextMenu();
        // Robolectric shows the context menu as an `AlertDialog` whose list holds the `MenuItem`s,
        // so the latest dialog is searched.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                // Passes `i` as both position and id; the row view is not needed to pick the item.
                items.performItemClick(null, i, i);
                host.runStartedServices();
                return;
            }
        }
        // Reached only when no item of the group is offered, which makes a missing menu entry fail
        // loudly instead of silently doing nothing.
        fail("group " + group + " is not offered");
    }

    private static void idle(long millis) {
        // Advancing the paused main looper by `millis` runs every task that falls due within that
        // span, in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertState(AudioService.PlayerState state, int track) {
        assertEquals(state, service.getState());
        // The playlist carries its own copy of the state, so both copies are checked.
        assertEquals(state, service.getPlaylist().playerState);
        assertEquals(track, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowThePlayer() {
        launch(null);
        tap(row(1));
        assertState(AudioService.PlayerState.Playing, 1);
        assertEquals("Evening Tune", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        idle(2500);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // The bound allows for the progress updater's interval; at 2500 ms the shown time
        // truncates to "0:02".
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void playPauseStopPreviousNextAndSeekingDriveThePlayer() {
        launch(null);
        click(R.id.play);
        assertState(AudioService.PlayerState.Playing, 0);
        idle(1000);
        click(R.id.pause);
        assertState(AudioService.PlayerState.Paused, 0);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Pause and resume must keep the position within 100 ms, even though the paused player
        // idles for 1000 ms in between.
        int position = service.getCurrentPosition();
        idle(1000);
        click(R.id.play);
        assertState(AudioService.PlayerState.Playing, 0);
        assertEquals(position, service.getCurrentPosition(), 100);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // `fromUser` true makes the change count as a user seek; the target is 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        AppHost.idle();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.next);
        assertState(AudioService.PlayerState.Playing, 1);
        assertEquals("Evening Tune", text(R.id.track_title));
        click(R.id.prev);
        // From track 1, two steps back go to 0 and then wrap to 2, the last of the three tracks.
        click(R.id.prev);
        assertState(AudioService.PlayerState.Playing, 2);
        menu(R.id.stop);
        assertState(AudioService.PlayerState.Stopped, 2);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // A stop keeps the current index (2) but resets the shown time.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void whileThePlayerHoldsAnotherPlaylistPreviousAndNextOnlyMoveTheListsCurrentTrack() {
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").setTracks(new String[]{"a.wav"}, new String[0], new String[0], new String[0]).build();
        // The service holds a one-track playlist that is not the one on screen.
        host.bindAudioService().setPlaylist(other);
        launch(null);
        Playlist playlist = screenPlaylist();
        click(R.id.prev);
        // Previous from index 0 wraps to 2; the two nexts then go 2, 0, 1.
        assertEquals(2, playlist.getCurrentIndex());
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(0, other.getCurrentIndex());
        // The held playlist's index stays 0 and nothing plays, so the buttons only moved the
        // screen's list.
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatControlsSetShowAndStoreTheModes() {
        launch(null);
        // Each tap moves the repeat mode one step, here OFF to ONE_TRACK and then to ALL_TRACKS;
        // the menu items set a mode directly.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());

        // A second screen must read back the last modes chosen, repeat one and shuffle, and show
        // the repeat-one icon.
        launch(null);
        Playlist playlist = screenPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void atATracksEndThePlayerMovesOnAsTheModesSay() {
        launch(null);
        tap(row(1));
        // After 5000 ms track 1 ends and track 2 starts; the next 5000 ms end the last track and,
        // with repeat off, the player stops at index 2.
        idle(5000);
        assertState(AudioService.PlayerState.Playing, 2);
        idle(5000);
        assertState(AudioService.PlayerState.Stopped, 2);

        menu(R.id.repeat_mode_single);
        tap(row(0));
        idle(5000);
        assertState(AudioService.PlayerState.Playing, 0);
        // With repeat one, track 0 starts over, so its position is back under a second.
        assertTrue(service.getCurrentPosition() < 1000);

        menu(R.id.repeat_mode_all);
        tap(row(2));
        idle(5000);
        // With repeat all, the end of track 2 wraps to track 0.
        assertState(AudioService.PlayerState.Playing, 0);

        menu(R.id.shuffle_mode_on);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        // `order.get(2)` is the last of the shuffle order; with repeat all still on, playback
        // wraps to `order.get(0)` and then moves to `order.get(1)`.
        tap(row(order.get(2)));
        idle(5000);
        assertState(AudioService.PlayerState.Playing, order.get(0));
        idle(5000);
        assertState(AudioService.PlayerState.Playing, order.get(1));
    }

    @Test
    public void theContextMenuPlaysPausesResumesRewindsAndStopsATrack() {
        launch(null);
        // The group ids are checked by the asserts that follow: 14 plays, 16 pauses, 15 resumes,
        // 18 rewinds and 17 stops.
        contextMenu(2, 14);
        assertState(AudioService.PlayerState.Playing, 2);
        idle(2000);
        contextMenu(2, 16);
        assertState(AudioService.PlayerState.Paused, 2);
        int position = service.getCurrentPosition();
        contextMenu(2, 15);
        assertState(AudioService.PlayerState.Playing, 2);
        assertEquals(position, service.getCurrentPosition(), 100);
        contextMenu(2, 18);
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals("0:00", text(R.id.time_current));
        contextMenu(2, 17);
        assertState(AudioService.PlayerState.Stopped, 2);
    }

    @Test
    public void theAutoPlayTrackExtraStartsItsTrackAndThePausedTimeBlinks() {
        // The extra names track 2, which must already be playing once `launch` returns.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertState(AudioService.PlayerState.Playing, 2);
        click(R.id.pause);
        // While paused, the current time toggles every 500 ms: invisible, visible, invisible.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        idle(1000);
        // Resuming leaves the time visible again after a further second.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotBeOpenedOrPlayedReportsAnErrorAndStops() {
        launch(null);
        // With no media info for the source, the track cannot be opened; the service must stop and
        // show the error title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(row(0));
        assertState(AudioService.PlayerState.Stopped, 0);
        assertEquals("Unable to play Morning Tune", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(5000, 0);
            // Schedules an error with what 1 and extra 0 at 1000 ms, so the track first plays and
            // then fails.
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        tap(row(1));
        assertState(AudioService.PlayerState.Playing, 1);
        idle(1000);
        assertState(AudioService.PlayerState.Stopped, 1);
        assertEquals("Unable to play Evening Tune", text(R.id.track_title));
    }

    @Test
    public void aRemoteTrackPlaysFromTheCachesFileWhenStoredElseItStreams() {
        final List<DataSource> sources = new ArrayList<>();
        // Records every data source the player is given, in order, for the final comparison.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new MediaInfo(5000, 0);
        });
        String stored = "http://tracks.invalid/stored.mp3";
        String other = "http://tracks.invalid/other.mp3";
        service = host.service(AudioService.class);
        service.setPlaylist(new Playlist.PlaylistBuilder("remote", "Remote").setTracks(new String[]{stored, other},
                new String[]{"Stored", "Other"}, new String[0], new String[0]).build());
        service.playbackController = new PlaybackController() {
            // Only the first URI counts as stored; the cache path is returned for it.
            public boolean isStored(String uri) { return uri.equals(stored); }
            public String getItemPath(String uri) { return "/cache/stored.mp3"; }
            public void setItemStatus(String uri, CacheItem.CacheStatus status) { }
            public void setPlaybackPosition(String uri, int position) { }
        };
        // Delivers the play action straight to the service; no screen is launched here.
        host.deliver(new Intent(service.getPlayAction(), null, service, AudioService.class));
        AppHost.idle();
        assertTrue(service.isPlaying() && !service.isStreaming());
        host.deliver(new Intent(service.getNextAction(), null, service, AudioService.class));
        AppHost.idle();
        assertTrue(service.isPlaying() && service.isStreaming());
        // The first track played from the cache file and the second streamed from its URL.
        assertEquals(Arrays.asList(DataSource.toDataSource("/cache/stored.mp3"), DataSource.toDataSource(other)), sources);
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItFirstUnlessTheWaitIsCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        launch(null);
        String id = screenPlaylist().id;
        // Removing the screen also keeps `tearDown` from ending it a second time.
        screens.remove(0).pause().stop().destroy();
        host.runStartedServices();
        // A player started afresh, with no screen, holding no playlist.
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.TRACK_INDEX", 1)
                .putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYLIST_ID", id)
                .putExtra("com.evbetra.qorimerduinternasionalmp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio504416_PlaylistManager.buildLoadIntent(app, "Audio504416_playlist.json"), 0));
        // The playlist id is not held, so this start uses the load intent and waits for the
        // playlist.
        service.onStartCommand(play, 0, 1);
        // Ends the wait, so the loaded playlist is not taken and nothing plays.
        service.setPendingStart(false);
        host.runStartedServices();
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());

        // The same request with a new start id waits again; this time the playlist loads and track
        // 1 plays.
        service.onStartCommand(play, 0, 2);
        host.runStartedServices();
        assertEquals(id, service.getPlaylist().id);
        assertState(AudioService.PlayerState.Playing, 1);
    }
}
