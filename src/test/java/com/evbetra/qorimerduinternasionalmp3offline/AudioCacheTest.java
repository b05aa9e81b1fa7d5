/*
 * Drives the screen and the audio cache service end to end under Robolectric: a local HTTP server
 * serves a fixed 20000-byte song, AppHost stands in for Android in binding services and delivering
 * started intents, and a local receiver records the cache's broadcasts. Tests launch the screen,
 * hand it a remote playlist, pick context menu entries on its rows, then run the started intents
 * and check cache records, stored files, broadcasts, player intents and the foreground
 * notification. Some tests take intents off the started queue themselves to control when a
 * downloader runs, or to send a cancel while a download is halfway done.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import static com.evbetra.qorimerduinternasionalmp3offline.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes actions and X prefixes extra keys; both must match the app's own strings.
     */
    private static final String P = "com.evbetra.qorimerduinternasionalmp3offline.", X = P + "extra.";
    /**
     * Byte i holds i mod 256 (filled below), so a reordered or truncated copy fails the byte
     * comparison.
     */
    private static final byte[] SONG = new byte[20000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final, because a test replaces it to simulate a new process.
     */
    private AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the server's thread and read on the test's thread, hence volatile; it keeps the
     * Accept header of the last request.
     */
    private volatile String accept;
    /**
     * When set, runs between the two halves of each audio response.
     */
    private volatile Runnable midway;

    static {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
    }

    @Before
    public void setUp() throws Exception {
        // The host's part: AsyncTasks run at once, any file plays.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port, and url reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.startsWith("/missing")) {
                // A 404 with length -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Paths starting with /page claim an HTML type with a 200 status, and everything
                // else claims audio/mpeg.
                exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is announced, but the body goes out in two flushed halves, so
                // midway can act while the client has read only part of it.
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream out = exchange.getResponseBody();
                out.write(SONG, 0, SONG.length / 2);
                out.flush();
                if (midway != null) midway.run();
                out.write(SONG, SONG.length / 2, SONG.length / 2);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records DOWNLOADED, DELETED and ERROR broadcasts in arrival order; tests check them by
        // index after launch has cleared the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Services are bound before setup so the screen connects; the intents that setup starts are
     * delivered and its broadcasts dropped, so a test sees only what it causes.
     */
    private ActivityController<Audio504416> launch() {
        host.bindScreenServices();
        ActivityController<Audio504416> controller = Robolectric.buildActivity(Audio504416.class).setup();
        run();
        broadcasts.clear();
        return controller;
    }

    /** Hands the screen a playlist of remote tracks, as the playlist manager does. */
    private Audio504416 showRemote(ActivityController<Audio504416> controller, String... names) {
        String[] files = new String[names.length];
        for (int i = 0; i < names.length; i++) files[i] = url(names[i]);
        // Each name becomes a url on the local server, and the playlist is set as current before
        // the load broadcast tells the screen to show it.
        Audio504416_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("remote", "Remote").addTracks(files, names, names, new String[0]).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio504416.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        run();
        return controller.get();
    }

    /**
     * Lays the list out so row views exist, has the row build its context menu, and returns the
     * first entry in the group, or null when none is offered.
     */
    private static MenuItem offered(Audio504416 activity, int row, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        return null;
    }

    private static void choose(Audio504416 activity, int row, int group) {
        // Acts as a user's pick of that entry; the tests below show group 11 downloading and
        // playing, 12 downloading, 13 cancelling and 19 deleting from the cache.
        activity.onContextItemSelected(offered(activity, row, group));
    }

    /** Delivers what the app started, as AppHost does, and returns those intents. */
    private List<Intent> run() {
        List<Intent> started = new ArrayList<>();
        AppHost.idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; AppHost.idle()) {
            started.add(intent);
            host.deliver(intent);
        }
        return started;
    }

    private static boolean is(Intent intent, Class<?> service) {
        return intent.getComponent().getClassName().equals(service.getName());
    }

    private static Intent find(List<Intent> intents, Class<?> service) {
        for (Intent intent : intents) if (is(intent, service)) return intent;
        return null;
    }

    /**
     * Takes intents off the started queue until one for the service; every intent skipped on the
     * way is dropped undelivered.
     */
    private Intent nextStarted(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) if (is(intent, service)) return intent;
        return null;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadAndPlayStoresTheTrackAndStartsThePlayerOnIt() throws IOException {
        Audio504416 activity = showRemote(launch(), "a.mp3", "song.mp3");
        choose(activity, 1, 11);
        List<Intent> started = run();

        String url = url("song.mp3");
        // The downloader's request asked for audio.
        assertEquals("audio/*", accept);
        assertEquals(DOWNLOADED, cache().getItem(url).status);
        assertTrue(cache().isStored(url));
        File file = new File(cache().getItemPath(url));
        assertEquals(AudioCacheMap.directory, file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // Index 0 is this download's broadcast, since launch cleared the earlier ones.
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", broadcasts.get(0).getAction());
        assertEquals(url, broadcasts.get(0).getStringExtra(X + "FROM_URI"));
        Intent play = find(started, AudioService.class);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        // The player is started on the chosen row, index 1.
        assertEquals(1, play.getIntExtra(X + "TRACK_INDEX", -1));
        // With no download left, the cache leaves the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadStoresWithoutPlayingAndDeleteFromCacheRemovesTheFile() {
        Audio504416 activity = showRemote(launch(), "song.mp3");
        choose(activity, 0, 12);
        assertNull(find(run(), AudioService.class));
        String url = url("song.mp3");
        File file = new File(cache().getItemPath(url));
        assertTrue(file.exists());
        // A stored track no longer offers download and play.
        assertNull(offered(activity, 0, 11));
        // A download of a stored track, or of no track, ends at once and takes the notification down.
        assertTrue(cache().enqueueDownload(url));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertFalse(cache().enqueueDownload(""));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // Group 19 deletes the stored copy, and its record goes back to READY.
        choose(activity, 0, 19);
        run();
        assertFalse(file.exists());
        assertFalse(cache().isStored(url));
        assertEquals(READY, cache().getItem(url).status);
        // Index 1, because index 0 is the earlier DOWNLOADED broadcast.
        assertEquals(P + "AudioCache.broadcast.DELETED", broadcasts.get(1).getAction());
        assertEquals(url, broadcasts.get(1).getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownloadButNotOneAskedForLater() throws InterruptedException {
        Audio504416 activity = showRemote(launch(), "song.mp3");
        choose(activity, 0, 12);
        choose(activity, 0, 13);
        // The host's part: one downloader runs the download and takes the cancel as it arrives.
        Intent download = nextStarted(FileDownloader.class);
        Intent cancel = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Halfway through the body the cancel arrives through onStartCommand, as it would on the
        // main thread while the worker is busy.
        midway = () -> downloader.onStartCommand(cancel, 0, 2);
        // Runs the download on this thread, and it returns after the cancel has been taken.
        downloader.onHandleIntent(download);
        run();
        String url = url("song.mp3");
        assertEquals(CANCELLED, cache().getItem(url).status);
        assertFalse(new File(cache().getItemPath(url)).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());

        midway = null;
        // Lets the clock move on, so the new request is later than the cancel.
        Thread.sleep(2);
        choose(activity, 0, 12);
        // The same downloader takes the new request, and this time nothing interrupts it.
        downloader.onHandleIntent(nextStarted(FileDownloader.class));
        run();
        assertEquals(DOWNLOADED, cache().getItem(url).status);
    }

    @Test
    public void bindingMergesTheOldCacheFileIntoTheCurrentOneAndThenForgetsIt() throws IOException {
        // The current file's records are the newer, unless only the old one has the file stored.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus("a", PLAYING);
        current.setStatus("b", PAUSED);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("a", DOWNLOADED);
        old.setStored("a", true);
        old.setStatus("b", STOPPED);
        old.setStatus("c", CANCELLED);
        // Both files are written before launch, so binding finds the current one and the old one.
        AudioCacheSaver.write(app, "audio_cache.dat", current);
        AudioCacheSaver.write(app, "Audio504416_cache.dat", old);
        launch();

        assertTrue(cache().isStored("a"));
        assertEquals(PAUSED, cache().getItem("b").status);
        assertEquals(CANCELLED, cache().getItem("c").status);
        // The old file is deleted and recorded as not found, so a later screen start launches no
        // loader for it.
        assertFalse(app.getFileStreamPath("Audio504416_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio504416_cache.dat"));
        Robolectric.buildActivity(Audio504416.class).setup();
        assertNull(find(run(), AudioCacheLoader.class));
    }

    @Test
    public void recordsSurviveTheServiceAndAnUnchangedCacheIsNotSavedAgain() throws InterruptedException {
        Audio504416 activity = showRemote(launch(), "song.mp3");
        String url = url("song.mp3");
        choose(activity, 0, 12);
        // A finished download starts a save.
        assertNotNull(find(run(), AudioCacheSaver.class));
        // ONLY_IF_CHANGED makes the save a no-op while nothing has changed since the last one.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true);
        app.startService(save);
        assertNull(find(run(), AudioCacheSaver.class));
        // Lets the clock move on, so the status change is later than the last save.
        Thread.sleep(2);
        cache().setItemStatus(url, PAUSED);
        app.startService(save);
        assertNotNull(find(run(), AudioCacheSaver.class));

        // A new process: the service and its registry are gone, and the file is read again.
        cache().onDestroy();
        // A fresh host resets the statics, so launch reads the cache file from disk.
        host = new AppHost();
        launch();
        assertTrue(cache().isStored(url));
        assertEquals(PAUSED, cache().getItem(url).status);
        assertTrue(new File(cache().getItemPath(url)).exists());
    }

    @Test
    public void aRefusedTypeOrAFailedStatusEndsInErrorWithNoFile() {
        launch();
        // One refused content type and one failed status; each must leave an ERROR record and no
        // file.
        for (String name : new String[]{"page.mp3", "missing.mp3"}) {
            cache().enqueueDownload(url(name));
            run();
            assertEquals(ERROR, cache().getItem(url(name)).status);
            assertFalse(new File(cache().getItemPath(url(name))).exists());
        }
        assertEquals("The server sent text/html; charset=utf-8, not audio", broadcasts.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals("The server answered 404 Not Found", broadcasts.get(1).getStringExtra(X + "ERROR_MESSAGE"));
        // The failed url is in the FILE extra.
        assertEquals(url("missing.mp3"), broadcasts.get(1).getStringExtra(X + "FILE"));
    }

    @Test
    public void theSyncPassReconcilesRecordsWithFilesAndThePlayer() throws IOException {
        ActivityController<Audio504416> controller = launch();
        showRemote(controller, "kept.mp3", "gone.mp3", "played.mp3", "queued.mp3");
        AudioCacheService cache = cache();
        String played = url("played.mp3");
        for (String name : new String[]{"kept.mp3", "gone.mp3"}) {
            cache.setItemStatus(url(name), DOWNLOADED);
            // Gives both records a known file name, so the file written below belongs only to the
            // first.
            cache.cacheMap.setFileName(url(name), name);
        }
        new File(AudioCacheMap.directory).mkdirs();
        Files.write(new File(AudioCacheMap.directory, "kept.mp3").toPath(), SONG);
        cache.setItemStatus(played, PLAYING);
        cache.setItemStatus(url("queued.mp3"), QUEUED);
        // Stopping and restarting the screen runs the sync pass.
        controller.stop().start();
        // Only idles, so the downloader intent stays queued for nextStarted to pick up.
        AppHost.idle();
        Intent download = nextStarted(FileDownloader.class);

        assertTrue(cache.isStored(url("kept.mp3")));
        // Its file is missing, so the record is reset.
        assertEquals(NONE, cache.getItem(url("gone.mp3")).status);
        // Nothing plays, so a PLAYING record becomes STOPPED.
        assertEquals(STOPPED, cache.getItem(played).status);
        // A QUEUED record is downloaded again.
        assertEquals(url("queued.mp3"), download.getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void theNotificationLastsUntilTheLastDownloadAndAnotherCacheFileRecordsItsDownload() throws IOException {
        launch();
        AudioCacheService cache = cache();
        cache.enqueueDownload(url("one.mp3"));
        cache.enqueueDownload(url("two.mp3"));
        Intent first = nextStarted(FileDownloader.class);
        Intent second = nextStarted(FileDownloader.class);
        // Only the first download runs; the second stays pending, which keeps the notification up.
        host.deliver(first);
        run();
        Notification notification = shadowOf((NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        // The notification's progress reached the full song length.
        assertEquals(SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(shadowOf(cache).isForegroundStopped());

        // Another screen's cache file becomes the current one before the second download ends.
        cache.setCurrentFile("other.dat", false);
        host.deliver(second);
        run();
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The current map, now for other.dat, has no record of the second track.
        assertFalse(cache.hasItem(url("two.mp3")));
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        // The finished download was recorded in the file it was asked for under.
        assertTrue(saved.isStored(url("two.mp3")));
        assertTrue(new File(saved.getPath(url("two.mp3"))).exists());
    }
}
