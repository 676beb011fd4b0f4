/*
 * Drives playback in Robolectric through a real AudioService whose binder is registered with the
 * shadow application, so the Audio498746 activity binds to that instance, while deliver hands the
 * intents the screen starts to the service, since Robolectric does not run started services
 * itself. A media info provider installed before each test records every data source given to the
 * shadow player, fails those listed in failing and gives all others a 3000 ms length. Time moves
 * only through the shadowed main looper, so track ends, position updates and the blinking time all
 * come from idleFor. The service-only tests skip the activity and call onStartCommand directly.
 */
package com.bridefen.mobilelegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen's playback jobs through A and the real AudioService, then the service's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every playable source reports this length in milliseconds, so a track ends after
     * idleFor(DURATION + 10) and the total time reads "0:03".
     */
    private static final int DURATION = 3000;
    private static final String[] TONES = {"tone_low.wav", "tone_mid.wav", "tone_high.wav"};
    private Application app;
    private AudioService service;
    /** Data sources the player was given; those listed in failing can't be played. */
    private final List<DataSource> sources = new ArrayList<>();
    private final List<DataSource> failing = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A null MediaInfo marks the source as unplayable for the shadow player; one test later
        // replaces this provider with one that fails every source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return failing.contains(ds) ? null : new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
    }

    // ---- the screen's jobs, through A ----

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        final Audio498746 a = launch(null);
        a.onTrackClick(1);
        deliver();

        assertTrue(service.isPlaying());
        assertEquals("Middle tone", text(a, R.id.track_title));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(DURATION, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(a, R.id.time_total));
        // After 2100 ms of looper time the position is about 2100 ms, shown in whole seconds as
        // "0:02".
        idleFor(2100);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void playAndPauseButtonsAndTheBlinkingTime() {
        final Audio498746 a = launch(null);
        a.findViewById(R.id.play).performClick();
        deliver();
        assertEquals("Low tone", text(a, R.id.track_title));
        assertTrue(service.isPlaying());

        a.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks; 600 ms in it is in its hidden phase, and pressing
        // play must show it again.
        idleFor(600);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());

        a.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void stopFromTheOptionsMenu() {
        final Audio498746 a = launch(null);
        a.onTrackClick(0);
        deliver();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver();

        assertTrue(service.isStopped());
        // Stopping also clears the duration to -1 and resets the shown time to "0:00".
        assertEquals(-1, service.getDuration());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void nextAndPreviousGoThroughTheService() {
        final Audio498746 a = launch(null);
        a.onTrackClick(0);
        deliver();
        a.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Middle tone", service.getCurrentItem().title);
        assertEquals("Middle tone", text(a, R.id.track_title));

        // Both clicks queue their intents before one deliver; from index 1 they go to 0, then wrap
        // to the last track, "High tone", while playing goes on.
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("High tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        final Audio498746 a = launch(null);
        a.onTrackClick(2);
        deliver();
        final SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would, and the service seeks to
        // 2000 ms of the 3000 ms track.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        deliver();

        assertNear(2000, service.getCurrentPosition());
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsSetTheServicePlaylist() {
        final Audio498746 a = launch(null);
        // Each indicator click changes the service's mode at once, with no deliver, and toasts the
        // new mode.
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackLaunchExtraPlaysThatTrackOnce() {
        // The service exists first, so the activity built with AutoPlayTrack 2 binds to it and
        // starts the third track.
        startAudio(null);
        final ActivityController<Audio498746> controller = Robolectric.buildActivity(Audio498746.class,
                new Intent(app, Audio498746.class).putExtra("AutoPlayTrack", 2)).setup();
        deliver();

        assertTrue(service.isPlaying());
        assertEquals("High tone", text(controller.get(), R.id.track_title));

        // A rotation while another track plays leaves that track playing.
        controller.get().onTrackClick(0);
        deliver();
        // The recreated activity still has the AutoPlayTrack extra, yet the service must stay on
        // the track clicked last.
        controller.recreate();
        deliver();
        assertEquals("Low tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCantBePlayedShowsTheErrorAsTheTitle() {
        final Audio498746 a = launch(null);
        // Swapped in after launch, this provider fails every source, so track 0 fails and so do
        // the two after it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        a.onTrackClick(0);
        deliver();

        // Every track was tried once, then the service stopped on the last one's error.
        assertTrue(service.isStopped());
        // With three tracks, three errors in a row end at a stopped service, and the title shows
        // the error text for "High tone", the last one tried.
        assertEquals(3, service.errorCount);
        assertEquals(a.getString(R.string.error_playing_track, "High tone"), text(a, R.id.track_title));
    }

    // ---- the service's rules ----

    @Test
    public void repeatModesDecideWhatFollowsATracksEnd() {
        final Playlist p = playlist("asset", TONES);
        startAudio(null).setPlaylist(p);

        // The mode is set on the playlist object the service holds, so a change between track ends
        // applies at the next end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(2);
        // 10 ms past the 3000 ms length lets the completion run; ONE_TRACK plays index 2 again.
        idleFor(DURATION + 10);
        assertEquals(2, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last index, 2, to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        idleFor(DURATION + 10);
        assertEquals(0, p.getCurrentIndex());

        // With OFF, the end of the last track leaves index 2 and stops.
        p.repeatMode = Playlist.RepeatMode.OFF;
        play(2);
        idleFor(DURATION + 10);
        assertEquals(2, p.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        final Playlist p = playlist("asset", TONES);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // From index 2 the order 2, 0, 1 gives tone_low.wav at the first end and tone_mid.wav on
        // the next action; then the order is used up and the service stops.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        startAudio(null).setPlaylist(p);

        play(2);
        idleFor(DURATION + 10);
        assertEquals("tone_low.wav", service.getCurrentItem().url);
        command(service.getNextAction());
        assertEquals("tone_mid.wav", service.getCurrentItem().url);
        idleFor(DURATION + 10);
        assertTrue(service.isStopped());
    }

    @Test
    public void playResumesThePausedTrackAndRestartsOnlyWhenForced() {
        startAudio(null).setPlaylist(playlist("asset", TONES));
        play(1);
        // Pause at about 1000 ms; the 500 ms idled afterwards must not move the position.
        idleFor(1000);
        command(service.getPauseAction());
        final int paused = service.getCurrentPosition();
        idleFor(500);
        // play on the paused current track resumes where it paused instead of starting at 0.
        play(1);
        assertTrue(service.isPlaying());
        assertNear(paused, service.getCurrentPosition());

        idleFor(500);
        // play on the track already playing changes nothing, so the position kept running: about
        // paused + 500.
        play(1);
        assertNear(paused + 500, service.getCurrentPosition());

        // With forced replay on, the same play request restarts the track at 0.
        service.setForcedReplay(true);
        play(1);
        assertNear(0, service.getCurrentPosition());
    }

    @Test
    public void afterAFailedTrackTheNextPlaysAndTheCountResetsAtItsEnd() {
        // These http URLs make the service report streaming, although the playlist type is "file".
        final String[] urls = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};
        final Playlist p = playlist("file", urls);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Only the middle URL fails, matched by DataSource equality in the provider.
        failing.add(DataSource.toDataSource(urls[1]));
        startAudio(null).setPlaylist(p);

        // play(1) fails once and moves on to index 2, which plays, leaving errorCount at 1.
        play(1);
        assertEquals(1, service.errorCount);
        assertEquals(urls[2], service.getCurrentItem().url);
        assertTrue(service.isPlaying() && service.isStreaming());

        // When index 2 ends, ALL_TRACKS wraps to index 0, and the track played to its end resets
        // errorCount to 0.
        idleFor(DURATION + 10);
        assertEquals(0, service.errorCount);
        assertEquals(urls[0], service.getCurrentItem().url);
    }

    // ---- playlists from the manager, the audio cache ----

    @Test
    public void aMatchingPlaylistFromTheWorkerThreadIsTakenOverKeepingTheTrack() throws Exception {
        startAudio(null).setPlaylist(playlist("asset", TONES));
        play(1);
        // newer shares the helper's name with the service's playlist but puts tone_mid.wav first;
        // other is given an id of its own.
        final Playlist newer = playlist("asset", "tone_mid.wav", "tone_low.wav");
        final Playlist other = playlist("asset", TONES);
        other.id = "another";

        final Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(newer);
            AudioService.onPlaylistExpanded(other);
        });
        worker.start();
        worker.join();
        // The worker's calls only post to the main looper; nothing changes until the looper is
        // idled.
        assertNotSame(newer, service.getPlaylist());
        shadowOf(Looper.getMainLooper()).idle();

        // Only newer, whose id matches, is taken; the playing tone_mid.wav is found at its new
        // index 0 and the playing state carries over, while other is ignored.
        assertSame(newer, service.getPlaylist());
        assertEquals(0, newer.getCurrentIndex());
        assertEquals(AudioService.State.Playing, newer.playerState);
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadAndPlayLoadsTheSavedPlaylistThenPlays() throws Exception {
        final Playlist saved = playlist("asset", TONES);
        saved.id = "saved";
        // The manager loads from this same file name; PlaylistStore writes the saved playlist in
        // the form it reads.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio498746_playlist.json", 0))) {
            new Playlist.PlaylistStore(saved).write(out);
        }
        startAudio(null).setPlaylist(playlist("asset", TONES));

        final Intent load = Audio498746_PlaylistManager.createLoadIntent(app, "Audio498746_playlist.json");
        // The requested id "saved" differs from the service's current playlist, so the service
        // does not play but sends the pending load intent and stays stopped.
        command(new Intent(service.getPlayAction()).putExtra("com.bridefen.mobilelegend.extra.TRACK_INDEX", 1)
                .putExtra("com.bridefen.mobilelegend.extra.PLAYLIST_ID", "saved")
                .putExtra("com.bridefen.mobilelegend.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, 0)));
        assertTrue(service.isStopped());

        // The shadow application records the sent PendingIntent as a started service, which is
        // then run through a real manager.
        final Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Robolectric.buildService(Audio498746_PlaylistManager.class, sent).create().startCommand(0, 1);
        // The manager loads off the main thread, so this polls up to 100 times, 50 ms apart, about
        // 5 s, idling the looper so the result reaches the service.
        for (int i = 0; (i < 100) && !service.isPlaying(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("saved", service.getPlaylist().id);
        // Index 1 of the loaded playlist is tone_mid.wav, played once the playlist arrives.
        assertEquals("tone_mid.wav", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedCopyPlaysFromItsFileFromTheStoredPosition() throws Exception {
        final String url = "http://127.0.0.1/episode.mp3";
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A file name and the downloaded flag, plus the empty file created below, make the cache
        // report a local copy.
        cache.cache.setFilename(url, "episode.mp3");
        cache.setItemDownloaded(url, true);
        final File file = new File(cache.getFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Playback must start from this stored 1200 ms.
        cache.setPlaybackPosition(url, 1200);
        startAudio(cache).setPlaylist(playlist("file", url));

        play(0);
        // The player was given the local file path rather than the URL, so the service does not
        // count as streaming.
        assertTrue(sources.contains(DataSource.toDataSource(file.getPath())));
        assertFalse(service.isStreaming());
        assertNear(1200, service.getCurrentPosition());

        idleFor(300);
        // Pausing writes the position back to the cache; stopping after 200 ms more writes about
        // paused + 200.
        command(service.getPauseAction());
        final int paused = service.getCurrentPosition();
        assertEquals(paused, cache.getItem(url).playbackPosition);
        play(0);
        idleFor(200);
        command(service.getStopAction());
        assertNear(paused + 200, cache.getItem(url).playbackPosition);
    }

    // ---- helpers ----

    /** Creates the real service and registers its binder; the cache service is bound only when given. */
    private AudioService startAudio(AudioCacheService cache) {
        // Without a cache, binding to AudioCacheService is declared to fail, so the service runs
        // with none.
        final ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        if (cache == null) {
            shadowOf(app).declareComponentUnbindable(cacheName);
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, AudioCacheService.class), cacheName, cache.onBind(new Intent()));
        }
        // The service's binder is registered after it is created, so an activity built later binds
        // to this instance; idling runs the connection callbacks the binds posted.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Audio498746 launch(Intent intent) {
        startAudio(null);
        final Audio498746 a = Robolectric.buildActivity(Audio498746.class, intent).setup().get();
        deliver();
        return a;
    }

    /** Runs the main looper and hands each intent started for AudioService to the service. */
    private void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        // Handling an intent may post work or start new intents, so the looper is idled after each
        // and the loop runs until none are left; intents for other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void command(Intent intent) {
        // Every call passes flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action) {
        command(new Intent(action));
    }

    private void play(int index) {
        command(new Intent(service.getPlayAction()).putExtra("com.bridefen.mobilelegend.extra.TRACK_INDEX", index));
    }

    /**
     * The URLs double as titles and descriptions, and every playlist gets the same name, so
     * playlists built here share an id.
     */
    private Playlist playlist(String type, String... urls) {
        final String[] types = new String[urls.length];
        Arrays.fill(types, type);
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio498746/playlist_935540_763603_498746";
        builder.setTracks(urls, urls, urls, types);
        return builder.build();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Within 100 ms: the shadow clock may move a frame while the looper runs. */
    private static void assertNear(int expected, int actual) {
        assertTrue("expected about " + expected + " but was " + actual, (actual >= expected) && (actual < expected + 100));
    }

    private static String text(Audio498746 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
