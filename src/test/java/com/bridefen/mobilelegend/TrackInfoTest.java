/*
 * Opens the track-info dialog from the Audio498746 screen's context menu for each kind of track,
 * and checks what it shows and how a live stream's status page is parsed. It also checks the
 * dialog when the lookup is cancelled, when it fails and when the activity is recreated. setUp
 * starts a local HTTP server whose /7.html handler counts requests and answers with the test's
 * body and status, optionally held back by a latch, then binds both services and hands the screen
 * a three-track playlist. Each test picks a track through select, and info or await then poll the
 * main looper until the lookup ends. The ManagedDialogs shadow sends the activity's managed-dialog
 * calls to the framework, so dialogs are saved and restored across recreation.
 */
package com.bridefen.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Track info from the track context menu: asset clips, remote files and live streams whose
 * status page (/7.html) an in-process server on 127.0.0.1 answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * The platform's line separator, used to build the multi-line text the dialog is expected to
     * show.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final String LONG_TEXT;

    static {
        // Eighty extra lines make the clip's description taller than the scroll view, so the
        // recreation test can scroll it to 120.
        final StringBuilder text = new StringBuilder("A tone");
        for (int i = 1; i <= 80; i++) {
            text.append("\nLine ").append(i);
        }
        LONG_TEXT = text.toString();
    }

    /**
     * Counts requests to /7.html, so a test can prove that a lookup did or didn't reach the
     * server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * body, status and gate are read on the server's thread, hence volatile; a test sets them
     * before it selects a track.
     */
    private volatile String body = "";
    private volatile int status = 200;
    /**
     * A count of 0 lets the handler answer at once; a test sets a latch of 1 to hold the response
     * back.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private String base;
    /**
     * Kept so that a test can recreate the activity.
     */
    private ActivityController<Audio498746> controller;
    /**
     * The current activity; it is replaced after recreation.
     */
    private Audio498746 a;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler, so any other path, the stream URL itself included, gets the
        // server's 404.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // Waits at most 10 seconds for the gate, then answers anyway.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            final byte[] bytes = body.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, (bytes.length > 0) ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Base URL with the chosen port; the track URLs and the expected lastFailedUrl are built
        // on it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Each service is bound under its own intent, as the screen and the player ask for it.
        final Application app = RuntimeEnvironment.getApplication();
        final Intent cacheIntent = new Intent(app, AudioCacheService.class);
        final Intent audioIntent = new Intent("com.bridefen.mobilelegend.audio.action.START", null, app,
                AudioService.class);
        // Each binding is matched by the whole intent, so the cache intent's component and the
        // audio intent's START action must both match the binding call.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioIntent, audioIntent.getComponent(),
                Robolectric.buildService(AudioService.class).create().get().onBind(audioIntent));
        controller = Robolectric.buildActivity(Audio498746.class).setup();
        a = controller.get();

        // The playlist manager hands the screen a playlist with a clip, a remote file and a stream.
        final Playlist.Builder builder = new Playlist.Builder(a);
        builder.name = "Audio498746/playlist_test";
        builder.source = Playlist.Builder.Source.RESOURCES;
        builder.className = Audio498746.class.getName();
        // Track 0 is an asset clip with LONG_TEXT as its description, track 1 a remote file, and
        // track 2 a stream.
        builder.setTracks(new String[]{"tone_low.wav", base + "/song.mp3", base + "/stream"},
                new String[]{"Low tone", "Song", "Radio X"},
                new String[]{LONG_TEXT, "A remote file", "A radio"},
                new String[]{"asset", "file", "stream"});
        Audio498746_PlaylistManager.setCurrentPlaylist(builder.build());
        // The loaded broadcast makes the screen take the playlist, and idle delivers it.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(
                Audio498746_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        idle();
    }

    @After
    public void tearDown() {
        // Opens the gate so that a handler still waiting doesn't hold its thread for up to 10
        // seconds.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void assetClipShowsTitleAndDescriptionOnly() throws Exception {
        final Dialog dialog = info(0);

        assertEquals("Low tone", text(dialog, R.id.title_text));
        assertEquals(LONG_TEXT, text(dialog, R.id.description_text));
        // An asset clip has no artist, album, year or stream section.
        assertHidden(dialog, R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading);
        // No background lookup is started for a clip.
        assertNull(a.trackInfoTask);
    }

    @Test
    public void remoteFileShowsTitleAndDescription() throws Exception {
        final Dialog dialog = info(1);

        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("A remote file", text(dialog, R.id.description_text));
        assertHidden(dialog, R.id.artist_text, R.id.shoutcast_text);
        // A remote file is described without asking the status page.
        assertEquals(0, hits.get());
    }

    @Test
    public void liveStreamShowsTheStatusPage() throws Exception {
        // The fields inside the tags are 12 current, 1 online, 40 peak, 100 maximum, 9 reported
        // and 128 kbps; the rest, commas included, is the song title.
        body = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        final Dialog dialog = info(2);

        // The song title follows the track title after a blank line.
        assertEquals("Radio X" + NL + NL + "Artist - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Current listeners: 12 (9 reported)" + NL + "Peak listeners: 40"
                + NL + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A radio", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamWhosePageFailsIsAskedOnce() throws Exception {
        // The 404 makes the lookup fail, and the dialog still opens, with the title alone.
        status = 404;
        final Dialog dialog = info(2);

        assertEquals("Radio X", text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.shoutcast_heading);
        // The stream's own URL is recorded as failed, not the status page's URL.
        assertEquals(base + "/stream", a.lastFailedUrl);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button closes the dialog and clears the flag.
        assertFalse(a.showingTrackInfo);

        // The same URL again: no new request; the progress dialog closes and the details show.
        final Dialog again = info(2);
        // Still only one request: the URL that failed last time isn't asked again.
        assertEquals(1, hits.get());
        assertEquals("Radio X", text(again, R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        // A closed gate holds the response back, so the progress dialog stays up.
        gate = new CountDownLatch(1);
        body = "1,1,1,10,1,64,Song";
        select(2);
        // Waits until the request reaches the server, so the task is known to be running.
        await(() -> hits.get() == 1);
        final Dialog progress = ShadowDialog.getLatestDialog();
        final TrackInfoTask task = a.trackInfoTask;
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Cancelling the progress dialog cancels the task and clears the screen's lookup state.
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(a.trackInfoTask);
        assertNull(a.gettingTrackInfoItem);
        assertFalse(progress.isShowing());

        // Releasing the response lets the task end, and its result must not open the info dialog.
        gate.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(a.showingTrackInfo);
        // No dialog has been shown since the progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogAndScrollPositionSurviveRecreation() throws Exception {
        final Dialog dialog = info(0);
        final ScrollView scroll = (ScrollView) dialog.findViewById(R.id.scrollview);
        // The scroll only reaches 120 because LONG_TEXT is taller than the view.
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());

        // Recreation goes through saved state, where ManagedDialogs lets the framework save the
        // dialog and its view state.
        controller.recreate();
        a = controller.get();
        idle();
        final Dialog restored = ShadowDialog.getLatestDialog();

        // The restored dialog is a new instance that shows the same title and scroll position.
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals("Low tone", text(restored, R.id.title_text));
        assertEquals(120, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusPageRules() throws Exception {
        // A page needs seven fields; six give the shared empty result, as does an empty page.
        assertSame(StreamInfo.empty(), read("12,1,40,100,9,128"));
        assertSame(StreamInfo.empty(), read(""));
        // A non-numeric field also gives the empty result.
        assertSame(StreamInfo.empty(), read("<html><body>12,1,x,100,9,128,Song</body></html>"));

        // Tag case is ignored, an empty seventh field gives an empty title, and a status of 0 is
        // kept as parsed.
        final StreamInfo info = read("<HTML><body>3,0,7,50,2,64,</body></HTML>");
        assertEquals(0, info.streamStatus);
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.reportedListeners);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getSongTitle());
        // Commas after the sixth field stay inside the song title.
        assertEquals("A, B", read("1,1,1,10,1,64,A, B").getSongTitle());
    }

    private StreamInfo read(String page) throws Exception {
        body = page;
        // The callback receives the task's results as an array, and its first element is the
        // StreamInfo.
        final Object[][] result = new Object[1][];
        // The task reads its body from /7.html on the stream's host, so the page set in body is
        // what it parses.
        new StreamInfoTask(data -> result[0] = data).execute(base + "/stream");
        await(() -> result[0] != null);
        return (StreamInfo) result[0][0];
    }

    /**
     * Picks "Track info" for a track as the system does, and waits for the info dialog, which
     * replaces the progress dialog
     */
    private Dialog info(int index) throws Exception {
        select(index);
        // The progress dialog comes first; the wait ends once the info dialog is the latest and
        // the screen marks it shown.
        await(() -> a.showingTrackInfo && (ShadowDialog.getLatestDialog() instanceof AlertDialog));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No progress dialog may still be showing behind the info dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        return dialog;
    }

    private void select(int index) {
        final RoboMenuItem item = new RoboMenuItem(index);
        // Group 6 is the track-info item, and the item id is the track's index.
        item.setGroupId(6);
        assertTrue(a.onContextItemSelected(item));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling the looper so results posted
        // there are delivered.
        for (int i = 0; (i < 1000) && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        // Fails here if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            // Hidden means GONE, not merely invisible.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    /**
     * Robolectric keeps an activity's dialogs in a table of its own: its removeDialog forgets a
     * dialog without dismissing it, and the activity saves none of them. On a device the activity
     * manages them; this lets the framework's own code do so here too.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands for; the reflector calls act on it.
         */
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct reaches the framework's own method and bypasses this shadow, so the call
            // doesn't come back here.
            return reflector(DialogCalls.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(DialogCalls.class, real).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(DialogCalls.class, real).removeDialog(id);
        }
    }

    /**
     * The methods mirror Activity's signatures, since the reflector maps each one by name and
     * parameter types.
     */
    @ForType(Activity.class)
    interface DialogCalls {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
