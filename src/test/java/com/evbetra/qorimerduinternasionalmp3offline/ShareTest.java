/*
 * Robolectric tests for the text the screen shares through ACTION_SEND, from the options menu and
 * from a row's context menu, and for the go-to-current-track toast. Screens come from
 * SetSoundTest.launch, except in the first test, which needs a screen that has not yet received
 * its playlist.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Audio504416 activity;

    /**
     * Takes the next started activity's intent, checks that it is a plain-text send and returns
     * its text.
     */
    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheOptionsMenuNamesTheCurrentTrackElseTheScreen() {
        AppHost host = new AppHost();
        host.bindScreenServices();
        activity = Robolectric.buildActivity(Audio504416.class).setup().get();
        // Until the playlist manager hands over the playlist, the screen's title is shared.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", sharedText());

        // Once services run the playlist arrives; current index 2 makes the options share name
        // that track.
        host.runStartedServices();
        SetSoundTest.playlist(activity).setCurrentIndex(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Night Tune", sharedText());
    }

    @Test
    public void shareFromTheContextMenuNamesTheTrackWithItsTags() {
        activity = SetSoundTest.launch(new AppHost());
        AudioItem item = SetSoundTest.playlist(activity).getItem(1);
        item.artist = "Qari";
        // Artist and year set on the item appear in parentheses after the title, separated by a
        // comma.
        item.year = "1999";
        activity.onContextItemSelected(SetSoundTest.contextItem(activity, 1, R.string.audio_context_menu_share));
        assertEquals("Listening to Evening Tune (Qari, 1999)", sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        activity = SetSoundTest.launch(new AppHost());
        // Right after launch no track is current, so the menu shows the no-current-track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
