/*
 * Robolectric tests for setting a track as ringtone, notification sound or alarm sound from a
 * row's long-press context menu on Audio504416. Each test launches the screen through launch, with
 * storage mounted and the write-external-storage permission granted, and records the local
 * broadcasts the set-ringtone service sends. A choice passes through the chosen menu item, a
 * confirmation dialog when one is due, the write-settings screen and the storage permission
 * request, and only then a started service, which the host runs when asked. The helpers launch,
 * playlist and contextItem are also used by ShareTest.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    /**
     * Prefix of the service's local broadcast actions; the tests append RINGTONE_SET or ERROR, the
     * two outcomes the receiver in setUp listens for.
     */
    private static final String SERVICE = "com.evbetra.qorimerduinternasionalmp3offline.SetRingtoneService.";
    /**
     * The one runtime permission the copy needs; launch grants it, and the permission tests deny
     * it again before choosing.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * JUnit makes a new test instance per test, so services bound and started in one test do not
     * carry into the next.
     */
    private final AppHost host = new AppHost();
    /**
     * Actions in the order received, so a test can check there was exactly one outcome and which
     * one.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio504416 activity;
    private Playlist playlist;

    /** The screen as launched with its services, write-settings allowed and storage granted. */
    static Audio504416 launch(AppHost host) {
        // Mounted storage is the starting point; refusalsShowTheirToasts switches to read-only to
        // get the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Services are bound before the activity is built, so they are in place while setup runs
        // its lifecycle.
        host.bindScreenServices();
        Audio504416 activity = Robolectric.buildActivity(Audio504416.class).setup().get();
        // Granted after setup; tests that need a refusal deny it again before choosing.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Running the started services hands the screen its playlist; before this, as ShareTest
        // shows, the screen has none and shares its own title.
        host.runStartedServices();
        return activity;
    }

    /** Whether the user let the app modify system settings (Settings.System.canWrite). */
    private static void setCanWrite(Context context, boolean allowed) {
        // Settings.System.canWrite follows the WRITE_SETTINGS app op for this uid and package:
        // MODE_ALLOWED lets it pass, MODE_ERRORED makes it false and sends the screen to the
        // write-settings screen first.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static Playlist playlist(Audio504416 activity) {
        // Reads the adapter's own playlist field, so a test edits the items of the playlist the
        // list shows.
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** The context menu a long press on the row opens; the item titled titleRes, or null. */
    static MenuItem contextItem(Audio504416 activity, int position, int titleRes) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without a measure and a layout the RecyclerView has no row views and findViewByPosition
        // returns null; 1080 by 1920 leaves room for the first rows the tests use.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        // Items are matched by their displayed title, so a menu that leaves an item out, such as
        // the ringtone without a phone radio, yields null rather than some other item.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        // A target-28 app keeps legacy storage, where the media store takes the copy's path.
        // Robolectric's fake media provider knows scoped storage only, so the host records inserts.
        ShadowContentResolver.registerProviderInternal("media", null);
        activity = launch(host);
        playlist = playlist(activity);
        // Both outcome actions go to one receiver, registered after launch so nothing sent during
        // startup is counted.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void choose(int position, int titleRes) {
        activity.onContextItemSelected(contextItem(activity, position, titleRes));
    }

    /**
     * Presses the positive button of the latest dialog, the explanation shown before write
     * settings or the permission request, then idles so whatever the click posts has run before
     * the test checks.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    @Test
    public void ringtoneCopiesTheTrackRegistersItAndMakesItTheDefault() throws Exception {
        // Row 0 holds track_01.wav; choosing the ringtone only starts the service, which runs on
        // the next line.
        choose(0, R.string.audio_context_menu_ringtone);
        host.runStartedServices();

        assertEquals(1, broadcasts.size());
        assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track_01.wav");
        InputStream asset = activity.getAssets().open(playlist.folder + "/track_01.wav");
        // The buffer is sized from the copy; filling it from the asset and then reaching end of
        // stream shows both have the same length, and the array compare shows the same bytes.
        byte[] bytes = new byte[(int) copy.length()];
        assertEquals(bytes.length, asset.read(bytes));
        assertEquals(-1, asset.read());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The service's row is the last insert; its values must carry the copy's absolute path in
        // DATA, the legacy-storage column setUp relies on.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The new default is an item of the inserted collection, its uri plus a slash and an id,
        // while the notification default stays unset.
        assertTrue(defaultSound(RingtoneManager.TYPE_RINGTONE).toString().startsWith(insert.getUri() + "/"));
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void notificationSoundGoesThroughWriteSettingsAndTheStoragePermission() {
        // Both gates closed: write settings is asked first, storage after it.
        setCanWrite(activity, false);
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        choose(1, R.string.audio_context_menu_notification_sound);
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Settings returning RESULT_OK with canWrite now true moves on to the storage request, and
        // nothing is started until that is answered.
        setCanWrite(activity, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // Granting resumes the pending notification choice; row 1 is track_02.wav, copied into the
        // Notifications folder.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();

        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track_02.wav").exists());
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedWriteSettingsOrStoragePermissionSetsNothing() {
        setCanWrite(activity, false);
        choose(2, R.string.audio_context_menu_alarm_sound);
        confirm();
        // A cancelled write-settings screen ends the choice before any permission is requested.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Asked before and refused: the reason is explained first, then asked again.
        setCanWrite(activity, true);
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        choose(2, R.string.audio_context_menu_alarm_sound);
        // With a rationale due, choosing shows the explanation instead of requesting; the request
        // follows only after confirm.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denial leaves no service started.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});

        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void refusalsShowTheirToasts() {
        // Read-only storage is refused when the item is chosen, with a toast naming the sound
        // type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Changing the item in the adapter's playlist makes row 2 a live stream, which is refused
        // before any dialog.
        playlist.getItem(2).type = AudioItem.Type.LIVE_STREAM;
        choose(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Without a phone radio the menu offers no ringtone, and a ringtone chosen before is refused.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(activity, 0, R.string.audio_context_menu_ringtone));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // A hand-built item with group 1 and id 0 is handled as a ringtone choice, as the toast
        // shows, and is refused because of the phone type.
        activity.onContextItemSelected(menu.add(1, 0, 0, ""));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // An item with group 3 and id 99 gets the generic could-not-get-item toast; after all
        // these refusals no service has been started.
        activity.onContextItemSelected(menu.add(3, 99, 0, ""));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void aRemoteTrackTheCacheDoesNotHoldIsAnError() {
        // No server is started in this test and nothing is cached for this url, so the service
        // reports ERROR and leaves the alarm default unset.
        playlist.getItem(0).url = "http://localhost/track_01.mp3";
        choose(0, R.string.audio_context_menu_alarm_sound);
        host.runStartedServices();

        assertEquals(1, broadcasts.size());
        assertEquals(SERVICE + "ERROR", broadcasts.get(0));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}
