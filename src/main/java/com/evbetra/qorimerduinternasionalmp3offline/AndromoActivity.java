package com.evbetra.qorimerduinternasionalmp3offline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's layout, makes the layout's toolbar the action
 * bar, hands the subclass the toolbar theme's colours and asks for the ad once start-up is done.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent screen can be reached from it. */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String theme) {
            return activity.getParentActivityIntent() != null;
        }
    }

    private boolean adLoadRequested;

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called by onCreate before anything looks up a view. */
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        if (!adLoadRequested) {
            adLoadRequested = true;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /** The toolbar's colours are handed on once the subclass has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarThemeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int backgroundColor = ThemeUtils.getPrimaryColor(this, toolbarThemeResId);
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getContrastColor(backgroundColor));
        }
    }

    /** Called once, after the screen has started. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }
}
