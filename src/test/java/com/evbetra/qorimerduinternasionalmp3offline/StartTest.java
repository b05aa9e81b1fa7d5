/*
 * Robolectric tests for the first launch of Audio504416 from the launcher and for
 * AspectRatioImageView sizing. The first test launches twice with one host: the first start
 * expands the bundled playlist and writes Audio504416_playlist.json in the files dir, the second
 * loads it, and both leave the manager's status SAVED. The icon test measures views added to a
 * launched screen against the width of its content view.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds with a launcher intent, runs setup, then runs the started services so the playlist
     * manager's work is done before the test reads the screen.
     */
    private static ActivityController<Audio504416> launch(AppHost host) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Audio504416> controller = Robolectric.buildActivity(Audio504416.class, launcher).setup();
        host.runStartedServices();
        return controller;
    }

    private static String rowTitle(RecyclerView list, int position) {
        // Measure and layout create the row views; without them findViewByPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.track_row_title)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndALaterStartLoadsIt() {
        AppHost host = new AppHost();
        host.bindScreenServices();
        Audio504416 activity = launch(host).get();

        assertEquals(PlaylistStatus.SAVED, Audio504416_PlaylistManager.getStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio504416_playlist.json").exists());
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio504416_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(list, 0));
        // With nothing played yet the time reads 0:00 and the title shows the no-track text.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // A second screen with the same host finds the saved file and shows the same number of
        // rows.
        Audio504416 again = launch(host).get();
        assertEquals(PlaylistStatus.SAVED, Audio504416_PlaylistManager.getStatus(again));
        assertEquals(titles.length, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** A track state icon, half as wide as the ancestor that parentId names, on the screen. */
    private static AspectRatioImageView icon(Audio504416 activity, String parentId) {
        // widthRatio 0.5 gives the half of the doc comment, and parentId names the ancestor whose
        // width is used.
        AspectRatioImageView icon = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "1").addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, "0.5").build());
        // A 200 by 100 bitmap fixes the 2:1 ratio from which the height is derived.
        icon.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        activity.addContentView(icon, new ViewGroup.LayoutParams(-2, -2));
        // Exact 600 by 600 specs: with no limiting ancestor the view takes the full 600 as width
        // and half of it, 300, as height.
        icon.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        return icon;
    }

    @Test
    public void anIconKeepsItsRatioWithinTheAncestorItNamesAndIsUnlimitedWhenNoAncestorHasThatId() {
        AppHost host = new AppHost();
        host.bindScreenServices();
        Audio504416 activity = launch(host).get();
        // Expected width of the limited icon: for a 1080-wide content view that is 540, with
        // height 270 from the 2:1 bitmap.
        int half = activity.findViewById(android.R.id.content).getMeasuredWidth() / 2;

        AspectRatioImageView limited = icon(activity, "@android:id/content");
        assertEquals(half, limited.getMeasuredWidth());
        assertEquals(half / 2, limited.getMeasuredHeight());
        // No ancestor has android:id/icon, so the width stays at the 600 spec and the height is
        // 300.
        AspectRatioImageView unlimited = icon(activity, "@android:id/icon");
        assertEquals(600, unlimited.getMeasuredWidth());
        assertEquals(300, unlimited.getMeasuredHeight());
    }
}
