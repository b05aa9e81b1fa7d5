/*
 * Builds the launcher-started screen under Robolectric, with AppHost binding the player and cache
 * services beforehand and delivering the intents the screen starts afterwards. It then lays the
 * track list out and prints the title, the player controls, one line per visible track with a
 * marker on the current one, and the playlist manager's status.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the screen as the launcher does, with Robolectric as
 * the host and AppHost doing the host's part, and prints what the screen shows. Its name keeps it
 * out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // Resets the process-wide statics first, so nothing from an earlier run hears this screen.
        AppHost host = new AppHost();
        // Bound before the activity starts, so its bindService calls connect during setup.
        host.bindScreenServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Audio504416 activity = Robolectric.buildActivity(Audio504416.class, launcher).setup().get();
        host.runStartedServices();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // An exact 1080 by 1920 measure and layout make the list create its row views; a list that
        // is never laid out has no children to print.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder screen = new StringBuilder();
        screen.append("== ").append(activity.getSupportActionBar().getTitle()).append(" ==\n");
        screen.append("Controls: ").append(text(activity, R.id.track_title))
                .append(" | ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
                .append(" | ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause").append(" button")
                .append(" | seek bar ").append(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled").append('\n');
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A visible state icon marks the current track, which is printed with a leading arrow.
            boolean current = row.findViewById(R.id.track_state).getVisibility() == View.VISIBLE;
            screen.append(current ? " > " : "   ").append(((TextView) row.findViewById(R.id.track_row_title)).getText()).append('\n');
        }
        screen.append("Playlist manager: ").append(Audio504416_PlaylistManager.getStatus(activity)).append('\n');
        System.out.print(screen);
    }

    private static CharSequence text(Audio504416 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
