/*
 * Drives the audio cache under Robolectric against a local HttpServer. The server sends the same
 * 20000-byte body at three paths: as audio, as HTML, or held after 1000 bytes. A local receiver
 * records every cache broadcast in order. The tests start AudioCacheService, FileDownloader,
 * AudioCacheSaver and AudioCacheLoader by hand from the intents the shadow application records.
 * The server answers on its own threads and broadcasts arrive through the main looper, so tests
 * poll with waitFor, which idles the looper between short sleeps. The middle group binds both
 * services to Audio498746 and selects its context menu items; the last group checks rules for
 * cached, offline and refused downloads.
 */
package com.bridefen.mobilelegend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The audio cache's jobs through AudioCacheService, its workers and A, on files served from
 * 127.0.0.1; then its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for every action name; X adds "extra." for extra keys.
     */
    private static final String P = "com.bridefen.mobilelegend.";
    private static final String X = P + "extra.";
    /**
     * Static, so it is refilled with 7s in each setUp; tests compare stored files against it byte
     * for byte.
     */
    private static final byte[] AUDIO = new byte[20000];
    /** Holds /slow.mp3 after 1000 bytes */
    private final CountDownLatch release = new CountDownLatch(1);
    /** AudioCacheService broadcasts, in order */
    private final List<Intent> seen = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    /** A file that the server sends at once */
    private String url;
    /**
     * The test creates this instance directly; startScreen hands its binder to the activity, so
     * the test and the screen share one cache.
     */
    private AudioCacheService cache;
    /**
     * Set by startScreen; the menu tests match its play, pause and stop action names against the
     * intents that were started.
     */
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test starts online; offlineNothingIsDownloaded switches this off.
        online(true);
        // Both are static and would carry caches and the receivers of old services into this test
        reset(AudioCacheService.class, "cacheRegistry");
        reset(LocalBroadcastManager.class, "mInstance");
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> serve(ex, "audio/mpeg", false));
        // Same bytes, but labelled as HTML; aResponseOfARefusedTypeIsAnError expects the cache to
        // reject it.
        server.createContext("/page.mp3", ex -> serve(ex, "text/html; charset=UTF-8", false));
        // Sends 1000 bytes, then waits on release, so a download can be caught part-way.
        server.createContext("/slow.mp3", ex -> serve(ex, "audio/mpeg", true));
        // A pool lets a held slow response run alongside other requests instead of blocking them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        url = base + "/a.mp3";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts that carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { seen.add(intent); }
        }, filter);
        // Created but not started; tests call onStartCommand or its public methods directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Frees any slow response still waiting, so it does not sit out its 10-second await.
        release.countDown();
        server.stop(0);
    }

    // ---- AudioCacheService's own intents ----

    @Test
    public void downloadIntentWithAutoplayStoresTheFileAndSendsPlay() throws Exception {
        // START returns START_NOT_STICKY and starts no other service.
        assertEquals(Service.START_NOT_STICKY, cache.onStartCommand(new Intent(P + "AudioCache.action.START"), 0, 1));
        assertNull(shadowOf(app).getNextStartedService());
        // The PendingIntent wraps a PLAY intent with track index 2; once the download ends, the
        // test expects that intent among the started services.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(X + "TRACK_INDEX", 2);
        cache.onStartCommand(action("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)), 0, 2);
        // Takes the FileDownloader intent the cache started and runs it in a new instance.
        run(FileDownloader.class);
        waitFor(() -> count("DOWNLOADED") == 1);

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(url).state);
        assertEquals(2, started(AudioService.class).getIntExtra(X + "TRACK_INDEX", -1));
    }

    @Test
    public void downloadIntentShowsItsProgressInTheNotification() throws Exception {
        final String url = base + "/slow.mp3";
        // The item stays QUEUED until a FileDownloader runs.
        cache.onStartCommand(action("DOWNLOAD", url), 0, 1);
        assertEquals(CacheItem.State.QUEUED, cache.getItem(url).state);
        run(FileDownloader.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero shows the first 1000 bytes have arrived while the server still holds
        // back the rest.
        waitFor(() -> cache.getItem(url).state == CacheItem.State.DOWNLOADING
                && shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // The maximum equals the Content-Length the server declared: 20000.
        assertEquals(AUDIO.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("slow.mp3"));
        release.countDown();
        waitFor(() -> count("DOWNLOADED") == 1);
        // The notification is gone after the download. With no AUTOPLAY extra, no PLAY intent is
        // started.
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertTrue(new File(cache.getFilePath(url)).exists());
        assertNull(started(AudioService.class, P + "audio.action.PLAY"));
    }

    @Test
    public void deleteIntentRemovesTheDownloadedFile() throws Exception {
        // The file is written straight into the service's own map, so no download runs.
        File file = cached(cache.cache, url);
        cache.onStartCommand(action("DELETE", url), 0, 1);
        waitFor(() -> count("DELETED") == 1);

        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        // Deleting keeps the item in the map, with its state back at READY.
        assertEquals(CacheItem.State.READY, cache.getItem(url).state);
    }

    @Test
    public void saveCacheAndLoadCacheIntentsKeepTheItemsInAFile() throws Exception {
        cached(cache.cache, url);
        cache.setPlaybackPosition(url, 4200);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "t.dat"), 0, 1);
        run(AudioCacheSaver.class);
        waitFor(() -> count("SAVED") == 1);
        assertTrue(app.getFileStreamPath("t.dat").exists());

        // Registers null under t.dat, so the wait below ends only once the loader has read the
        // file and put a map there.
        AudioCacheService.registerCache("t.dat", null);
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "t.dat"), 0, 2);
        run(AudioCacheLoader.class);
        waitFor(() -> AudioCacheService.getCache("t.dat") != null);
        assertTrue(AudioCacheService.getCache("t.dat").isDownloaded(url));
        // The saved playback position survives the round trip through the file.
        assertEquals(4200, AudioCacheService.getCache("t.dat").getItem(url).playbackPosition);
    }

    // ---- A's context menu, its start and its sync task ----

    @Test
    public void downloadAndPlayFromTheContextMenu() throws Exception {
        Audio498746 a = startScreen(url);
        // Group 11, index 0 acts on the first track; the test expects a download and then a PLAY
        // intent for track 0.
        assertTrue(menu(a, 11, 0));
        run(FileDownloader.class);
        waitFor(() -> count("DOWNLOADED") == 1);

        assertTrue(new File(cache.getFilePath(url)).exists());
        Intent play = started(AudioService.class, P + "audio.action.PLAY");
        assertEquals(0, play.getIntExtra(X + "TRACK_INDEX", -1));
        // This is the name startScreen gave the playlist.
        assertEquals("Audio498746/playlist_935540_763603_498746", play.getStringExtra(X + "PLAYLIST_ID"));
        assertNotNull(play.getParcelableExtra(X + "PLAYLIST_LOAD_INTENT"));
    }

    @Test
    public void downloadThenDeleteFromTheContextMenu() throws Exception {
        Audio498746 a = startScreen(url);
        assertTrue(menu(a, 12, 0));
        run(FileDownloader.class);
        waitFor(() -> count("DOWNLOADED") == 1);
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        assertTrue(menu(a, 19, 0));
        waitFor(() -> count("DELETED") == 1);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void cancelFromTheContextMenuStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        final String url = base + "/slow.mp3";
        Audio498746 a = startScreen(url);
        menu(a, 12, 0);
        // The instance is kept so the cancel intent can be handed to this running downloader.
        FileDownloader downloader = run(FileDownloader.class);
        File file = new File(cache.getFilePath(url));
        waitFor(() -> cache.getItem(url).state == CacheItem.State.DOWNLOADING && file.length() > 0);

        assertTrue(menu(a, 13, 0));
        // The cancel starts another FileDownloader intent; it goes to the running instance, not a
        // new one, so the download in progress receives it.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // Lets the held response finish, so the transfer is no longer blocked and the state can
        // reach CANCELLED.
        release.countDown();
        waitFor(() -> cache.getItem(url).state == CacheItem.State.CANCELLED);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void playPauseStopAndRewindFromTheContextMenu() throws Exception {
        // Two tracks; the "?2" query only makes the second URL distinct, since the server ignores
        // queries.
        Audio498746 a = startScreen(url, url + "?2");
        // Groups 14 and 15 both start the play action for track 1.
        for (int group : new int[]{14, 15}) {
            assertTrue(menu(a, group, 1));
            assertEquals(1, started(AudioService.class, audio.getPlayAction()).getIntExtra(X + "TRACK_INDEX", -1));
        }
        assertTrue(menu(a, 16, 1));
        assertNotNull(started(AudioService.class, audio.getPauseAction()));
        assertTrue(menu(a, 17, 1));
        assertNotNull(started(AudioService.class, audio.getStopAction()));

        cache.setPlaybackPosition(url, 5000);
        // Group 18 on track 0 resets the stored position of 5000 to 0.
        assertTrue(menu(a, 18, 0));
        assertEquals(0, cache.getItem(url).playbackPosition);
    }

    @Test
    public void startOpensTheSharedCacheAndMergesTheScreensOldCacheOnce() throws Exception {
        // Neither path is served; only their map entries matter.
        final String old = base + "/old.mp3", both = base + "/both.mp3";
        AudioCacheMap sharedMap = new AudioCacheMap(null), oldMap = new AudioCacheMap(null);
        sharedMap.setState(url, CacheItem.State.READY);
        sharedMap.setPlaybackPosition(both, 1);
        oldMap.setState(old, CacheItem.State.STOPPED);
        oldMap.setPlaybackPosition(both, 2);
        // The shared map goes in audio_cache.dat and the screen's old map in
        // Audio498746_cache.dat.
        sharedMap.save(app, "audio_cache.dat");
        oldMap.save(app, "Audio498746_cache.dat");

        startScreen(url);
        // The first loader opens the shared file; the second merges the old file, after which that
        // file is deleted.
        run(AudioCacheLoader.class);
        waitFor(() -> count("LOADED") == 1);
        assertEquals(CacheItem.State.READY, cache.getItem(url).state);
        run(AudioCacheLoader.class);
        waitFor(() -> count("LOADED") == 2 && !app.getFileStreamPath("Audio498746_cache.dat").exists());

        assertEquals(CacheItem.State.READY, cache.getItem(url).state);
        assertEquals(CacheItem.State.STOPPED, cache.getItem(old).state);
        // Where both maps hold both.mp3, the shared map's position 1 wins over the old map's 2.
        assertEquals(1, cache.getItem(both).playbackPosition);
        assertTrue(AudioCacheService.isNotFound(app, "Audio498746_cache.dat"));
        // A second start of the screen must not load the old file again: the test expects no
        // loader intent.
        Robolectric.buildActivity(Audio498746.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(AudioCacheLoader.class));
    }

    @Test
    public void syncTaskMarksACachedFileThatHasGoneMissing() throws Exception {
        final String gone = base + "/gone.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        cached(map, url);
        // gone.mp3 is marked downloaded, but its file is deleted straight away.
        assertTrue(cached(map, gone).delete());
        AudioCacheService.registerCache("audio_cache.dat", map);
        startScreen(url, gone);
        // Starting the screen syncs the map with the disk, clearing gone.mp3's flag while url
        // keeps its own.
        waitFor(() -> !cache.isDownloaded(gone));
        assertTrue(cache.isDownloaded(url));
    }

    // ---- rules ----

    @Test
    public void aFileAlreadyInTheCacheIsNotDownloadedAgainUnlessItIsGone() throws Exception {
        File file = cached(cache.cache, url);
        // downloadNow returns true even for a file that is already there; the ALREADY_IN_CACHE
        // broadcast arrives only once the looper is idled.
        assertTrue(cache.downloadNow(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.State.READY, cache.getItem(url).state);
        assertNull(started(FileDownloader.class));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        assertTrue(file.delete());
        // With the file deleted, the downloaded flag alone is not enough, and a FileDownloader is
        // started.
        assertTrue(cache.downloadNow(url));
        assertNotNull(started(FileDownloader.class));
    }

    @Test
    public void offlineNothingIsDownloaded() {
        online(false);
        // Offline, downloadNow returns false and adds no item to the map.
        assertFalse(cache.downloadNow(url));
        assertFalse(cache.hasItem(url));
        assertNull(started(FileDownloader.class));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aResponseOfARefusedTypeIsAnError() throws Exception {
        final String url = base + "/page.mp3";
        cache.downloadNow(url);
        run(FileDownloader.class);
        waitFor(() -> count("ERROR") == 1);

        assertEquals(CacheItem.State.ERROR, cache.getItem(url).state);
        // The error is the only broadcast, so it is at index 0; its message names the refused
        // content type.
        assertTrue(seen.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, seen.get(0).getStringExtra(X + "FILE"));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    // ---- helpers ----

    private static void reset(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // A null target object is allowed only because both fields are static.
        field.set(null, null);
    }

    private void serve(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Content-Length is always the full 20000, on the slow path too.
        ex.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(AUDIO, 0, 1000);
            // The flush pushes the first 1000 bytes out before the wait, so the client sees
            // partial progress.
            out.flush();
            if (slow)
                release.await(10, TimeUnit.SECONDS);
            out.write(AUDIO, 1000, AUDIO.length - 1000);
        } catch (InterruptedException e) {
            // The handler may throw only IOException, so the interrupt is wrapped.
            throw new IOException(e);
        }
    }

    private void online(boolean connected) {
        // A Wi-Fi network info with subtype 0, marked available, whose connected flag and detailed
        // state follow the argument.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private Intent action(String name, String url) {
        // An explicit intent for AudioCacheService, with the URL in the FROM_URI extra.
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url);
    }

    private long count(String name) {
        // The leading dot matters: ".LOADED" does not match "...broadcast.DOWNLOADED", because the
        // character before LOADED there is N, not a dot.
        return seen.stream().filter(intent -> intent.getAction().endsWith("." + name)).count();
    }

    /** A file in the cache's folder, marked downloaded in the map */
    private File cached(AudioCacheMap map, String url) throws IOException {
        // The name comes from the map itself, so getFilePath below points into the map's own
        // folder.
        map.setFilename(url, map.makeFilename(url));
        File file = new File(map.getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        map.setDownloaded(url, true);
        return file;
    }

    private Intent started(Class<?> cls) { return started(cls, null); }

    /** The next intent started for the class (and action); the ones before it are dropped */
    private Intent started(Class<?> cls, String action) {
        // Takes intents from the shadow's queue of started services; any skipped on the way are
        // gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (cls.getName().equals(intent.getComponent().getClassName())
                    && (action == null || action.equals(intent.getAction())))
                return intent;
        }
        return null;
    }

    /** Hands the next intent started for the class to a new instance of it */
    private <T extends Service> T run(Class<T> cls) {
        Intent intent = started(cls);
        assertNotNull(cls.getSimpleName(), intent);
        // Robolectric builds a new service with the intent, calls onCreate, then onStartCommand
        // with flags 0 and start id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until done holds */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms (about ten seconds) before the final assertion reports a
        // timeout.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Starts A with both services bound, then hands it a playlist of FILE items at the URLs on
     * the playlist manager's broadcast path
     */
    private Audio498746 startScreen(String... urls) {
        // Both bindings resolve to the instances the test holds, so the menu's effects show up in
        // cache and audio.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        Audio498746 a = Robolectric.buildActivity(Audio498746.class).setup().get();
        // Runs the main-thread work that setup posted, such as service connections, before the
        // playlist arrives.
        shadowOf(Looper.getMainLooper()).idle();

        String[] types = new String[urls.length];
        // Each URL is passed as three of the track fields, and each track is typed "file".
        Arrays.fill(types, "file");
        Playlist.Builder builder = new Playlist.Builder(a);
        builder.name = "Audio498746/playlist_935540_763603_498746";
        builder.setTracks(urls, urls, urls, types);
        Audio498746_PlaylistManager.setCurrentPlaylist(builder.build());
        // Sends the playlist-loaded broadcast with CATEGORY_DEFAULT, which makes the screen pick
        // up the playlist set just above.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(
                P + "Audio498746.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static boolean menu(Audio498746 a, int group, int index) {
        // The id carries the track index and the group the command; the tests show index 1
        // reaching TRACK_INDEX 1.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return a.onContextItemSelected(item);
    }
}
