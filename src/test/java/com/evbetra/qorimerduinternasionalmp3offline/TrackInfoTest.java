/*
 * Robolectric tests for the Track info dialog of Audio504416, reached by long-pressing a row and
 * choosing the first context menu entry. A progress dialog shows while a background task either
 * reads a file's tags with MediaMetadataRetriever, whose shadow returns results by source, or
 * fetches a live stream's status page from a local HttpServer; the info dialog replaces it when
 * done. The tests cover hidden empty sections, failed streams that are remembered as bad,
 * cancelling, and the dialog and a fetch surviving recreation, which is why Android's own
 * managed-dialog code runs through ManagedDialogs. Each test gets its own server, started before
 * it and stopped after it.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/*
 * The package named (none) only gives the class a sandbox of its own: one shared with other test
 * classes keeps the activity's first shadow class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.evbetra.qorimerduinternasionalmp3offline.none")
public class TrackInfoTest {
    /**
     * Host part: Robolectric's activity keeps its own dialogs by id, preparing one only once,
     * never dismissing one on removeDialog and keeping none across recreation. Android's own
     * managed dialogs are run instead.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Calls marked Direct reach Activity's real methods rather than this shadow, so the
         * framework's managed-dialog bookkeeping runs.
         */
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            // The one-argument form passes null args, as the framework's own showDialog(int) does.
            reflector(Real.class, realActivity).showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * The title and status sections join their lines with the platform line separator.
     */
    private static final String SEP = System.getProperty("line.separator");
    private final AppHost host = new AppHost();
    /** The pages the server has, by path, and the paths asked for. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Concurrent collections, because the server's handler threads write them while the test
     * thread reads.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Holds any /slow/ request until released; stopServer releases it so a blocked handler can
     * finish before the server stops.
     */
    private final CountDownLatch slowPage = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            // Each path is recorded before any wait, so a test can count fetches even for pages
            // that do not exist.
            asked.add(path);
            try {
                if (path.startsWith("/slow/")) slowPage.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String page = pages.get(path);
            byte[] body = (page != null) ? page.getBytes("UTF-8") : new byte[0];
            // An unknown path gets 404; a length of -1 sends no body, which covers both a 404 and
            // an empty page.
            exchange.sendResponseHeaders((page != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Services are bound here, before each test's launch.
        host.bindScreenServices();
    }

    @After
    public void stopServer() {
        slowPage.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ActivityController<Audio504416> launch() {
        ActivityController<Audio504416> controller = Robolectric.buildActivity(Audio504416.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        host.runStartedServices();
        return controller;
    }

    /** Hands the screen a playlist of tracks T0, T1.. (descriptions D0, D1..), as the manager does. */
    private void load(String type, String... urls) {
        String[] titles = new String[urls.length], descriptions = new String[urls.length], types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
            types[i] = type;
        }
        // All tracks share one type; for example, two LIVE_STREAM urls become T0/D0 and T1/D1.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test").addTracks(urls, titles, descriptions, types);
        // The path is the bundled playlist's asset folder, the same one asset() opens.
        builder.path = "Audio504416/playlist_944802_782713_504416";
        // The manager is given the playlist, the loaded broadcast is sent from the service's
        // context, and running the services then lets pending work reach the screen.
        Audio504416_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(host.service(AudioService.class)).sendBroadcast(
                new Intent("com.evbetra.qorimerduinternasionalmp3offline.Audio504416.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.runStartedServices();
    }

    /** Long-presses the row and chooses "Track info" from its context menu: the dialog it shows. */
    private static Dialog openTrackInfo(Audio504416 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View row = list.getLayoutManager().findViewByPosition(position);
        // The context menu comes up as an AlertDialog list, and its first entry must be Track
        // info.
        assertTrue(row.showContextMenu());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The latest dialog after the click: the progress dialog while a fetch runs, or the info
        // dialog when it opens at once.
        return ShadowDialog.getLatestDialog();
    }

    private static void clickOk(Dialog dialog) {
        // button1 is the dialog's positive button; idling lets the dismissal finish before the
        // next opening.
        dialog.findViewById(android.R.id.button1).performClick();
        AppHost.idle();
    }

    private static boolean isInfoDialog(Dialog dialog) {
        // The info dialog is told apart from the progress and menu dialogs by its title_text view.
        return (dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null);
    }

    /** Waits for the fetch, then returns the track info dialog. */
    private static Dialog awaitInfo() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, idling each time so results
        // posted back from the background task reach the screen.
        for (int i = 0; (i < 500) && !isInfoDialog(ShadowDialog.getLatestDialog()); i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        assertTrue(isInfoDialog(ShadowDialog.getLatestDialog()));
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text, or null when the dialog hides it. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Sections with nothing to show are hidden and read as null.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** The retriever's source for a bundled file, as the transform the tests set names it. */
    private static DataSource asset(Audio504416 activity, String file) throws Exception {
        // Only the start offset of the bundled file is used; with the transform the tests set, the
        // retriever sees the descriptor as asset@offset, so metadata added under this key is what
        // the app reads.
        try (AssetFileDescriptor fd = activity.getAssets().openFd("Audio504416/playlist_944802_782713_504416/" + file)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    @Test
    public void bundledTrackShowsItsTagsAndHidesSectionsWithoutText() throws Exception {
        // Set before asset() builds any key and before the screen reads, so both sides name the
        // descriptor the same way.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio504416 activity = launch().get();
        ShadowMediaMetadataRetriever.addMetadata(asset(activity, "track_01.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset(activity, "track_01.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        String[] titles = activity.getResources().getStringArray(R.array.Audio504416_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio504416_track_descriptions);

        Dialog progress = openTrackInfo(activity, 0);
        // Reading runs in a background task, so a progress dialog comes first; it is gone once the
        // info dialog opens.
        assertTrue(progress instanceof ProgressDialog);
        Dialog info = awaitInfo();
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("Some Artist", text(info, R.id.artist_text));
        assertEquals("Some Album", text(info, R.id.album_text));
        // This file has no year and no status figures, so those sections are hidden.
        assertNull(text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(descriptions[0], text(info, R.id.description_text));
        assertFalse(progress.isShowing());
        clickOk(info);

        // A track without tags, and one the retriever cannot read, show only the item's own text.
        ShadowMediaMetadataRetriever.addException(asset(activity, "track_03.wav"), new IllegalArgumentException());
        // Row 1 is track_02.wav, with no metadata added; row 2 is track_03.wav, whose read throws.
        for (int position : new int[]{1, 2}) {
            openTrackInfo(activity, position);
            info = awaitInfo();
            assertEquals(titles[position], text(info, R.id.title_text));
            assertNull(text(info, R.id.artist_text));
            assertNull(text(info, R.id.album_text));
            assertEquals(descriptions[position], text(info, R.id.description_text));
            clickOk(info);
        }
    }

    @Test
    public void remoteFileShowsTheTagsReadFromItsUrl() throws Exception {
        Audio504416 activity = launch().get();
        String song = url("/music/song.mp3");
        // Metadata is keyed by the url string itself, so the app must hand the retriever that same
        // url.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        load("FILE", song);

        openTrackInfo(activity, 0);
        Dialog info = awaitInfo();
        assertEquals("T0", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("D0", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheStatusPageFigures() throws Exception {
        // The status line is the comma list in the body; the asserts below read it as 3 listeners,
        // status 1 shown as online, peak 9, max 100, 5 unique, bitrate 128, then the song, whose
        // &amp; shows as &.
        pages.put("/radio/7.html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,9,100,5,128,Band - Song, Live &amp; Loud</body></html>");
        Audio504416 activity = launch().get();
        // The status page is looked up beside the stream: /radio/;stream.mp3 leads to
        // /radio/7.html, as asked shows.
        load("LIVE_STREAM", url("/radio/;stream.mp3?type=.mp3"));

        openTrackInfo(activity, 0);
        Dialog info = awaitInfo();
        assertEquals("/radio/7.html", asked.get(0));
        // The title section is the track title, a blank line, then the song from the page.
        assertEquals("T0" + SEP + SEP + "Band - Song, Live & Loud", text(info, R.id.title_text));
        assertEquals("Status: online" + SEP + "Listeners: 3 (5 unique)" + SEP + "Peak listeners: 9" + SEP
                + "Max listeners: 100" + SEP + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("D0", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWhosePageFailsOpensWithItsOwnTextAndIsRememberedAsBad() throws Exception {
        // Row 0's /a/ has no page, so its fetch gets a 404.
        pages.put("/b/7.html", "<html><body>not a status line</body></html>");
        ActivityController<Audio504416> controller = launch();
        load("LIVE_STREAM", url("/a/;live"), url("/b/;live"));

        // No page at all (the fetch fails), then a page that is not a status line.
        for (int position : new int[]{0, 0, 1}) {
            openTrackInfo(controller.get(), position);
            Dialog info = awaitInfo();
            assertEquals("T" + position, text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("D" + position, text(info, R.id.description_text));
            clickOk(info);
        }
        // Three openings but two requests: the second opening of row 0 was answered from the
        // remembered failure.
        assertEquals(2, asked.size());

        // Remembered across recreation: asking again opens the dialog at once, with no fetch.
        controller.recreate();
        host.runStartedServices();
        openTrackInfo(controller.get(), 1);
        // No progress dialog is needed, so a single idle is enough before checking.
        AppHost.idle();
        assertTrue(isInfoDialog(ShadowDialog.getLatestDialog()));
        assertEquals("T1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(2, asked.size());
    }

    @Test
    public void cancellingStopsTheFetchAndAnAssetThatCannotBeOpenedShowsAToast() throws Exception {
        // This page is held by the latch until the dialog has been cancelled.
        pages.put("/slow/7.html", "1,1,1,1,1,1,Late");
        Audio504416 activity = launch().get();
        load("LIVE_STREAM", url("/slow/;live"));

        Dialog progress = openTrackInfo(activity, 0);
        // The task is taken from the screen's field so the test can wait for it to finish after
        // the cancel.
        AsyncTask<?, ?, ?> fetch = activity.pendingLoadTrackTask;
        progress.cancel();
        // Released after the cancel, so the page arrives only once the fetch has been cancelled.
        slowPage.countDown();
        // Up to about 5 seconds for the task to finish; a cancelled fetch must not open the info
        // dialog.
        for (int i = 0; (i < 500) && (fetch.getStatus() != AsyncTask.Status.FINISHED); i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        AppHost.idle();
        assertFalse(isInfoDialog(ShadowDialog.getLatestDialog()));

        // missing.wav is a FILE that cannot be opened, so the progress dialog closes and a toast
        // shows instead.
        load("FILE", "missing.wav");
        progress = openTrackInfo(activity, 0);
        AppHost.idle();
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDialogAndAFetchUnderWaySurviveRecreation() throws Exception {
        // Status fields as in the live stream test, with News as the song.
        pages.put("/radio/7.html", "2,1,2,10,2,64,News");
        ActivityController<Audio504416> controller = launch();
        String title = controller.get().getResources().getStringArray(R.array.Audio504416_track_titles)[0];

        // A bundled track's read, then a stream's fetch, start again in the new screen.
        openTrackInfo(controller.get(), 0);
        // Recreating while the progress dialog shows: the new screen starts the read again and
        // still opens the info dialog.
        controller.recreate();
        host.runStartedServices();
        Dialog info = awaitInfo();
        assertEquals(title, text(info, R.id.title_text));
        clickOk(info);
        // The same holds for a stream's fetch, whose song must appear in the new screen's title.
        load("LIVE_STREAM", url("/radio/;live"));
        openTrackInfo(controller.get(), 0);
        controller.recreate();
        host.runStartedServices();
        info = awaitInfo();
        assertEquals("T0" + SEP + SEP + "News", text(info, R.id.title_text));

        // With the info dialog open, recreating restores it with the same texts and no new click.
        controller.recreate();
        host.runStartedServices();
        info = ShadowDialog.getLatestDialog();
        assertTrue(isInfoDialog(info));
        assertEquals("T0" + SEP + SEP + "News", text(info, R.id.title_text));
        assertEquals("D0", text(info, R.id.description_text));
    }
}
