/*
 * Drives the Audio498746 screen's context and options menus under Robolectric and checks what each
 * choice leads to: a ringtone, notification or alarm sound set from a track, the write-settings
 * and storage-permission detours, the refusals shown as toasts, and the share intents. A test
 * first picks an item built by menuItem and answers any dialog or permission request. runService
 * then takes the SetRingtoneService intent the screen started, runs it in a real service and waits
 * for its local broadcast. assertSoundIs reads the default sound back from the MediaStore and
 * compares its file with the expected bytes. setUp must run first: it binds both services, grants
 * access and clears the services started while the screen opens.
 */
package com.bridefen.mobilelegend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Setting a system sound, sharing and "go to current track" through the screen's menus. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Actions SetRingtoneService broadcasts on success and on failure; runService listens for both
     * and returns whichever arrives.
     */
    private static final String SET = "com.bridefen.mobilelegend.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.bridefen.mobilelegend.SetRingtoneService.ERROR";
    private Application app;
    /**
     * The screen under test, built fresh by setUp for each test.
     */
    private Audio498746 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache service is matched by an intent naming its class, so a bind call with that
        // intent gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // AudioService is matched by component name alone, and its binder comes from an onBind
        // call with the START action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent("com.bridefen.mobilelegend.audio.action.START")));
        // Mounted storage, write-settings access and the storage grant let a menu choice reach the
        // service; each test turns one of them off to reach a detour.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // setup() takes the activity to resumed, and idle() then runs the work it posted, so
        // startup is finished before services are cleared.
        activity = Robolectric.buildActivity(Audio498746.class).setup().get();
        idle();
        // Forgets the services started while the screen opened, so nextRingtoneIntent finds only
        // those a test causes.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void eachSoundIsSetFromTheTrackAsset() throws Exception {
        final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        final String[] FILES = app.getResources().getStringArray(R.array.Audio498746_track_files);
        // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm; the index group - 1
        // takes a different asset track for each group.
        for (int group = 1; group <= 3; group++) {
            assertTrue(activity.onContextItemSelected(menuItem(group, group - 1)));
            assertEquals(SET, runService());
            // RingtoneManager's types are 1, 2 and 4, so group 3 maps to 4. For example, group 2
            // with track 1 expects TYPE_NOTIFICATION under the Notifications folder, holding the
            // bytes of FILES[1].
            assertSoundIs((group == 3) ? 4 : group, FOLDERS[group - 1], FILES[group - 1], readAsset(FILES[group - 1]));
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedForAndTheFlowGoesOn() throws Exception {
        // With the WRITE_SETTINGS app-op off, the screen first shows a dialog that leads to the
        // settings screen.
        canWriteSettings(false);
        final ShadowActivity SHADOW = shadowOf(activity);

        // Back from the settings screen still without the permission: nothing is set
        activity.onContextItemSelected(menuItem(2, 0));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = SHADOW.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(Uri.parse("package:com.bridefen.mobilelegend"), request.intent.getData());
        // The positive button starts the system's write-settings screen for this package, with
        // request code 50.
        assertEquals(50, request.requestCode);
        // The result comes back canceled while the op is still off, so no SetRingtoneService
        // intent may follow.
        SHADOW.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(nextRingtoneIntent());

        // Granted on the settings screen: the sound is set on return
        activity.onContextItemSelected(menuItem(2, 0));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        request = SHADOW.getNextStartedActivityForResult();
        // Access is granted before the result arrives, as the user would grant it on that screen;
        // the sound from track 0, tone_low.wav, is then set.
        canWriteSettings(true);
        SHADOW.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(SET, runService());
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_low.wav",
                readAsset("tone_low.wav"));
    }

    @Test
    public void storagePermissionIsRequestedAndOnlyAGrantSetsTheSound() throws Exception {
        // Denied storage makes the screen request the permission before doing anything.
        shadowOf(app).denyPermissions(STORAGE);

        activity.onContextItemSelected(menuItem(3, 1));
        final ShadowActivity.PermissionsRequest REQUEST = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, REQUEST.requestedPermissions);
        // The storage request uses request code 3.
        assertEquals(3, REQUEST.requestCode);
        // A denial, then an interrupted request with no names or results, must both end without
        // starting the service.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        activity.onContextItemSelected(menuItem(3, 1));
        answerStorageRequest();
        assertNull(nextRingtoneIntent());

        activity.onContextItemSelected(menuItem(3, 1));
        // The grant is made before the answer is delivered, so it already holds when the answer
        // arrives.
        shadowOf(app).grantPermissions(STORAGE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(SET, runService());
        assertSoundIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_mid.wav",
                readAsset("tone_mid.wav"));
    }

    @Test
    public void remoteTrackIsFetchedOrTakenFromItsDownloadedCopy() throws Exception {
        final byte[] SERVED = {'R', 'I', 'F', 'F', 1, 2, 3};
        // Port 0 lets the system choose a free port. The handler serves SERVED at /remote.wav, and
        // the server answers any other path with 404.
        final HttpServer SERVER = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SERVER.createContext("/remote.wav", exchange -> {
            exchange.sendResponseHeaders(200, SERVED.length);
            exchange.getResponseBody().write(SERVED);
            exchange.close();
        });
        SERVER.start();
        // The URL carries the chosen port; the missing track swaps remote for missing in the same
        // URL.
        final String URL = "http://127.0.0.1:" + SERVER.getAddress().getPort() + "/remote.wav";
        try {
            // Track 0 is the served file and track 1 a file the server doesn't have.
            loadPlaylist("file", URL, URL.replace("remote", "missing"));
            activity.onContextItemSelected(menuItem(2, 0));
            assertEquals(SET, runService());
            // The sound keeps the file name from the URL, remote.wav, and holds exactly the served
            // bytes.
            assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "remote.wav", SERVED);
            // A file the server doesn't have: ERROR, and the ringtone stays unset
            activity.onContextItemSelected(menuItem(1, 1));
            assertEquals(ERROR, runService());
            // The failed download leaves the ringtone default unset, so it reads back as null.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        } finally {
            // Stopped in finally, so a failed assertion doesn't leave the port bound.
            SERVER.stop(0);
        }

        // With the server gone, the copy downloaded into the shared cache is used
        final byte[] DOWNLOADED = {'R', 'I', 'F', 'F', 9};
        final AudioCacheMap CACHE = AudioCacheService.getCache("audio_cache.dat");
        // Puts in the cache what a finished download leaves there: a file name for the URL, the
        // downloaded flag, and the file itself with its bytes.
        CACHE.setFilename(URL, CACHE.makeFilename(URL));
        CACHE.setDownloaded(URL, true);
        new File(CACHE.getDirectory()).mkdirs();
        Files.write(new File(CACHE.getFilePath(URL)).toPath(), DOWNLOADED);
        // Track 0 still points at the stopped server, so DOWNLOADED can only come from the cached
        // file.
        activity.onContextItemSelected(menuItem(3, 0));
        assertEquals(SET, runService());
        assertSoundIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "remote.wav", DOWNLOADED);
    }

    @Test
    public void theScreenRefusesStreamsRingtonesWithoutPhoneAndMissingStorage() {
        // Reports a device with no phone radio; choosing a ringtone (group 1) is then refused with
        // its own toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(menuItem(1, 0));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, an alarm is refused, and the toast names the kind of sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(menuItem(3, 0));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A playlist made only of a stream track; setting a notification sound from it is refused
        // with a toast naming the kind of sound.
        loadPlaylist("stream", "http://127.0.0.1:1/live");
        activity.onContextItemSelected(menuItem(2, 0));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // None of the three refusals starts the service.
        assertNull(nextRingtoneIntent());
    }

    @Test
    public void shareSendsTheListeningTextAndGoToCurrentShowsItsToast() {
        // Before any playlist is loaded, sharing from the options menu names the activity title.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        assertSent(activity.getString(R.string.listening_to, activity.getString(R.string.Audio498746_activity_title)));

        // Group 4 shares a track: index 1 is the asset track titled Middle tone.
        assertTrue(activity.onContextItemSelected(menuItem(4, 1)));
        assertSent(activity.getString(R.string.listening_to, "Middle tone"));

        loadPlaylist("file", "http://127.0.0.1:1/song.mp3");
        activity.onContextItemSelected(menuItem(4, 0));
        // A remote track's shared text is its title, a space and its URL.
        assertSent(activity.getString(R.string.listening_to, "Track 1 http://127.0.0.1:1/song.mp3"));

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        // With no current track, the go-to item answers with a toast only.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private static RoboMenuItem menuItem(int group, int index) {
        // The item id carries the track index and the group id the action, matching the values the
        // test reads back in onContextItemSelected.
        final RoboMenuItem ITEM = new RoboMenuItem(index);
        ITEM.setGroupId(group);
        return ITEM;
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED stands for
        // access not granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers as the system's permission dialog does; no results: interrupted */
    private void answerStorageRequest(int... results) {
        // The answer carries the name and result arrays that onRequestPermissionsResult receives;
        // empty arrays are how the platform reports an interrupted request.
        final Intent DATA = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                (results.length == 0) ? new String[0] : new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Takes the request intent the permission request started, and returns it canceled when
        // there are no results and OK otherwise.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                (results.length == 0) ? Activity.RESULT_CANCELED : Activity.RESULT_OK, DATA);
    }

    private static void idle() {
        // Runs the tasks due on the main looper, where local broadcasts and dialog callbacks are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The click's follow-up work is posted, so idle lets it run before the test checks.
        idle();
    }

    /** Runs the started service intent in the real service; its broadcast */
    private String runService() throws InterruptedException {
        // Returns the broadcast action, or null if none arrives within about five seconds (500
        // rounds of 10 ms).
        final Intent INTENT = nextRingtoneIntent();
        // A one-element array lets the anonymous receiver store the action.
        final String[] ACTION = new String[1];
        final IntentFilter FILTER = new IntentFilter(SET);
        FILTER.addAction(ERROR);
        // Adding CATEGORY_DEFAULT to the filter lets broadcasts that carry that category match.
        FILTER.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ACTION[0] = intent.getAction();
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(RECEIVER, FILTER);
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(SetRingtoneService.class, INTENT).create().startCommand(0, 1);
        // The service's work may finish on another thread; each round sleeps, then idles, so a
        // broadcast posted to the main looper gets delivered.
        for (int i = 0; (i < 500) && (ACTION[0] == null); i++) {
            Thread.sleep(10);
            idle();
        }
        // Unregistered so that a later call doesn't also collect into this receiver.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(RECEIVER);
        return ACTION[0];
    }

    /** The next intent started for SetRingtoneService */
    private Intent nextRingtoneIntent() {
        Intent intent;
        do {
            // Started services come out in order. Intents for other services are taken and
            // dropped, and the loop returns null once the queue is empty.
            intent = shadowOf(app).getNextStartedService();
        } while ((intent != null) && !SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The default sound of the type is a MediaStore entry of that kind, its file holds the bytes */
    private void assertSoundIs(int type, String folder, String name, byte[] bytes) throws Exception {
        // The URI the service stored as the default for this type.
        final Uri DEFAULT = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor entry = app.getContentResolver().query(DEFAULT, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            // The DATA column holds the file's path on storage.
            final File FILE = new File(entry.getString(0));
            // The MediaStore picks a unique file name: the track's name with a suffix
            assertEquals(folder, FILE.getParentFile().getName());
            // Compares the name stem before the last dot: for tone_low.wav the file name must
            // begin with tone_low.
            assertTrue(FILE.getName().startsWith(name.substring(0, name.lastIndexOf('.'))));
            // Marked as that kind of sound alone: the types are the flags 1, 2 and 4
            assertEquals(type, entry.getInt(1) + 2 * entry.getInt(2) + 4 * entry.getInt(3));
            // The stored file must hold exactly the expected bytes.
            assertArrayEquals(bytes, Files.readAllBytes(FILE.toPath()));
        }
    }

    private void assertSent(String text) {
        final Intent SENT = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, SENT.getAction());
        assertEquals("text/plain", SENT.getType());
        // A share is a plain-text SEND intent whose text is the listening message.
        assertEquals(text, SENT.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static byte[] readAsset(String name) throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        return Files.readAllBytes(Paths.get("src/main/assets", name));
    }

    /** Hands the screen tracks "Track 1"... as the playlist manager announces a loaded playlist */
    private void loadPlaylist(String type, String... files) {
        final Playlist.Builder BUILDER = new Playlist.Builder(activity);
        final String[] TITLES = new String[files.length];
        final String[] TYPES = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            TITLES[i] = "Track " + (i + 1);
            TYPES[i] = type;
        }
        BUILDER.name = "Audio498746/test";
        // Descriptions stay null, and every track gets the same type, so a playlist built here is
        // all files or all streams.
        BUILDER.setTracks(files, TITLES, new String[files.length], TYPES);
        Audio498746_PlaylistManager.setCurrentPlaylist(BUILDER.build());
        // The playlist-loaded action the screen listens for, sent with CATEGORY_DEFAULT.
        final Intent LOADED = new Intent("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_LOADED");
        LOADED.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(LOADED);
        // Local broadcasts are delivered on the main looper, so idle lets the screen take the
        // playlist before the test goes on.
        idle();
    }
}
