/*
 * Runs Audio498746_PlaylistManager jobs by handing it intents named with PREFIX and waiting for
 * its local broadcasts, which receiver collects in received and await consumes in order. The
 * manager works off the main thread, so await idles the main looper against a wall-clock deadline;
 * after each job the tests check the broadcast, the saved file and the status readStatus returns.
 * A local HttpServer serves M3U text for EXPAND, and a latch lets a test hold its answer to cancel
 * mid-job. The screen tests register a real AudioService binder, build Audio498746 from saved
 * state and run the manager intents the screen starts.
 */
package com.bridefen.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * The playlist manager's LOAD, EXPAND, SAVE and CANCEL jobs, as a component starts them, and the
 * screen's side of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name; extras
     * are named with EXTRA.
     */
    private static final String PREFIX = "com.bridefen.mobilelegend.Audio498746.PlaylistManager.";
    private static final String EXTRA = "com.bridefen.mobilelegend.PlaylistManager.extra.";
    private static final String FILE = "Audio498746_playlist.json";
    private static final String NAME = "Audio498746/playlist_935540_763603_498746";

    /**
     * Broadcasts in arrival order; await removes each match and everything before it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ServiceController<AudioService> audio;

    /**
     * The manager with track arrays that hold a remote playlist (the shipped ones hold none).
     */
    public static class ArrayManager extends Audio498746_PlaylistManager {
        /**
         * Static, as the test never constructs the manager; each test sets it before a manager
         * reads the arrays.
         */
        static String[] files;

        @Override
        public Resources getResources() {
            final Resources BASE = super.getResources();
            // Only getStringArray changes: the files array comes from files, the types array marks
            // the second entry "Playlist" so it gets expanded, and every other array, titles and
            // descriptions included, is {"Tone", "Radio"}.
            return new Resources(BASE.getAssets(), BASE.getDisplayMetrics(), BASE.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return (id == R.array.Audio498746_track_files) ? files
                            : (id == R.array.Audio498746_track_types) ? new String[]{"asset", "Playlist"}
                            : new String[]{"Tone", "Radio"};
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh broadcast manager, as in a new process: screens that other tests left need not
        // hear this test's broadcasts.
        final Field INSTANCE = LocalBroadcastManager.class.getDeclaredField("mInstance");
        INSTANCE.setAccessible(true);
        INSTANCE.set(null, null);
        final IntentFilter FILTER = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            FILTER.addAction(PREFIX + "broadcast." + action);
        }
        // An IntentFilter matches only if it holds every category the intent carries, so
        // broadcasts with CATEGORY_DEFAULT get through.
        FILTER.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, FILTER);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // screen is set only by expandedScreen; its lifecycle is ended here after the screen
        // tests.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (server != null) {
            // A delay of 0 closes the server at once.
            server.stop(0);
        }
        if (audio != null) {
            audio.destroy();
        }
    }

    private static Intent intent(String action) {
        // Every action names the same file in the app's files directory.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private static Intent expandIntent() {
        // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED follow the PLAYLIST_EXPANDED.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio498746_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio498746_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio498746_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio498746_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Delivers the intent to a new manager, then waits for the broadcast with the given action.
     */
    private Intent run(Class<? extends Audio498746_PlaylistManager> cls, Intent intent, String action) {
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        return await(action);
    }

    private Intent await(String action) {
        // Waits up to 10 s of real time.
        final long END = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < END) {
            // Local broadcasts are handed out on the main looper, so it is idled before each scan.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < received.size(); i++) {
                final Intent INTENT = received.get(i);
                if ((PREFIX + "broadcast." + action).equals(INTENT.getAction())) {
                    // Removes the match and every broadcast before it; later ones stay for the
                    // next await.
                    received.subList(0, i + 1).clear();
                    return INTENT;
                }
            }
            // Sleeps 10 ms between scans.
            LockSupport.parkNanos(10000000L);
        }
        throw new AssertionError("no " + action + " broadcast; got " + received);
    }

    /**
     * The screen's playlist: the tones with a mode, order and track of their own, or an empty template.
     */
    private Playlist playlist(boolean tones) {
        final Playlist.Builder BUILDER = new Playlist.Builder(app);
        BUILDER.name = NAME;
        if (tones) {
            BUILDER.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            BUILDER.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            final Resources RES = app.getResources();
            BUILDER.setTracks(RES.getStringArray(R.array.Audio498746_track_files),
                    RES.getStringArray(R.array.Audio498746_track_titles),
                    RES.getStringArray(R.array.Audio498746_track_descriptions),
                    RES.getStringArray(R.array.Audio498746_track_types));
        }
        final Playlist PLAYLIST = BUILDER.build();
        // Index 2 is the current track, which the load test checks survives a save and load; -1
        // means none.
        PLAYLIST.setCurrentIndex(tones ? 2 : -1);
        return PLAYLIST;
    }

    private AudioService startAudio() {
        // Lets the AudioService bind its cache; audio is kept so tearDown can destroy it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create();
        return audio.get();
    }

    private Playlist save(Playlist playlist) {
        // SAVE writes whichever playlist is set as current.
        Audio498746_PlaylistManager.setCurrentPlaylist(playlist);
        run(Audio498746_PlaylistManager.class, intent("SAVE"), "PLAYLIST_SAVED");
        return playlist;
    }

    private JSONObject read() throws Exception {
        // The saved file is JSON, read as UTF-8.
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8"));
    }

    private void write(String text) throws Exception {
        Files.write(new File(app.getFilesDir(), FILE).toPath(), text.getBytes("UTF-8"));
    }

    private LoadStatus status() {
        // readStatus reads the status from the app, not from a manager instance, so it still
        // answers once the job has ended.
        return Audio498746_PlaylistManager.readStatus(app);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void saveWritesPlaylistAsJson() throws Exception {
        save(playlist(true));

        assertEquals(LoadStatus.SAVED, status());
        assertEquals(NAME, read().getString("id"));
    }

    @Test
    public void loadFreshFileAnnouncesSavedPlaylist() {
        final Playlist SAVED = save(playlist(true));
        // Clearing the current playlist means the one announced must come from the file.
        Audio498746_PlaylistManager.setCurrentPlaylist(null);

        final Intent LOADED = run(Audio498746_PlaylistManager.class, intent("LOAD"), "PLAYLIST_LOADED");

        assertEquals(NAME, LOADED.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status());
        final Playlist PLAYLIST = Audio498746_PlaylistManager.getCurrentPlaylist();
        assertEquals(SAVED.items, PLAYLIST.items);
        assertEquals(SAVED.shuffleOrder, PLAYLIST.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, PLAYLIST.repeatMode);
        assertEquals(2, PLAYLIST.getCurrentIndex());
    }

    @Test
    public void loadMissingFileIsNotFound() {
        final Intent NOT_LOADED = run(Audio498746_PlaylistManager.class, intent("LOAD"), "PLAYLIST_NOT_LOADED");

        assertEquals("NOT_FOUND", status(NOT_LOADED));
        assertEquals(LoadStatus.NOT_FOUND, status());
    }

    @Test
    public void loadRejectsFileOlderThanMaxAgeUnlessAgeCheckIsOff() throws Exception {
        save(playlist(true));
        // 25 hours back, one hour past the default limit.
        write(read().put("timestamp", System.currentTimeMillis() - 25L * 60L * 60L * 1000L).toString());

        // Without the MAX_AGE extra the limit is one day.
        assertEquals("STALE", status(run(Audio498746_PlaylistManager.class, intent("LOAD"), "PLAYLIST_NOT_LOADED")));
        assertEquals(LoadStatus.STALE, status());

        // The intent from createLoadIntent takes the same 25-hour-old file, reported FRESH.
        run(Audio498746_PlaylistManager.class, Audio498746_PlaylistManager.createLoadIntent(app, FILE),
                "PLAYLIST_LOADED");
        assertEquals(LoadStatus.FRESH, status());
    }

    @Test
    public void loadUnreadableFileIsAnError() throws Exception {
        // Text that is not JSON.
        write("not a playlist");

        final Intent NOT_LOADED = run(Audio498746_PlaylistManager.class, intent("LOAD"), "PLAYLIST_NOT_LOADED");

        assertEquals("ERROR_LOADING", status(NOT_LOADED));
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    /**
     * Serves the text at .../list.m3u, answering once the gate opens.
     */
    private String serve(final String text, final CountDownLatch asked, final CountDownLatch gate)
            throws Exception {
        // Port 0 picks a free port; the single context "/" answers any path, /radio/list.m3u
        // included.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted down on arrival, so a test knows the request is in progress.
            asked.countDown();
            try {
                // The answer waits for the gate, but is sent anyway once 10 s pass.
                gate.await(10, TimeUnit.SECONDS);
                final byte[] BODY = text.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY);
                }
            } catch (InterruptedException e) {
                exchange.close();
            }
        });
        server.start();
        // Relative entries resolve against this path: song.mp3 becomes .../radio/song.mp3.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/list.m3u";
    }

    @Test
    public void expandReplacesRemotePlaylistByItsTracksThenSaves() throws Exception {
        // Entry 0 is a tone asset and entry 1 the M3U URL; the gate at count 0 answers at once.
        ArrayManager.files = new String[]{"tone_low.wav",
                serve("#EXTM3U\n#EXTINF:-1,Live radio\nhttp://127.0.0.1/live\n#EXTINF:12,Song\nsong.mp3\n",
                        new CountDownLatch(1), new CountDownLatch(0))};
        Audio498746_PlaylistManager.setCurrentPlaylist(playlist(false));
        // The service is given a playlist with the same name, which the expanded playlist
        // replaces.
        startAudio().setPlaylist(playlist(false));

        final Intent EXPANDED = run(ArrayManager.class, expandIntent(), "PLAYLIST_EXPANDED");
        assertEquals(NAME, EXPANDED.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist PLAYLIST = Audio498746_PlaylistManager.getCurrentPlaylist();
        // One tone plus the two M3U entries: the EXTINF -1 entry becomes a STREAM titled "Live
        // radio", and the 12 s entry resolves next to the list and is cacheable.
        assertEquals(3, PLAYLIST.size());
        assertEquals(AudioItem.Type.STREAM, PLAYLIST.getItem(1).type);
        assertEquals("Live radio", PLAYLIST.getItem(1).title);
        assertEquals(ArrayManager.files[1].replace("list.m3u", "song.mp3"), PLAYLIST.getUrl(2));
        assertTrue(PLAYLIST.getItem(2).isCacheable());
        assertSame(PLAYLIST, audio.get().getPlaylist());

        await("PLAYLIST_SAVED");
        assertEquals(LoadStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelStopsRunningExpand() throws Exception {
        final CountDownLatch ASKED = new CountDownLatch(1);
        final CountDownLatch GATE = new CountDownLatch(1);
        ArrayManager.files = new String[]{"tone_low.wav", serve("a.mp3\nb.mp3\n", ASKED, GATE)};
        Audio498746_PlaylistManager.setCurrentPlaylist(playlist(false));
        final ServiceController<ArrayManager> MANAGER = Robolectric.buildService(ArrayManager.class,
                expandIntent()).create().startCommand(0, 1);
        // Once the server holds the request, the expand is in progress.
        assertTrue(ASKED.await(10, TimeUnit.SECONDS));
        assertEquals(LoadStatus.EXPANDING, status());

        // CANCEL goes to the same instance, with start id 2, while the first job waits on the
        // gate.
        MANAGER.get().onStartCommand(intent("CANCEL"), 0, 2);
        // Opening the gate lets the fetch return, after which the cancel shows as an ERROR
        // broadcast.
        GATE.countDown();

        assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
    }

    // ---- the screen's side, for a playlist that can be expanded ----

    private ActivityController<Audio498746> screen;

    /**
     * Delivers the manager intent that the screen last started with the action.
     */
    private Intent deliver(String action, String awaited) {
        // Started intents before the first one with the action are taken off the queue and
        // dropped.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while ((started != null) && !(PREFIX + "action." + action).equals(started.getAction()));
        assertNotNull(action + " was not asked for", started);
        return run(Audio498746_PlaylistManager.class, started, awaited);
    }

    /**
     * A screen recreated with PlaylistIsExpandable while the manager was loading; the load finds
     * no saved playlist, so the screen expands it from the track arrays.
     */
    private Audio498746 expandedScreen() {
        // The AudioService binder is registered before the activity is built, so its bind
        // succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                startAudio().onBind(new Intent()));
        // A stored LOADING status with the two saved-state flags has the screen come up waiting on
        // a load result.
        app.getSharedPreferences("com.bridefen.mobilelegend.Audio498746.PlaylistManager", 0).edit()
                .putString("STATUS", LoadStatus.LOADING.name()).commit();
        final Bundle STATE = new Bundle();
        STATE.putBoolean("PlaylistIsExpandable", true);
        STATE.putBoolean("NeedRefreshAction", true);
        screen = Robolectric.buildActivity(Audio498746.class).setup(STATE);
        // The test starts this LOAD itself; with no saved file it ends in PLAYLIST_NOT_LOADED, and
        // the screen answers by starting the EXPAND delivered next.
        run(Audio498746_PlaylistManager.class, intent("LOAD"), "PLAYLIST_NOT_LOADED");
        deliver("EXPAND", "PLAYLIST_SAVED");
        return screen.get();
    }

    private static Playlist shown(Audio498746 activity) {
        // The playlist the list adapter currently shows.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void screenExpandsWhenNoSavedPlaylistLoads() {
        final Playlist SHOWN = shown(expandedScreen());

        assertEquals(NAME, SHOWN.id);
        // The shipped arrays give three tracks, and the object the screen shows is the one the
        // service plays from.
        assertEquals(3, SHOWN.size());
        assertSame(SHOWN, audio.get().getPlaylist());
        assertEquals(LoadStatus.SAVED, status());
    }

    @Test
    public void refreshExpandsAgainWithTheIndicatorRunningUntilResultOrError() {
        final Audio498746 ACTIVITY = expandedScreen();
        final Playlist BEFORE = shown(ACTIVITY);
        final MenuItem REFRESH = ((Toolbar) ACTIVITY.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // While the expand runs, the refresh item carries an action view as the running indicator;
        // it goes once the result arrives, and the screen then shows a new playlist object.
        ACTIVITY.onOptionsItemSelected(REFRESH);
        assertNotNull(REFRESH.getActionView());
        deliver("EXPAND", "PLAYLIST_EXPANDED");
        assertNull(REFRESH.getActionView());
        assertNotSame(BEFORE, shown(ACTIVITY));

        ACTIVITY.onOptionsItemSelected(REFRESH);
        // With no current playlist the manager fails the expand with ERROR_EXPANDING, and the
        // indicator is removed on that error too.
        Audio498746_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", status(deliver("EXPAND", "ERROR")));
        assertNull(REFRESH.getActionView());
    }

    @Test
    public void stopSavesAndRestartReloadsWithTheSavedModes() {
        final Playlist EXPANDED = shown(expandedScreen());
        // Stopping the screen starts a SAVE.
        screen.stop();
        deliver("SAVE", "PLAYLIST_SAVED");
        // Modes written to the screen's preferences while it is stopped are applied to the
        // playlist loaded on restart.
        app.getSharedPreferences("com.bridefen.mobilelegend.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();

        screen.restart();
        deliver("LOAD", "PLAYLIST_LOADED");

        final Playlist LOADED = shown(screen.get());
        assertNotSame(EXPANDED, LOADED);
        // Loaded from the file: a new object holding the same items.
        assertEquals(EXPANDED.items, LOADED.items);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, LOADED.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, LOADED.repeatMode);
    }
}
