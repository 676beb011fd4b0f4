package com.bridefen.mobilelegend;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base activity: sets the content, sets up the toolbar as the action bar and hands its colours on
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
                setupActionBar();
            }
        }
    }

    /**
     * The toolbar has its colours once the content is set up: they are handed on to the activity
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            // -1 stands for a colour the theme doesn't give.
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                    ThemeUtils.getThemeColor(this, R.attr.colorAccent));
        }
    }

    /**
     * Sets the layout of the activity
     */
    protected abstract void setContentView();

    /**
     * Sets the title shown in the toolbar
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Shows the title, and the Up button only when a parent activity can be reached
     */
    protected void setupActionBar() {
        final ActionBar ACTION_BAR = getSupportActionBar();

        if (ACTION_BAR != null) {
            ACTION_BAR.setDisplayShowTitleEnabled(true);
            ACTION_BAR.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Finishes creating the options menu; the flag asks for the base's own items, and this base
     * has none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the toolbar colour and its accent are known
     */
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
    }

    /**
     * Called when the advertisement is loaded after a delay
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether an activity has a parent activity to go up to
     */
    public static class ParentChecker {
        /**
         * A parent is reachable when the activity names a parent class other than its own; the
         * theme doesn't change the answer
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            final String OWN_CLASS = activity.getClass().getName();

            for (String name : activity.getParentClassNamesArray()) {
                if (!OWN_CLASS.equals(activity.getPackageName() + '.' + name)) {
                    return true;
                }
            }

            return false;
        }
    }
}
