/*
 * Launches the package's launcher activity as the package manager resolves it, with
 * AudioCacheService and AudioService bound to real instances. It then lays out the track list at
 * 480x800 and prints the screen title, each row's title and the state of the player controls. The
 * assertions expect three rows, Play shown, Pause hidden, both times at 0:00 and the no-track
 * title.
 */
package com.bridefen.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the system would and prints what the screen shows (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherActivityListsTheTracks() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        final Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // This binder is returned only for a bind intent equal to cacheIntent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.onBind(cacheIntent));
        final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The AudioService binding is registered for an intent carrying the START action, so a
        // bind with that intent receives this instance's binder.
        final Intent audioIntent = new Intent("com.bridefen.mobilelegend.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioIntent,
                audioIntent.getComponent(), audio.onBind(audioIntent));

        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name from the launch intent is loaded by reflection and checked to be an
        // Activity before Robolectric builds it.
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs posted main-thread work, such as service connections, before reading the views.
        shadowOf(Looper.getMainLooper()).idle();

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView adds its row views only during layout, so it is measured and laid out
        // before children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        final StringBuilder screen = new StringBuilder("Screen: " + activity.getTitle() + "\n");
        // Counts the rows laid out in the 800-pixel height, not the adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("  row ").append(i + 1).append(": ")
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append('\n');
        }
        final String controls = "Play " + shown(activity, R.id.play) + ", Pause " + shown(activity, R.id.pause)
                + ", time " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + ", title \"" + text(activity, R.id.track_title) + "\"";
        System.out.println(screen + "Controls: " + controls);

        // The title comes from the string resource, so the check holds in any locale.
        assertEquals(activity.getString(R.string.Audio498746_activity_title), activity.getTitle().toString());
        assertEquals(3, list.getChildCount());
        // Before anything plays, the controls are expected to show Play, hide Pause, read 0:00 for
        // both times and show the no-track text.
        assertEquals("Play shown, Pause hidden, time 0:00 / 0:00, title \""
                + activity.getString(R.string.no_track) + "\"", controls);
    }

    private static String shown(Activity activity, int id) {
        // Any visibility other than VISIBLE, including INVISIBLE, counts as hidden.
        return (activity.findViewById(id).getVisibility() == View.VISIBLE) ? "shown" : "hidden";
    }

    private static CharSequence text(Activity activity, int id) {
        // The cast assumes the id names a TextView in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText();
    }
}
