/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * plays them through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies. onStart binds both services and registers the local broadcast receivers, and onStop
 * saves, unbinds and unregisters them, so connections and receivers exist only between those two
 * calls. The playlist is built directly from string-array resources, or comes from the playlist
 * manager service, whose load and expand results arrive through PlaylistManagerReceiver and
 * replace the shared playlist field. Service broadcasts drive the seek bar, time labels and title,
 * and a background task matches each track's cache state against the files on storage.
 */
package com.bridefen.mobilelegend;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio activity
 */
public class Audio498746 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean DEFAULT_ENABLED = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the "material" style name.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar swatch color received in onToolbarSwatchReady, painted as the controls bar
     * background; a swatch of -1 never reaches this field.
     */
    private int toolbarSwatchColor;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * rebuilt. A null or empty field hides its heading, separator line and text in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured on save only while
     * the dialog is up, reapplied after the description is laid out, and reset to 0 by
     * showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; it stays null until that dialog has
     * been created, which is why every reader checks it.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched while the progress dialog is up. It must be set before
     * showDialog(3), because onPrepareDialog starts the fetch from it. It is cleared when the
     * result is shown, the fetch is cancelled or the asset cannot be opened, and it is parcelled
     * into the saved state.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last track whose info fetch came back with nothing. isNewFailedUrl compares
     * against it so a URL that already failed is not fetched again. It is saved and restored under
     * the LastBad7Html key; volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist is built by the playlist manager service rather than straight from
     * resources. It decides how onCreate loads, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection and refreshAdapter start track 0 if no autoplay track was
     * requested; each clears it after acting on it.
     */
    private boolean pendingRefresh;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when refreshNeeded was true as the menu was built;
     * startRefreshIcon and stopRefreshIcon swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run once the menu exists: startRefreshIcon sets it
     * while refreshMenuItem is still null, and onCreateOptionsMenu starts the spinner when it sees
     * it. It is saved across recreation.
     */
    private boolean refreshIconActive;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable when the
     * playlist comes from the manager.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it.
     * onCreate uses the restored value to choose a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed; share
     * text uses it to look up the activity title.
     */
    int activityIndex = -1;
    /**
     * Destination (1 ringtone, 2 notification sound, 3 alarm sound) and track index kept while a
     * permission prompt or the system settings screen is open. -1 means nothing is pending, and
     * each outcome of the prompts resets both fields.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Single toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Tint colors for the player controls, starting as translucent white (alpha 0xDF).
     * applyToolbarColors replaces them from the toolbar theme: defaultColor paints active controls
     * and text, accentColor the dimmed look of an inactive shuffle or repeat indicator.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only when onServiceConnected runs. serviceBindRequested marks a
     * bindService call already made, so onStart does not bind a second time while the connection
     * is pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Bound playback service; null before the connection and after onDestroy, which is why every
     * use checks it.
     */
    private AudioService audioService;
    /**
     * Bound cache service. While it is null, download and delete requests are sent as startService
     * intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so it is true as soon as the bind is accepted, before
     * onServiceConnected runs.
     */
    private boolean cacheServiceBound;
    private CacheObserver cacheObserver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receivers registered in onStart and unregistered in onStop; a null field means not
     * registered, which is what onStart tests before registering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cached control views; playButton and pauseButton are looked up again by
     * updatePlayPauseButtons when null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Feature switches for the entries of the track context menu and the share action bar button;
     * all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Phase of the paused-time blink; the blink runnable applies it and then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity; dialog work from fetch
     * callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display was found.
     */
    private int rotation = -1;
    /**
     * Playlist shown in the list. It is replaced by a loaded or expanded playlist, or by the
     * service's own instance when the two match, so the adapter and the service are updated
     * whenever it changes.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once a playlist
     * and the service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels the current one.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Text last shown as the track title, including status and error messages. It is saved across
     * recreation and compared with the no_track string to tell whether a real title is showing.
     */
    private String statusText;

    /**
     * Completes setup when the playback service connects: shows its state, reconciles the two
     * playlists, then applies any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Reads the service object out of the local binder's reference; this cast only holds
            // for the in-process service bound in onStart.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the controls show the service's current
            // track, position and buttons at once.
            refreshPlaybackUi();

            // A paused service on this playlist makes the elapsed time blink, matching what the
            // Paused broadcast does.
            if ((audioService != null) && isServicePlayingPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                startTimeBlink();
            }

            // Nothing is reconciled until a playlist exists; a playlist that arrives later is
            // handed to the service by the manager receiver.
            if ((playlist != null) && (audioService != null)) {
                final Playlist SERVICE_PLAYLIST = audioService.getPlaylist();

                // A service holding a non-empty playlist keeps it, and this activity adopts it
                // only when it matches; a service with a null or empty playlist is given this one.
                if ((SERVICE_PLAYLIST != null) && (SERVICE_PLAYLIST.size() != 0)) {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.matches(SERVICE_PLAYLIST)) {
                        // After this assignment the list and the service share one Playlist
                        // object, so the service's current index and shuffle order show in the
                        // list directly.
                        playlist = SERVICE_PLAYLIST;
                        // Clears the service's error count and forced-replay flag, as every path
                        // here that hands the service a playlist or starts a track does.
                        audioService.errorCount = 0;
                        audioService.setForcedReplay(false);

                        final PlaylistAdapter ADAPTER = (PlaylistAdapter) recyclerView.getAdapter();

                        if (ADAPTER != null) {
                            ADAPTER.setPlaylist(SERVICE_PLAYLIST);
                        }
                    }
                } else {
                    // The service starts from this activity's playlist, including its current
                    // index and modes.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setForcedReplay(false);
                }

                // An autoplay track wins over pendingRefresh. Each is consumed once, so a later
                // reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the saved shuffle and repeat modes rather than the service's
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Makes the cache service use the shared audio_cache.dat file, merges this activity's own
     * cache file into it, then starts a cache sync.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the playback service: the service object comes from the local
            // binder's reference.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            final AudioCacheService CACHE_SERVICE = audioCacheService;

            // When a cache object is open under another key, a null or empty key is replaced with
            // switchToCache(..., true), while a named key is first saved and closed, then switched
            // with false. With no cache object at all the switch uses false. Nothing happens when
            // audio_cache.dat is already current.
            if ("audio_cache.dat".length() > 0) {
                if (CACHE_SERVICE.cache != null) {
                    if (!"audio_cache.dat".equals(CACHE_SERVICE.currentKey)) {
                        if ((CACHE_SERVICE.currentKey == null)
                                || (CACHE_SERVICE.currentKey.length() <= 0)) {
                            CACHE_SERVICE.switchToCache("audio_cache.dat", true);
                        } else {
                            // Save the open cache before switching to the shared one
                            CACHE_SERVICE.saveCache(CACHE_SERVICE.currentKey);
                            CACHE_SERVICE.closeCache(CACHE_SERVICE.currentKey);
                            CACHE_SERVICE.switchToCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    CACHE_SERVICE.switchToCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared cache
            if ("Audio498746_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(CACHE_SERVICE, "Audio498746_cache.dat")
                    && !"Audio498746_cache.dat".equals(CACHE_SERVICE.currentKey)) {
                // AudioCacheLoader is asked to merge the per-activity file into the current cache
                // and then delete it; the request is skipped when isNotFound reports the file
                // absent or it is itself the open cache.
                final Intent INTENT = new Intent(CACHE_SERVICE, AudioCacheLoader.class);

                INTENT.putExtra("com.bridefen.mobilelegend.extra.FILENAME", "Audio498746_cache.dat");
                INTENT.putExtra("com.bridefen.mobilelegend.extra.MERGE_AND_DELETE", true);
                CACHE_SERVICE.startService(INTENT);
            }

            // This is the first moment the cache service exists; startCacheSync still does nothing
            // until a playlist is also present.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes the next onStart bind again.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            // The flag flips after each tick, so the first tick after startTimeBlink hides the
            // label and the next one shows it.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second while the service plays. It reschedules
     * itself only while isPlaying is true, so pausing ends the loop, and refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the bar is still given -1,
                    // which a ProgressBar clamps to 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling on the seek bar ties the next tick to that view; onStop nulls
                    // the field, which stops the loop at its next run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs in this order: controls and listeners, the list, the activity index, restored
        // state, the autoplay request, the playlist source, then volume stream, ads and colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio498746_activity_title);

        // The controls bar is a stub inflated from music_controls; NO_ID leaves the inflated root
        // with the id its own layout gives it, which onToolbarSwatchReady looks up.
        ViewStub vs = findViewById(R.id.music_controls);

        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Every control is optional in the layout; a missing one just gets no listener.
        playButton = findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }
        // The list must exist in the layout; it is used without a null check here and in many
        // methods below.
        recyclerView = findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView itself, which lets it skip relayout of its
        // parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // compute and save this activity's index
        if (activityIndex == -1) {
            // Looks this class up by full name. Example: with entries {"Main", "Audio498746"} and
            // package p, "p.Audio498746" matches at i = 1; with no match the loop ends at i ==
            // len, which becomes -1.
            final String[] activityClassNames
                    = getResources().getStringArray(R.array.activity_000_classes);
            final String THIS_CLASS_NAME = getClass().getName();
            final String PREFIX = getPackageName() + '.';
            final int len = activityClassNames.length;
            int i = 0;

            for (; i < len; i++) {
                if (THIS_CLASS_NAME.equals(PREFIX + activityClassNames[i])) {
                    break;
                }
            }

            if (i >= len) {
                i = -1;
            }

            activityIndex = i;
        }

        // Also true when a fetch was under way at save time, so the reloaded playlist is requested
        // with a max age of 0.
        boolean wasShowingInfo = false;

        if (savedInstanceState != null) {
            // The key names read here must match those written in onSaveInstanceState exactly; a
            // missing key yields null, false or the given default.
            wasShowingInfo = showingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowingInfo = (gettingTrackInfoItem != null) || wasShowingInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status or error message is put back on the title right away.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the spinner request and menu flags so onCreateOptionsMenu rebuilds the
            // refresh item the way it was.
            refreshIconActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // -1 means no track was requested. A recreated screen doesn't start the track again.
        if ((intent != null) && (savedInstanceState == null)) {
            // getIntExtra yields -1 when the extra is absent, which means no autoplay; only a
            // fresh launch reads it, so recreation does not start the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset before any load, so only explicit requests start track 0.
        pendingRefresh = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so this branch only sets the flags and, during an expand, the spinner.
        if (!Audio498746_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 0 when the info dialog was showing or being fetched, otherwise one
                // day: 1000 × 60 × 60 × 24 = 86,400,000 ms. The answer arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist((showingTrackInfo || wasShowingInfo) ? 0L : (1000L * 60L * 60L * 24L));
            } else {
                // Build the playlist directly from the track resources
                final Playlist.Builder BUILDER = new Playlist.Builder(this);

                // Same name that expandPlaylist gives its builder, so both paths describe the same
                // playlist.
                BUILDER.name = "Audio498746/playlist_935540_763603_498746";
                BUILDER.source = Playlist.Builder.Source.RESOURCES;

                final Resources RESOURCES = getResources();

                BUILDER.setTracks(RESOURCES.getStringArray(R.array.Audio498746_track_files),
                        RESOURCES.getStringArray(R.array.Audio498746_track_titles),
                        RESOURCES.getStringArray(R.array.Audio498746_track_descriptions),
                        RESOURCES.getStringArray(R.array.Audio498746_track_types));
                // Modes come from the saved preferences so the list starts in the user's last
                // shuffle and repeat setting.
                BUILDER.updateMode = Playlist.UpdateMode.AUTOMATIC;
                BUILDER.shuffleMode = getShuffleMode();
                BUILDER.repeatMode = getRepeatMode();
                BUILDER.className = getClass().getName();
                playlist = BUILDER.build();
                // Attaches the list; audioService is still null here, so autoplay waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {

            // Only a fresh start recomputes the flags; a recreated activity keeps the values
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);

                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner when the running job is an expand rather than a load.
            if (Audio498746_PlaylistManager.isExpanding(this)) {
                startRefreshIcon();
            }
        }

        // The hardware volume keys then change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If we have an ad banner, load it now
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The banner is loaded into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadBanner(this, contentAdLayout);

        // getDefaultDisplay may return null, so rotation stays -1 in that case.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive both colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets the layout of the activity
     */
    @Override
    protected void setContentView() {
        // The audio layout must contain the recycler, the music_controls stub and the
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Destroys the activity
     */
    @Override
    protected void onDestroy() {

        // The fetch is cancelled and both references dropped so no info work stays tied to this
        // instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        // Later uses of audioService from pending callbacks then see null and skip their work.
        audioService = null;

        // call base method
        super.onDestroy();
    }

    /**
     * Retains the activity configuration
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is handing over state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {

        // call base method
        super.onSaveInstanceState(savedState);

        // Written only while a fetch is under way; onCreate treats its presence as a sign the info
        // dialog was in use.
        if (gettingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        // Both are saved every time, even when null, so a restored value never survives from an
        // older save.
        savedState.putString("LastBad7Html", lastFailedUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is up; otherwise
        // nothing is stored and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View SV = trackInfoView.findViewById(R.id.scrollview);

            if (SV != null) {
                trackInfoScrollY = SV.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshIconActive and refreshNeeded let onCreateOptionsMenu rebuild the refresh item and
        // its spinner after recreation.
        savedState.putBoolean("StartProgressWhenActionReady", refreshIconActive);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Restores the activity state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {

        // call base method
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Hook for doing work just before the activity goes to the background
     * because of a user choice
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the Back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resumes the activity
     */
    @Override
    protected void onResume() {

        // call base method
        super.onResume();
    }

    /**
     * Pauses the activity
     */
    @Override
    protected void onPause() {

        // call base method
        super.onPause();

        // Stores the list position, player state and current track each time the screen leaves the
        // foreground; refreshAdapter scrolls back to the stored position.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Starts the activity
     */
    @Override
    protected void onStart() {

        // call base method
        super.onStart();

        // Read on every start so a changed preference takes effect when the screen comes back.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // serviceBound covers a live connection and serviceBindRequested one still pending;
        // together they keep onStart from binding twice.
        if (!serviceBound) {

            if (!serviceBindRequested) {
                serviceBindRequested = true;

                // The START action with BIND_AUTO_CREATE creates the service when needed; the
                // binding lasts until onStop unbinds.
                final Intent SERVICE_INTENT = new Intent("com.bridefen.mobilelegend.audio.action.START", null,
                        this, AudioService.class);

                SERVICE_INTENT.putExtra("com.bridefen.mobilelegend.extra.PLAYER_TYPE", 0);
                bindService(SERVICE_INTENT, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // bindService returns false when the bind is refused; the flag then stays false and
            // the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so they only receive broadcasts sent inside
        // this app's process.
        if (audioServiceReceiver == null) {
            final IntentFilter FILTER = new IntentFilter("com.bridefen.mobilelegend.broadcast.STATE_CHANGED");

            FILTER.addAction("com.bridefen.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED");
            FILTER.addAction("com.bridefen.mobilelegend.broadcast.POSITION_CHANGED");
            FILTER.addAction("com.bridefen.mobilelegend.broadcast.TRACK_CHANGED");
            FILTER.addAction("com.bridefen.mobilelegend.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT to the filters lets intents that carry that category still
            // match.
            FILTER.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, FILTER);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter FILTER = new IntentFilter("com.bridefen.mobilelegend.SetRingtoneService.RINGTONE_SET");

            FILTER.addAction("com.bridefen.mobilelegend.SetRingtoneService.ERROR");
            FILTER.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, FILTER);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter FILTER = new IntentFilter(
                    "com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_LOADED");

            FILTER.addAction("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            FILTER.addAction("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            FILTER.addAction("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            FILTER.addAction("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.ERROR");
            FILTER.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, FILTER);
            }
        }

        // Also brings the controls up to date when the connection survived from an earlier start.
        refreshPlaybackUi();
    }

    /**
     * Stops the activity
     */
    @Override
    protected void onStop() {

        // call base method
        super.onStop();


        // Expandable playlists are saved on every stop unless the manager is already saving or
        // expanding one, which would write the file anyway.
        if (playlistExpandable) {
            // If a save or expand isn't already in progress,
            // save the playlist now.
            if (!Audio498746_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task keeps a reference to this activity; cancelling it makes its loop stop
        // between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets serviceBindRequested so the next onStart binds again. A bind still
        // waiting for its connection is undone too.
        if (serviceBound || serviceBindRequested) {
            // Unbinding also undoes a bind still waiting for its connection, so no late
            // onServiceConnected reaches a stopped activity.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onServiceDisconnected is not called for an explicit unbind, so the flag is cleared here.
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes later calls look them up again; a null trackTitleView also
        // makes refreshPlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The spinner stops with the screen; refreshIconActive is cleared too, so it does not
        // restart on its own.
        stopRefreshIcon();
    }

    /**
     * Gives the activity a chance to adjust its view if the user changed
     * the default toolbar swatches
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {

        // -1 means no toolbar swatch, so the controls bar keeps its laid-out background; the
        // accent swatch is still applied below.
        if (toolbarSwatch != -1) {
            toolbarSwatchColor = toolbarSwatch;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // An accent swatch of -1 makes applyToolbarColors derive colors from the toolbar theme.
        applyToolbarColors(accentSwatch);
    }

    /**
     * Prepares the options menu for display
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio items always reflect the saved
        // modes.
        final MenuItem SHUFFLE_ITEM = menu.findItem(R.id.shuffle_mode);

        if (SHUFFLE_ITEM != null) {
            final SubMenu SUB_MENU = SHUFFLE_ITEM.getSubMenu();

            if (SUB_MENU != null) {
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on item.
                final int SELECTED_ID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem ITEM = SUB_MENU.findItem(SELECTED_ID);

                if (ITEM != null) {
                    ITEM.setChecked(true);
                }
            }
        }

        final MenuItem REPEAT_ITEM = menu.findItem(R.id.repeat_mode);

        if (REPEAT_ITEM != null) {
            final SubMenu SUB_MENU = REPEAT_ITEM.getSubMenu();

            if (SUB_MENU != null) {
                final Playlist.RepeatMode REPEAT_MODE = getRepeatMode();
                // OFF and any mode without its own case check repeat off.
                int selectedId = R.id.repeat_mode_off;

                switch (REPEAT_MODE) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem ITEM = SUB_MENU.findItem(selectedId);

                if (ITEM != null) {
                    ITEM.setChecked(true);
                }
            }
        }

        // call base method
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Creates the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater INFLATER = getMenuInflater();

        // The share and refresh items are removed or kept after inflation depending on the flags.
        INFLATER.inflate(R.menu.audio_list_options_menu, menu);

        // With the share button enabled, the item is forced onto the action bar with the share
        // icon.
        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need it; a spinner requested before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshIconActive) {
                startRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(INFLATER, menu, false);
    }

    /**
     * Called when an option menu item has been selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final Intent ACTIVITY_INTENT;
        // Items handled here set retVal; an unhandled item goes to the base class, and its false
        // result makes this method return false.
        boolean retVal = false;
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.goto_current_track: {
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt from resources.
                savePlaylistState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            }

            case R.id.share: {
                // Share text falls back in three steps: the service's now-playing text with a
                // shareable URL, else the local current item, else the listening_to text with the
                // activity title.
                String sharingTitle = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        sharingTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if ((item != null) && item.isUrlShareable()) {
                        // The URL is appended after a single space when a title is already
                        // present, or alone otherwise.
                        if (sharingTitle.length() > 0) {
                            sharingTitle = sharingTitle + ' ';
                        }

                        sharingTitle = sharingTitle + item.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sharingTitle = getListeningText(playlist.getCurrentItem());
                }

                // Ensures the shared text is never empty.
                if (sharingTitle.length() == 0) {
                    sharingTitle = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }

                // ACTION_SEND with a text/plain type hands the text to any app that accepts shared
                // text.
                final Intent INTENT = new Intent(Intent.ACTION_SEND);

                INTENT.setType("text/plain");
                INTENT.putExtra(Intent.EXTRA_TEXT, sharingTitle);
                startActivity(INTENT);
                retVal = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as an intent to the service's own class with its stop action.
                    ACTIVITY_INTENT = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(ACTIVITY_INTENT);
                }

                retVal = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                // Menu shuffle changes pass no message, so no toast appears; retVal stays false,
                // so the item also reaches the base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }

                break;
            }

            default:
                break;
        }

        if (!retVal) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Called when a context menu is created
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id carries the track index and its group id the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them the same
        // way.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem AUDIO_ITEM = playlist.getItem(index);

            // Without an item only the generic header is shown and the info entry is left out.
            if (AUDIO_ITEM != null) {
                menu.setHeaderTitle(AUDIO_ITEM.title);

                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles selection of a context menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index given in onCreateTrackContextMenu.
        int index = item.getItemId();

        if (index == -1) {
            return (super.onContextItemSelected(item));
        }

        // Group 6 is handled before the switch and always consumes the item.
        final int GROUP_ID = item.getGroupId();

        // Track info
        if (GROUP_ID == 6) {
            // Dialog 3 is only a spinner; onPrepareDialog starts the fetch from
            // gettingTrackInfoItem, so that field is set before showDialog.
            if (playlist != null) {
                final AudioItem AUDIO_ITEM = playlist.getItem(index);

                if (AUDIO_ITEM != null) {
                    final boolean LIVE_STREAM = AUDIO_ITEM.type.isLiveStream();

                    gettingTrackInfoItem = AUDIO_ITEM;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (GROUP_ID) {
            case 1: {
                // Setting a sound needs WRITE_SETTINGS first. When it is granted,
                // handleStoragePermission checks storage next; otherwise the user is sent to
                // system settings and onActivityResult resumes the flow.
                if (ringtoneMenuEnabled) {

                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        handleWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {

                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        handleWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {

                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        handleWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            }

            case 4: {
                // Share builds the text from the chosen track instead of the playing one, with the
                // same activity-title fallback.
                Intent intent = null;

                if (shareMenuEnabled) {
                    if (playlist != null) {
                        final AudioItem AUDIO_ITEM = playlist.getItem(index);

                        if (AUDIO_ITEM != null) {
                            String sharingTitle = getListeningText(AUDIO_ITEM);

                            if (sharingTitle.length() == 0) {
                                sharingTitle = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharingTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                // Disabled sharing or a failed lookup ends at the return true after the switch.
                break;
            }

            // Download and play
            case 11: {
                // Queues a download whose completion starts playback through a PendingIntent; live
                // streams and items that are not cacheable are ignored.
                if (playlist != null) {
                    final AudioItem AUDIO_ITEM = playlist.getItem(index);

                    if ((AUDIO_ITEM != null) && AUDIO_ITEM.isCacheable() && !AUDIO_ITEM.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so requests for different tracks are not merged into one.
                        final int REQUEST_CODE = RequestCodes.next();
                        final Playlist PLAYLIST = playlist;
                        final String TITLE = AUDIO_ITEM.title;
                        final Intent PLAY_INTENT = new Intent("com.bridefen.mobilelegend.audio.action.PLAY",
                                null, this, AudioService.class);

                        PLAY_INTENT.putExtra("com.bridefen.mobilelegend.extra.TRACK_INDEX", index);
                        PLAY_INTENT.putExtra("com.bridefen.mobilelegend.extra.PLAYER_TYPE", 0);

                        if (PLAYLIST != null) {
                            PLAY_INTENT.putExtra("com.bridefen.mobilelegend.extra.PLAYLIST_ID", PLAYLIST.id);
                        }

                        // The play request also carries the manager's action prefix, the track
                        // title and a pending load intent for Audio498746_playlist.json.
                        PLAY_INTENT.putExtra("com.bridefen.mobilelegend.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio498746_PlaylistManager.getActionPrefix());

                        if ((TITLE != null) && !TITLE.isEmpty()) {
                            PLAY_INTENT.putExtra("com.bridefen.mobilelegend.extra.TITLE", TITLE);
                        }

                        final Intent LOAD_INTENT = Audio498746_PlaylistManager.createLoadIntent(this,
                                "Audio498746_playlist.json");

                        PLAY_INTENT.putExtra("com.bridefen.mobilelegend.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), LOAD_INTENT, 0));

                        final PendingIntent PENDING_PLAY = PendingIntent.getService(this, REQUEST_CODE,
                                PLAY_INTENT, 0);

                        if (PENDING_PLAY != null) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URL and
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(AUDIO_ITEM.url, false, true, PENDING_PLAY);
                            } else {
                                final Intent DOWNLOAD_INTENT = new Intent(
                                        "com.bridefen.mobilelegend.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                DOWNLOAD_INTENT.putExtra("com.bridefen.mobilelegend.extra.FROM_URI", AUDIO_ITEM.url);
                                DOWNLOAD_INTENT.putExtra("com.bridefen.mobilelegend.extra.AUTOPLAY", true);
                                DOWNLOAD_INTENT.putExtra("com.bridefen.mobilelegend.extra.AUTOPLAY_INTENT",
                                        PENDING_PLAY);
                                startService(DOWNLOAD_INTENT);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                // The item is always consumed, even when nothing was queued.
                return true;
            }

            // Download
            case 12: {
                if (playlist != null) {
                    final AudioItem AUDIO_ITEM = playlist.getItem(index);

                    if ((AUDIO_ITEM != null) && AUDIO_ITEM.isCacheable() && !AUDIO_ITEM.type.isLiveStream()) {
                        // Download only, without autoplay; the intent path sends AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadNow(AUDIO_ITEM.url);
                            return true;
                        }

                        final Intent DOWNLOAD_INTENT = new Intent(
                                "com.bridefen.mobilelegend.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        DOWNLOAD_INTENT.putExtra("com.bridefen.mobilelegend.extra.FROM_URI", AUDIO_ITEM.url);
                        DOWNLOAD_INTENT.putExtra("com.bridefen.mobilelegend.extra.AUTOPLAY", false);
                        startService(DOWNLOAD_INTENT);
                        return true;
                    }
                }

                return true;
            }

            // Cancel download
            case 13: {
                // Only a download that is still QUEUED or DOWNLOADING can be cancelled; the
                // request goes to FileDownloader with the current cache key and a timestamp.
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem AUDIO_ITEM = playlist.getItem(index);

                    if (AUDIO_ITEM != null) {
                        final AudioCacheService CACHE_SERVICE = audioCacheService;
                        final String URL = AUDIO_ITEM.url;

                        if ((CACHE_SERVICE.cache != null) && (URL != null) && (URL.length() > 0)) {
                            final CacheItem.State STATE = CACHE_SERVICE.cache.getState(URL);

                            if ((STATE == CacheItem.State.QUEUED) || (STATE == CacheItem.State.DOWNLOADING)) {
                                final Intent CANCEL_INTENT = new Intent(
                                        "com.bridefen.mobilelegend.FileDownloader.action.CANCEL",
                                        null, CACHE_SERVICE.getApplicationContext(), FileDownloader.class);

                                CANCEL_INTENT.putExtra("com.bridefen.mobilelegend.extra.FROM_URI", URL);
                                CANCEL_INTENT.putExtra("com.bridefen.mobilelegend.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                CANCEL_INTENT.putExtra("com.bridefen.mobilelegend.extra.AUDIO_CACHE_FILENAME",
                                        CACHE_SERVICE.currentKey);
                                CACHE_SERVICE.startService(CANCEL_INTENT);
                                return true;
                            }
                        }
                    }
                }

                return true;
            }

            // Play
            case 14:
            // Both group ids start the same track through playTrack.
            case 15: {
                playTrack(index);

                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause
            case 16: {
                // Pause acts only when the service holds this playlist and the index is its
                // current track; otherwise the item is consumed with no effect.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setForcedReplay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }

                return true;
            }

            // Stop
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setForcedReplay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }

                return true;
            }

            // Rewind to the start
            case 18: {
                // Resets the stored playback position of the track to 0; if it is the service's
                // current track the player also seeks to 0. The list is redrawn so the rows
                // reflect the change.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setForcedReplay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUrl(index), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUrl(index), 0);
                        changed = true;
                    }

                    // Only a change triggers a redraw.
                    if (changed) {
                        final RecyclerView.Adapter ADAPTER = recyclerView.getAdapter();

                        if (ADAPTER != null) {
                            ADAPTER.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                return true;
            }

            // Delete the downloaded file
            case 19: {
                // Deletes the downloaded copy directly when the cache service is bound, or through
                // a DELETE intent otherwise.
                if (playlist != null) {
                    final AudioItem AUDIO_ITEM = playlist.getItem(index);

                    if (AUDIO_ITEM != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(AUDIO_ITEM.url);
                            return true;
                        }

                        final Intent DELETE_INTENT = new Intent("com.bridefen.mobilelegend.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        DELETE_INTENT.putExtra("com.bridefen.mobilelegend.extra.FROM_URI", AUDIO_ITEM.url);
                        startService(DELETE_INTENT);
                        return true;
                    }
                }

                return true;
            }

            default:
                return (super.onContextItemSelected(item));
        }
        // Reached only by the ringtone, notification, alarm and share groups when their feature
        // flag is off or nothing was shared.
        return true;
    }

    /**
     * Callback that is invoked when a player control is clicked
     */
    @Override
    public void onClick(View view) {

        // Buttons are told apart by view id; ids without a branch are ignored.
        if (view != null) {
            final int ID = view.getId();

            if (ID == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this activity's playlist and starts at its
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    final Intent ACTIVITY_INTENT
                            = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    ACTIVITY_INTENT.putExtra("com.bridefen.mobilelegend.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    ACTIVITY_INTENT.putExtra("com.bridefen.mobilelegend.extra.PLAYER_TYPE", 0);
                    startService(ACTIVITY_INTENT);

                    final String EVENT = getEventPrefix();
                    final String ACTIVITY_TITLE = getActivityTitleForAnalytics();
                }
            } else if (ID == R.id.pause) {
                if (audioService != null) {
                    final Intent ACTIVITY_INTENT = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    startService(ACTIVITY_INTENT);
                }
            } else if (ID == R.id.stop) {
                if (audioService != null) {
                    final Intent ACTIVITY_INTENT = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(ACTIVITY_INTENT);
                }
            } else if (ID == R.id.prev) {

                // While the service plays this playlist it moves the track itself; otherwise only
                // the local current index moves and the list redraws, without starting playback.
                if (isServicePlayingPlaylist()) {
                    final Intent ACTIVITY_INTENT = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());

                    startService(ACTIVITY_INTENT);
                } else if (playlist != null) {
                    // The list redraws so the new current row is marked.
                    playlist.previous();

                    final RecyclerView.Adapter ADAPTER = recyclerView.getAdapter();

                    if (ADAPTER != null) {
                        ADAPTER.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (ID == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    final Intent ACTIVITY_INTENT = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());

                    startService(ACTIVITY_INTENT);
                } else if (playlist != null) {
                    // MANUAL tells the playlist the move was asked for by the user.
                    playlist.next(Playlist.Advance.MANUAL);

                    final RecyclerView.Adapter ADAPTER = recyclerView.getAdapter();

                    if (ADAPTER != null) {
                        ADAPTER.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (ID == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (ID == R.id.indicator_repeat) {
                final Playlist.RepeatMode REPEAT_MODE = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, toasting
                // each new mode.
                switch (REPEAT_MODE) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Callback that is invoked when a track is tapped
     */
    @Override
    public void onTrackClick(int index) {

        // A negative index carries no track and is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        final String EVENT = getEventPrefix();
        final String ACTIVITY_TITLE = getActivityTitleForAnalytics();
    }

    /**
     * Creates the specified dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 a spinner while it is fetched. Managed dialogs
        // are created once and then only prepared, so the content is filled in onPrepareDialog.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or back clears the flag, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                final ProgressDialog PROGRESS_DIALOG = new ProgressDialog(this);

                PROGRESS_DIALOG.setMessage(getString(R.string.getting_track_info));
                PROGRESS_DIALOG.setIndeterminate(true);
                PROGRESS_DIALOG.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during a fetch stops the task and removes the dialog so the
                        // next showDialog(3) builds it anew; without a running task the dialog is
                        // only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = PROGRESS_DIALOG;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return (dialog);
    }

    /**
     * Prepares the specified dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // call base method
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) shows its heading,
        // separator and text only when its field is non-empty, and hides all three otherwise.
        if (id == 2) {

            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    // An empty title falls back to track_has_no_title.
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // heading, separator and tv are reused for each section in turn.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView SCROLL_VIEW
                                = trackInfoView.findViewById(R.id.scrollview);

                        if (SCROLL_VIEW != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // a ScrollView clamps scrollTo to its current content, so an earlier
                            // call could stop short.
                            SCROLL_VIEW.post(new Runnable() {
                                @Override
                                public void run() {
                                    SCROLL_VIEW.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Each branch either starts a task whose receiver calls showTrackInfo, or shows or
            // removes the dialog itself.
            final AudioItem AUDIO_ITEM = gettingTrackInfoItem;

            if (AUDIO_ITEM != null) {

                // Live streams ask for stream status; other tracks read metadata from a bundled
                // asset or from their URL.
                if (AUDIO_ITEM.type.isLiveStream()) {
                    // A URL that failed last time is not fetched again; the dialog opens with the
                    // track's own title and description only.
                    if (isNewFailedUrl(AUDIO_ITEM.url)) {
                        gettingTrackInfoItem = AUDIO_ITEM;

                        InternetDataReceiver receiver = new InternetDataReceiver() {
                            @Override
                            public void receiveInternetData(Object[] data) {
                                // data[0] must be a StreamInfo; a null or empty result records the
                                // URL as failed and shows the track's own text.
                                StreamInfo streamInfo = (StreamInfo) data[0];

                                if ((streamInfo != null)
                                        && (streamInfo != StreamInfo.empty())) {
                                    showTrackInfo(AUDIO_ITEM, streamInfo);
                                } else if (isNewFailedUrl(AUDIO_ITEM.url)) {
                                    lastFailedUrl = AUDIO_ITEM.url;
                                    showTrackInfo(AUDIO_ITEM, StreamInfo.empty());
                                } else {
                                    removeDialog(3);
                                }
                            }
                        };
                        final StreamInfoTask GETTER = new StreamInfoTask(receiver);

                        trackInfoTask = GETTER;
                        GETTER.execute(new String[]{AUDIO_ITEM.url});
                    } else {
                        showTrackInfo(AUDIO_ITEM, StreamInfo.empty());
                    }
                } else {
                    // The receiver ignores the fetched data, so the dialog shows the title and
                    // description only.
                    gettingTrackInfoItem = AUDIO_ITEM;

                    InternetDataReceiver infoReceiver = new InternetDataReceiver() {
                        @Override
                        public void receiveInternetData(Object[] data) {
                            showTrackInfo(AUDIO_ITEM, StreamInfo.empty());
                        }
                    };
                    // Bundled tracks are read through an asset file descriptor; all others are
                    // fetched by URL.
                    if (AUDIO_ITEM.isAsset()) {
                        final AssetTrackInfoTask GETTER = new AssetTrackInfoTask(infoReceiver);

                        trackInfoTask = GETTER;

                        try {
                            // Determine the path of the audio asset
                            String fileName = AUDIO_ITEM.url;

                            // Example: assetsFolder "audio" and url "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            if ((playlist.assetsFolder != null)
                                    && !"".equals(playlist.assetsFolder)) {
                                fileName = playlist.assetsFolder + "/" + fileName;
                            }

                            // openFd throws an IOException for a missing or compressed asset,
                            // which the catch below handles.
                            GETTER.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (final IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // Posted so the dialog change runs after onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isNewFailedUrl(AUDIO_ITEM.url)) {
                                            lastFailedUrl = AUDIO_ITEM.url;
                                            showTrackInfo(AUDIO_ITEM, StreamInfo.empty());
                                        } else {
                                            removeDialog(3);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        final UrlTrackInfoTask GETTER = new UrlTrackInfoTask(infoReceiver);

                        trackInfoTask = GETTER;
                        GETTER.execute(new String[]{AUDIO_ITEM.url});
                    }
                }
            } else {
                // With no item to fetch, the spinner is removed on the next pass of the message
                // loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles a storage permission check before setting a track as a system sound
     *
     * @param permissionType The destination: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param audioIndex     The index of the audio item in the current playlist
     */
    private void handleStoragePermission(int permissionType, final int audioIndex) {
        // The request is stored first so the rationale dialog and onRequestPermissionsResult can
        // find it; the request code given to requestPermissions is the destination type itself.
        pendingRequestType = permissionType;
        pendingRequestTrack = audioIndex;

        // If we haven't been granted the WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Either explain why the permission is needed first, or request it directly

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale path asks the user before requesting; Cancel, back or any other
                // button clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio498746.this,
                                                new String[]{
                                                        Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }

                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                // The system prompt reports back through onRequestPermissionsResult with
                // permissionType as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // Maps the destination to a ringtone type: 1 to 1, 2 to 2, 3 to 4; getRingtoneTypeName
            // uses the same 1, 2 and 4.
            switch (permissionType) {
                case 1: {
                    setRingtone(audioIndex, 1);
                    break;
                }

                case 2: {
                    setRingtone(audioIndex, 2);
                    break;
                }

                case 3: {
                    setRingtone(audioIndex, 4);
                    break;
                }

                default:
                    break;
            }

            // Cleared once the sound is requested, so a later result cannot reuse it.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Handles the result of a request permission call
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Request codes 1 to 3 are the destinations sent by handleStoragePermission; an empty
        // grantResults, as after an interrupted request, counts as denial.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestTrack, 1);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestTrack, 2);
                }

                break;
            }

            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestTrack, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared whatever the outcome, so a later result cannot act on a stale track.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Determines whether the app may modify the system settings
     */
    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M this permission needs no runtime grant, so the method
        // reports true.
        boolean enabled;

        // If this is Marshmallow or later, ensure WRITE_SETTINGS permission is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled = Settings.System.canWrite(this);
        } else {
            enabled = true;
        }
        return (enabled);
    }

    /**
     * Confirms the WRITE_SETTINGS permission with the user prior to showing the WRITE_SETTINGS screen
     */
    private void handleWriteSettingsPermission(int ringtoneType, int audioItemIndex) {
        // Cancel or back clears the request; OK opens the system screen for this package with
        // request code 50, which onActivityResult checks.
        pendingRequestType = ringtoneType;
        pendingRequestTrack = audioItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent INTENT
                                        = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                INTENT.setData(Uri.parse(
                                        "package:com.bridefen.mobilelegend"));
                                startActivityForResult(INTENT, 50);
                                break;
                            }

                            default: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Shows a confirmation dialog with OK and Cancel buttons
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; callers tell them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles the result of another activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the WRITE_SETTINGS screen
        if (requestCode == 50) {
            // The result code is not consulted; whether the user granted the permission is read
            // again with canWriteSettings.
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                    handleStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the service that sets a track as ringtone, notification or alarm sound
     */
    private void setRingtone(int index, int ringtoneType) {
        // Checks in order: mounted external storage, a playlist, a valid item, not a live stream,
        // and a phone radio for ringtones; each failure shows a toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem AUDIO_ITEM = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (AUDIO_ITEM != null) {
                    // A live stream has no file that could be set as a sound.
                    if (AUDIO_ITEM.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need a phone radio; notification and alarm sounds do not.
                    if (!hasTelephony() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // SetRingtoneService receives the item, the asset folder and the ringtone type
                    // (1 ringtone, 2 notification, 4 alarm).
                    final Intent INTENT = new Intent(this, SetRingtoneService.class);

                    INTENT.putExtra("com.bridefen.mobilelegend.SetRingtoneService.AUDIO_ITEM", AUDIO_ITEM);
                    INTENT.putExtra("com.bridefen.mobilelegend.SetRingtoneService.AUDIO_FOLDER",
                            playlist.assetsFolder);
                    INTENT.putExtra("com.bridefen.mobilelegend.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(INTENT);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Gets the display name of a ringtone type
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int NAME_ID;

        // Any type other than 1, 2 or 4 throws IllegalArgumentException.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    NAME_ID = R.string.ringtone;
                    break;

                case 2:
                    NAME_ID = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            NAME_ID = R.string.alarm_sound;
        }

        return getString(NAME_ID);
    }

    /**
     * Determines whether the device has telephony
     */
    private boolean hasTelephony() {
        final TelephonyManager TELEPHONY = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return (TELEPHONY == null) || (TELEPHONY.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gets the activity title for analytics tracking
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio498746_activity_title));
    }

    /**
     * Gets the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    /**
     * Gets the key prefix to use for analytics events
     */
    private static String getEventPrefix() {

        // Always yields "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Called when the advertisement is loaded after a delay
     */
    @Override
    public void onDelayedAdLoad() {

        // call base method
        super.onDelayedAdLoad();

        // If we have an ad banner, load it now
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

    }

    /**
     * Builds the text that tells what is being listened to
     */
    private String getListeningText(AudioItem item) {
        // Example: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)"; album only
        // gives "T (B)"; year only gives "T (Y)". A shareable URL follows after a space, and with
        // no title the URL alone is used.
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                final String ARTIST = item.artist;
                final String ALBUM = item.album;
                final String YEAR = item.year;
                final boolean HAS_ARTIST = (ARTIST != null) && (ARTIST.length() > 0);
                final boolean HAS_ALBUM = (ALBUM != null) && (ALBUM.length() > 0);
                final boolean HAS_YEAR = (YEAR != null) && (YEAR.length() > 0);

                // Without any detail the bare title is kept, with no parentheses.
                if (HAS_ARTIST || HAS_ALBUM || HAS_YEAR) {
                    String details = title + " (";

                    if (HAS_ARTIST) {
                        details = details + ARTIST;

                        if (HAS_ALBUM) {
                            details = details + ", " + ALBUM;
                        }

                        if (HAS_YEAR) {
                            details = details + ", " + YEAR;
                        }
                    } else if (!HAS_ALBUM) {
                        if (HAS_YEAR) {
                            details = details + YEAR;
                        }
                    } else {
                        details = details + ALBUM;

                        if (HAS_YEAR) {
                            details = details + ", " + YEAR;
                        }
                    }

                    title = details + ")";
                }

                // The title is never empty in this branch, so the URL always follows a space.
                text = item.isUrlShareable()
                        ? ((title.length() > 0) ? title + " " : title) + item.url
                        : title;
            } else {
                // With neither title nor URL the text stays empty.
                final String URL = item.url;

                if ((URL != null) && (URL.length() > 0)) {
                    text = item.url;
                }
            }
        }

        // An empty text stays empty, so callers fall back to the activity title.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Displays the metadata information for a stream
     */
    void showTrackInfo(final AudioItem AUDIO_ITEM, final StreamInfo STREAM_INFO) {
        // Fetch state is cleared at once; all dialog work then runs in a runnable posted through
        // the handler.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed before the info dialog opens.
                    removeDialog(3);

                    final String NL = System.getProperty("line.separator");

                    if ((STREAM_INFO != null) && (STREAM_INFO != StreamInfo.empty())) {
                        // Example: a track titled "Radio" playing song "Tune" shows "Radio", a
                        // blank line, then "Tune".
                        trackInfoTitle = (STREAM_INFO.getSongTitle().length() > 0)
                                ? AUDIO_ITEM.title + NL + NL + STREAM_INFO.getSongTitle()
                                : AUDIO_ITEM.title;
                        // The status block lists online or offline (a non-zero streamStatus means
                        // online), current and reported listeners, peak, maximum and bitrate, one
                        // per line.
                        trackInfoShoutcast
                                = getString(
                                (STREAM_INFO.streamStatus != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + NL
                                + getString(R.string.metadata_current_listeners,
                                STREAM_INFO.currentListeners, STREAM_INFO.reportedListeners) + NL
                                + getString(R.string.metadata_peak_listeners,
                                STREAM_INFO.peakListeners) + NL
                                + getString(R.string.metadata_max_listeners,
                                STREAM_INFO.maxListeners) + NL
                                + getString(R.string.metadata_bitrate,
                                STREAM_INFO.bitrate);
                    } else {
                        trackInfoTitle = AUDIO_ITEM.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so only the title, status
                    // and description sections can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = AUDIO_ITEM.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // content.
                    showDialog(2);
                    isNewFailedUrl(AUDIO_ITEM.url);
                }
            });
        }
    }

    /**
     * Closes an info dialog that is still open, so the next one is built afresh
     */
    void showTrackInfoPanel() {
        removeDialog(2);
    }

    /**
     * Starts the info panel scrolled to the top
     */
    void setUpTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * Determines whether the URL differs from the last one that failed
     */
    private boolean isNewFailedUrl(String url) {
        // A null URL never counts as new; with no failure recorded, any non-null URL is new.
        boolean retVal = (url != null) && (!url.equals(lastFailedUrl));

        return (retVal);
    }

    /**
     * Displays a transient message
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {

            // The toast is created once with empty text and then only its text changes.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the shuffle indicator
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL (off) is drawn in the dimmed accent color and SHUFFLE in the full default
        // color; the SHUFFLE case keeps whatever drawable is already set.
        final ImageButton BUTTON = findViewById(R.id.indicator_shuffle);

        if (BUTTON != null) {
            final int COLOR;

            switch (mode) {
                case SEQUENTIAL:
                    BUTTON.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    COLOR = accentColor;
                    break;

                case SHUFFLE:
                    COLOR = defaultColor;
                    break;

                default:
                    BUTTON.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    BUTTON.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            BUTTON.setColorFilter(COLOR, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes the shuffle mode of both the local and the service's playlist
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local and the service's playlist are both updated, since they can be different
        // objects.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist SERVICE_PLAYLIST = (audioService != null) ? audioService.getPlaylist() : null;

        if (SERVICE_PLAYLIST != null) {
            SERVICE_PLAYLIST.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;

                // Reuse the local shuffle order so both playlists agree
                if (playlist != null) {
                    // The local order is copied only if it fits. Example: a 10-entry local order
                    // copies onto a 10-item or empty service list, but a 12-item service list
                    // reshuffles itself. A new list is made, so later changes to one do not move
                    // the other.
                    if ((playlist.shuffleOrder != null) && ((SERVICE_PLAYLIST.items == null)
                            || (SERVICE_PLAYLIST.items.size() == 0)
                            || (playlist.shuffleOrder.size() == SERVICE_PLAYLIST.items.size()))) {
                        SERVICE_PLAYLIST.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }

                if (!copied) {
                    SERVICE_PLAYLIST.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Saved under PLAYLIST_MODE by enum name, which getShuffleMode parses back with valueOf;
        // commit writes before returning.
        final SharedPreferences PREFERENCES = getModePreferences();

        if (PREFERENCES != null) {
            final SharedPreferences.Editor EDITOR = PREFERENCES.edit();

            if (EDITOR != null) {
                EDITOR.putString("PLAYLIST_MODE", mode.name());
                EDITOR.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView VIEW = findViewById(R.id.indicator_repeat);

        if (VIEW != null) {
            final int COLOR;

            // OFF uses the dimmed accent color, ONE_TRACK the repeat-one icon and ALL_TRACKS the
            // plain repeat icon, both in the full default color.
            switch (mode) {
                case OFF:
                    VIEW.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    COLOR = accentColor;
                    break;

                case ONE_TRACK:
                    VIEW.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    COLOR = defaultColor;
                    break;

                case ALL_TRACKS:
                    VIEW.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    VIEW.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    COLOR = defaultColor;
                    break;

                default:
                    VIEW.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    VIEW.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            VIEW.setColorFilter(COLOR, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes the repeat mode of the service and the local playlist
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service's mode is set through its method, the local playlist's by field, so both
        // agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences PREFERENCES = getModePreferences();

        if (PREFERENCES != null) {
            final SharedPreferences.Editor EDITOR = PREFERENCES.edit();

            if (EDITOR != null) {
                EDITOR.putString("REPEAT_MODE", mode.name());
                EDITOR.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows either the Play or the Pause button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while this playlist is playing; a service playing another playlist
        // leaves Play visible here. When both buttons exist exactly one is visible.
        final boolean SHOW_PAUSE = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (SHOW_PAUSE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (SHOW_PAUSE) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the toolbar theme colors to the player controls
     */
    private void applyToolbarColors(int color) {
        // With -1 the default color becomes the toolbar theme's text color when the theme
        // attribute resolves; otherwise defaultColor keeps its previous value.
        if (color == -1) {
            final int THEME_ID = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (THEME_ID != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, THEME_ID));
                defaultColor = color;
            }
        } else {
            defaultColor = color;
        }

        // The accent is a dimmed form of the default color, or equal to it when no toolbar theme
        // is set.
        accentColor = defaultColor;

        final int THEME_ID = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (THEME_ID != 0) {
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, THEME_ID),
                    defaultColor);
        }

        // Play, pause, previous, next, the title and both time labels use the default color;
        // shuffle and repeat start dimmed until updateShuffleIcon and updateRepeatIcon brighten
        // the active one.
        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(defaultColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(defaultColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * Sets the total time label
     */
    private void setTotalTimeText(String text) {
        // The view is looked up lazily and cached.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current time label
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the status text shown as the track title
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playing the track at the specified index
     */
    private void playTrack(int index) {
        // The index is set on the local playlist first; the item is read through the adapter's
        // playlist, so a track starts only when the adapter has one at that index and the service
        // is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is cast to PlaylistAdapter, the only type refreshAdapter sets.
        final PlaylistAdapter ADAPTER = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem SELECTED = (ADAPTER != null)
                ? ((ADAPTER.playlist != null) ? ADAPTER.playlist.getItem(index) : null)
                : null;

        if ((SELECTED != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setForcedReplay(false);

            final Intent INTENT = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            INTENT.putExtra("com.bridefen.mobilelegend.extra.TRACK_INDEX", index);
            startService(INTENT);
            // Forces refreshPlaybackUi to rewrite the title from the service.
            trackTitleView = null;

            // If the connection dropped, the same PLAY intent is used to bind again, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(INTENT, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Loads the saved playlist if it isn't older than the specified age
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Results come back as broadcasts that PlaylistManagerReceiver handles.
        final Intent INTENT = new Intent("com.bridefen.mobilelegend.Audio498746.PlaylistManager.action.LOAD",
                null, this, Audio498746_PlaylistManager.class);

        INTENT.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME", "Audio498746_playlist.json");
        INTENT.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(INTENT);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        // An empty builder with this playlist's name and saved modes is published as the manager's
        // current playlist before the EXPAND request, which passes the four track arrays by
        // resource id and asks for a save afterwards.
        final Intent INTENT = new Intent("com.bridefen.mobilelegend.Audio498746.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio498746_PlaylistManager.class);
        final Playlist.Builder BUILDER = new Playlist.Builder(this);

        BUILDER.name = "Audio498746/playlist_935540_763603_498746";
        BUILDER.updateMode = Playlist.UpdateMode.AUTOMATIC;
        BUILDER.shuffleMode = getShuffleMode();
        BUILDER.repeatMode = getRepeatMode();
        BUILDER.className = getClass().getName();
        Audio498746_PlaylistManager.setCurrentPlaylist(BUILDER.build());

        INTENT.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio498746_track_files);
        INTENT.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio498746_track_titles);
        INTENT.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio498746_track_descriptions);
        INTENT.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio498746_track_types);
        INTENT.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME", "Audio498746_playlist.json");
        // The expanded playlist is saved by the manager, so the receiver does not save it again.
        INTENT.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(INTENT);
        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop.
        startRefreshIcon();
    }

    /**
     * Asks the playlist manager to save the current playlist
     */
    private void savePlaylist() {
        final Intent INTENT = new Intent("com.bridefen.mobilelegend.Audio498746.PlaylistManager.action.SAVE",
                null, this, Audio498746_PlaylistManager.class);

        INTENT.putExtra("com.bridefen.mobilelegend.PlaylistManager.extra.FILENAME", "Audio498746_playlist.json");
        // The manager takes the playlist from its shared holder, so it is set before the SAVE
        // intent goes out.
        Audio498746_PlaylistManager.setCurrentPlaylist(playlist);
        startService(INTENT);
    }

    /**
     * Shows the playlist in the list and starts any pending playback
     */
    private void refreshAdapter() {
        // Called whenever the playlist object changes, so the list, the cache sync and autoplay
        // follow it.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity is passed for the adapter's click and context-menu callbacks.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            final PlaylistAdapter ADAPTER = (PlaylistAdapter) recyclerView.getAdapter();

            if (ADAPTER != null) {
                ADAPTER.setPlaylist(playlist);
            }
        }

        // Each new playlist restarts the cache sync.
        startCacheSync();

        // Scrolls back to the first fully visible row stored by savePlaylistState, or 0 if none
        // was stored.
        final SharedPreferences PREFERENCES = getPreferences(0);

        if (PREFERENCES != null) {
            final int LIST_INDEX = PREFERENCES.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(LIST_INDEX);
            }
        }

        // Autoplay never interrupts playback. Since && binds tighter than ||, it starts when the
        // service is stopped, or paused on another playlist. Example: playing gives no change;
        // paused on the same playlist gives no change; stopped gives play.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean SAME_PLAYLIST = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !SAME_PLAYLIST) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when playback did not start.
                autoPlayTrack = -1;
            } else {
                // Without autoplay or a pending refresh nothing more is done.
                if (!pendingRefresh) {
                    return;
                }

                final boolean SAME_PLAYLIST = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !SAME_PLAYLIST) {
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * Starts the cache sync task once the cache service is connected and a playlist is shown
     */
    private void startCacheSync() {
        // Runs only once the cache service is bound and a playlist exists.
        if ((audioCacheService != null) && (playlist != null)) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }

            cacheSyncTask = new PlaylistCacheSyncTask();
            // Set before execute, since doInBackground reads everything through this reference.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Gets the preferences holding the shuffle and repeat modes
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.bridefen.mobilelegend.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the saved repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences PREFERENCES = getModePreferences();
        Playlist.RepeatMode mode;

        if (PREFERENCES != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
            // a missing key yields OFF.
            mode = Playlist.RepeatMode.valueOf(PREFERENCES.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        // The playlist and service fallbacks apply only when the preferences object is null.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Gets the saved shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences PREFERENCES = getModePreferences();
        Playlist.ShuffleMode mode;

        if (PREFERENCES != null) {
            // Same pattern as getRepeatMode: a missing key yields SEQUENTIAL, and unknown text
            // makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(PREFERENCES.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the list position and the player state
     */
    private void savePlaylistState() {
        // Nothing is saved before the list has a layout manager.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 (no row fully visible, as in an empty list) is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            final SharedPreferences PREFERENCES = getPreferences(0);

            if (PREFERENCES != null) {
                final SharedPreferences.Editor EDITOR = PREFERENCES.edit();

                if (EDITOR != null) {
                    EDITOR.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // playerState is stored by enum name and currentTrack as an index.
                        EDITOR.putString("playerState", playlist.playerState.name());
                        EDITOR.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    EDITOR.commit();
                }
            }
        }
    }

    /**
     * Determines whether the audio service is playing this activity's playlist
     */
    private boolean isServicePlayingPlaylist() {
        // True only when the service's playlist matches this one, regardless of whether it is
        // playing.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts the refresh progress indicator, or remembers to start it once the menu exists
     */
    private void startRefreshIcon() {
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with the refresh_indicator layout and marks the request as
            // served.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_indicator);
            refreshIconActive = false;
        } else {
            refreshIconActive = true;
        }
    }

    /**
     * Stops the refresh progress indicator
     */
    private void stopRefreshIcon() {
        // Removing the action view restores the plain refresh icon.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshIconActive = false;
    }

    /**
     * Updates the seek bar, time labels and buttons from the audio service
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call because onStop nulls it. Either the service plays
        // this playlist and the controls are filled from it, or everything resets to 0:00 and
        // no_track.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration in milliseconds, so progress values are
                    // positions in milliseconds.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when no real title is
                    // showing yet.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int POSITION = audioService.getCurrentPosition();
                    final String POSITION_TEXT;

                    // Example: a position of 65,000 ms is shown through TimeFormat.formatMillis,
                    // while -1 shows 0:00.
                    if (POSITION != -1) {
                        seekBar.setProgress(POSITION);
                        POSITION_TEXT = TimeFormat.formatMillis(POSITION);
                    } else {
                        seekBar.setProgress(0);
                        POSITION_TEXT = "0:00";
                    }

                    setCurrentTimeText(POSITION_TEXT);

                    final int DURATION = audioService.getDuration();

                    setTotalTimeText((DURATION != -1) ? TimeFormat.formatMillis(DURATION) : "0:00");

                    // Starts the once-a-second progressUpdater loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; progress set by code is ignored. The time label follows
                // the drag even when the service no longer plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.formatMillis(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reached when the service is not bound or plays another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // The list redraws so no row stays marked as playing.
            final RecyclerView.Adapter ADAPTER = recyclerView.getAdapter();

            if (ADAPTER != null) {
                ADAPTER.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts blinking the current time label
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            // The running flag keeps a second pending tick from being queued; the first tick comes
            // after intervalMillis.
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Stops blinking the current time label and shows it
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            // Takes no effect until currentTimeView has been looked up; the label is then made
            // visible so a blink stopped mid-cycle does not leave it hidden.
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist equal field by field to the current one, the
        // new playlist is handed over directly. Otherwise it is handed over only if the service's
        // playlist matches it, after moving its current index to the service's playing track.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist SERVICE_PLAYLIST = audioService.getPlaylist();

            if (SERVICE_PLAYLIST != null) {
                Playlist.prepareCompare();

                final Playlist CURRENT = playlist;
                boolean same = true;

                // The same object needs no field comparison.
                if (CURRENT != SERVICE_PLAYLIST) {
                    if (CURRENT instanceof Playlist) {
                        if (!ObjectUtils.equal(SERVICE_PLAYLIST.name, CURRENT.name)
                                || !ObjectUtils.equal(SERVICE_PLAYLIST.id, CURRENT.id)
                                || !ObjectUtils.equal(SERVICE_PLAYLIST.title, CURRENT.title)
                                || !ObjectUtils.equal(SERVICE_PLAYLIST.assetsFolder, CURRENT.assetsFolder)
                                || !ObjectUtils.equal(SERVICE_PLAYLIST.shuffleMode, CURRENT.shuffleMode)
                                || !ObjectUtils.equal(SERVICE_PLAYLIST.sourceClass, CURRENT.sourceClass)
                                || !ObjectUtils.equal(SERVICE_PLAYLIST.repeatMode, CURRENT.repeatMode)
                                || !ObjectUtils.equal(SERVICE_PLAYLIST.updateMode, CURRENT.updateMode)
                                || !ObjectUtils.equal(SERVICE_PLAYLIST.items, CURRENT.items)
                                || !ObjectUtils.equal(SERVICE_PLAYLIST.shuffleOrder, CURRENT.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                // A service playlist that does not match the new one is left untouched.
                if (!same) {
                    if (!SERVICE_PLAYLIST.matches(newPlaylist)) {
                        return;
                    }

                    // Example: a service index of 3 whose item is the playing track keeps 3. If
                    // the index is -1 or points elsewhere, the playing item is searched in the new
                    // list, first as an equal item, then by case-insensitive URL.
                    int index = SERVICE_PLAYLIST.getCurrentIndex();

                    if ((index == -1) || !AudioItem.sameTrack(SERVICE_PLAYLIST.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem CURRENT_ITEM = audioService.getCurrentItem();

                        index = -1;

                        if (CURRENT_ITEM != null) {
                            // Look for the same item first, then for the same URL
                            if (newPlaylist.items != null) {
                                final int SIZE = newPlaylist.items.size();

                                for (int i = 0; i < SIZE; i++) {
                                    if (CURRENT_ITEM.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                final String URL = CURRENT_ITEM.url;

                                if ((newPlaylist.items != null) && (URL != null)) {
                                    final int SIZE = newPlaylist.items.size();

                                    for (int i = 0; i < SIZE; i++) {
                                        if (URL.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // No match leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's state, which savePlaylistState later
                // records.
                newPlaylist.playerState = audioService.getState();
            }

            // Handing over also makes the service start from this object.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Called when the activity is restarted
     */
    @Override
    protected void onRestart() {

        // call base method
        super.onRestart();

        // Expandable playlists are refreshed from the manager's last status: EXPANDED expands
        // again, SAVED reloads with the one-day limit, and other statuses leave the playlist as it
        // is.
        if (playlistExpandable) {
            AdHelper.reset();

            LoadStatus playlistManagerStatus
                    = Audio498746_PlaylistManager.readStatus(this);

            if (playlistManagerStatus
                    == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus
                    == LoadStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    /**
     * Called to determine if this activity might have a parent activity
     */
    @Override
    protected boolean isParentReachable() {

        // The check itself is done by the shared ParentChecker.
        return (sParentChecker.isReachable(this, "material"));
    }

    /**
     * Called to decide whether or not to handle window color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Gets the names in an array of the class names of this Activity's parent class (if any)
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources RESOURCES = getResources();

        // Same array that onCreate searches for the activity index.
        return (RESOURCES.getStringArray(R.array.activity_000_classes));
    }

    /**
     * Gets a value indicating whether the activity is a detail-level activity
     */
    @Override
    protected boolean isDetailActivity() {

        return (false);
    }

    /**
     * Gets a value indicating whether the activity's toolbar (and navigation
     * drawer if pertinent) is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {

        return (true);
    }

    /**
     * An activity receiver for audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Processes an intent that's been received from the audio service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for another playlist are ignored entirely.
            String action = intent.getAction();

            // If a track from the playlist started playing,
            if (isServicePlayingPlaylist()) {
                if ("com.bridefen.mobilelegend.broadcast.STATE_CHANGED".equals(action)) {
                    String newState
                            = intent.getStringExtra("com.bridefen.mobilelegend.extra.STATE");

                    intent.getIntExtra("com.bridefen.mobilelegend.extra.PLAYER_TYPE", 0);

                    // valueOf(null) throws NullPointerException and an unknown name
                    // IllegalArgumentException.
                    switch (AudioService.State.valueOf(newState)) {
                        // Preparing shows the new title and the pause button while resetting
                        // position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing refreshes the whole control area, including max, position and
                        // the progress loop.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;

                        // Paused shows Play and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;

                        // The seek bar is looked up when onStop had cleared it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            // A stopped player blanks the title unless it already shows no_track.
                            if ((statusText != null) && (!statusText.equals(
                                    getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // The list redraws after each state change so the row markers follow.
                    RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bridefen.mobilelegend.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are skipped while the seek bar is not looked up.
                    if (seekBar != null) {
                        int position
                                = intent.getIntExtra(
                                "com.bridefen.mobilelegend.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatMillis(position));
                    }
                } else if ("com.bridefen.mobilelegend.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying
                            = intent.getStringExtra("com.bridefen.mobilelegend.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track; while stopped with a real title showing, the new
                    // text is blanked instead.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(
                            getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.bridefen.mobilelegend.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.bridefen.mobilelegend.broadcast.ERROR".equals(action)) {
                    // A message-less error leaves the title unchanged.
                    String message
                            = intent.getStringExtra(
                            "com.bridefen.mobilelegend.extra.ERROR_MESSAGE");

                    // Ensure that we have an error message
                    if (message != null) {

                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * An activity receiver for ringtone service broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Processes an intent that's been received from the set ringtone service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both outcomes are received but produce no visible reaction here.
            if ("com.bridefen.mobilelegend.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.bridefen.mobilelegend.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * An activity receiver for audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Processes an intent that's been received from the audio cache service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * An activity receiver for playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Processes an intent that's been received from the playlist manager
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The loaded and expanded branches share one pattern: adopt the manager's playlist,
            // apply the saved modes, reconcile with the service, then refresh the list and icons.
            if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as a match.
                boolean isServicePlayingPlaylist = false;

                if (audioService != null) {
                    final Playlist SERVICE_PLAYLIST = audioService.getPlaylist();

                    isServicePlayingPlaylist = ((SERVICE_PLAYLIST == null)
                            || SERVICE_PLAYLIST.matches(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist
                        = Audio498746_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The saved modes override those stored in the loaded playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved back at once, so the file holds the current modes.
                    savePlaylist();

                    // A service that was on the old playlist or on none is given the new one.
                    if (isServicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Controls are refreshed after the hand-over so they reflect the adopted
                    // playlist.
                    refreshPlaybackUi();

                    if ((audioService != null)
                            && isServicePlayingPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, without a save, since the expand request already
                // asks the manager to save.
                boolean isServicePlayingPlaylist = false;

                if (audioService != null) {
                    final Playlist SERVICE_PLAYLIST = audioService.getPlaylist();

                    isServicePlayingPlaylist = ((SERVICE_PLAYLIST == null)
                            || SERVICE_PLAYLIST.matches(playlist));
                }

                final Playlist.RepeatMode REPEAT_MODE = getRepeatMode();
                final Playlist.ShuffleMode SHUFFLE_MODE = getShuffleMode();
                final Playlist PLAYLIST = Audio498746_PlaylistManager
                                .getCurrentPlaylist();

                if (PLAYLIST != null) {
                    playlist = PLAYLIST;
                    playlist.repeatMode = REPEAT_MODE;
                    playlist.shuffleMode = SHUFFLE_MODE;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isServicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshIcon();
            } else if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.bridefen.mobilelegend.Audio498746.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a LoadStatus name; valueOf throws
                // IllegalArgumentException otherwise.
                final String STATUS_STRING
                        = intent.getStringExtra("com.bridefen.mobilelegend.PlaylistManager.extra.STATUS");

                if (STATUS_STRING != null) {
                    // The status extra must hold a LoadStatus name; valueOf throws
                    // IllegalArgumentException otherwise.
                    final LoadStatus STATUS = LoadStatus.valueOf(STATUS_STRING);

                    // Only an expand error stops the spinner; load and save errors are received
                    // without a visible reaction.
                    switch (STATUS) {
                        case ERROR_EXPANDING:
                            stopRefreshIcon();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * doInBackground returns a Boolean telling whether any cache state changed, and onPostExecute
     * redraws the list only then.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; all fields are read through it.
         */
        Audio498746 activity;

        /**
         * Runs on the UI thread after doInBackground(Object[])
         */
        @Override
        protected void onPostExecute(Object retVal) {
            // doInBackground returns a non-null Boolean on every path, so the unboxing cannot
            // fail.
            final boolean CACHE_CHANGED = (Boolean) retVal;

            // A cancelled task, an unchanged cache or a missing list means no redraw.
            if ((!isCancelled()) && CACHE_CHANGED && (activity.recyclerView != null)) {
                final RecyclerView.Adapter ADAPTER = activity.recyclerView.getAdapter();

                if (ADAPTER != null) {
                    ADAPTER.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on the UI thread after task cancellation
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Brings the cache states of the playlist items up to date
         */
        @Override
        protected Object doInBackground(Object[] parameters) {
            // Set by any branch that changes a cache item's state.
            boolean cacheChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // Ensure that cached items can be played back

                final String MEDIA_STATE = Environment.getExternalStorageState();
                // Read-only media counts as readable, since only the existence of files is
                // checked.
                final boolean IS_EXTERNAL_STORAGE_READABLE = Environment.MEDIA_MOUNTED.equals(
                        MEDIA_STATE) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(MEDIA_STATE);
                // Online state only decides whether queued downloads start now.
                final boolean IS_DEVICE_ONLINE = ConnectivityChecker.isAvailable();

                // With the service bound the task also syncs play states; without it only files
                // are checked.
                if (activity.audioService != null) {
                    final boolean IS_PLAYLIST_TRACK_PLAYING
                            = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used instead
                    // of its current item.
                    final AudioItem PLAYING_TRACK
                            = IS_PLAYLIST_TRACK_PLAYING
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int PLAYLIST_SIZE = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; ((i < PLAYLIST_SIZE) && (!isCancelled())); i++) {
                        final AudioItem PLAYLIST_ITEM = activity.playlist.getItem(i);

                        if (PLAYLIST_ITEM != null) {
                            final String URL = PLAYLIST_ITEM.url;
                            boolean isPlaying = false;

                            // Both URLs pass through AudioItem.normalizeUrl and are compared
                            // ignoring case.
                            if ((PLAYING_TRACK != null) && (PLAYLIST_ITEM.url != null)
                                    && (PLAYING_TRACK.url != null)) {
                                final String PLAYLIST_ITEM_URL = AudioItem.normalizeUrl(PLAYLIST_ITEM.url);
                                final String PLAYING_TRACK_URL = AudioItem.normalizeUrl(
                                        PLAYING_TRACK.url);

                                isPlaying = PLAYLIST_ITEM_URL.equalsIgnoreCase(PLAYING_TRACK_URL);
                            }

                            // If the item is cached,
                            if (activity.audioCacheService.hasItem(URL)) {
                                // Items without a cache entry skip the file checks and go straight
                                // to the play state step below.
                                final CacheItem CACHE_ITEM = activity.audioCacheService.getItem(
                                        URL);

                                // If the cached file is marked as available,
                                if (CACHE_ITEM.fileAvailable) {
                                    // A file marked available but missing, or unreadable because
                                    // storage is not mounted, is marked as not downloaded.
                                    boolean fileExists = false;

                                    if (IS_EXTERNAL_STORAGE_READABLE && (CACHE_ITEM.fileName != null)
                                            && (CACHE_ITEM.fileName.length() > 0)) {
                                        String cachedFilePath
                                                = activity.audioCacheService.getFilePath(
                                                URL);
                                        File cachedFile = new File(cachedFilePath);

                                        fileExists = cachedFile.exists();
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(URL, false);
                                        cacheChanged = true;
                                    }
                                } else if (CACHE_ITEM.state
                                        ==
                                        CacheItem.State.DOWNLOADED) {
                                    // A DOWNLOADED item not flagged available is flagged when its
                                    // file exists and reset to NONE when it does not; either way
                                    // the list is redrawn.
                                    boolean fileExists = false;

                                    if (IS_EXTERNAL_STORAGE_READABLE && (CACHE_ITEM.fileName != null)
                                            && (CACHE_ITEM.fileName.length() > 0)) {
                                        String cachedFilePath
                                                = activity.audioCacheService.getFilePath(
                                                URL);
                                        File cachedFile = new File(cachedFilePath);

                                        fileExists = cachedFile.exists();
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(URL, true);
                                    } else {
                                        activity.audioCacheService.setItemState(URL,
                                                CacheItem.State.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                final CacheItem.State STATE = CACHE_ITEM.state;

                                // While online, a queued item that is cacheable and not a live
                                // stream is downloaded right away.
                                if (IS_DEVICE_ONLINE
                                        && (STATE == CacheItem.State.QUEUED)) {
                                    if (PLAYLIST_ITEM.isCacheable()
                                            && (!PLAYLIST_ITEM.type.isLiveStream())) {
                                        activity.audioCacheService.
                                                downloadNow(PLAYLIST_ITEM.url);
                                    }
                                } else if ((STATE == CacheItem.State.PLAYING)
                                        || (STATE
                                        == CacheItem.State.STREAMING)) {
                                    // A row left PLAYING or STREAMING that is no longer the
                                    // service's track becomes STOPPED.
                                    if (!IS_PLAYLIST_TRACK_PLAYING || !isPlaying) {
                                        activity.audioCacheService.setItemState(
                                                URL,
                                                CacheItem.State.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // If the track is currently playing, use the audio service to set the
                            // state of the cache item to streaming, playing or paused.
                            if (IS_PLAYLIST_TRACK_PLAYING && isPlaying) {
                                // The playing track's state follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused; any other player
                                // state leaves the item and cacheChanged alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                URL,
                                                CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                URL,
                                                CacheItem.State.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            URL,
                                            CacheItem.State.PAUSED);
                                } else {
                                    continue;
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached files are checked
                    final int PLAYLIST_SIZE = activity.playlist.size();

                    // Without the service only file existence is checked; queued and play states
                    // are left as they are.
                    for (int i = 0; ((i < PLAYLIST_SIZE) && (!isCancelled())); i++) {
                        final AudioItem PLAYLIST_ITEM = activity.playlist.getItem(i);

                        if (PLAYLIST_ITEM != null) {
                            final String URL = PLAYLIST_ITEM.url;

                            // If the item is cached,
                            if (activity.audioCacheService.hasItem(URL)) {
                                final CacheItem CACHE_ITEM = activity.audioCacheService.getItem(
                                        URL);

                                // If the cached file is marked as available,
                                if (CACHE_ITEM.fileAvailable) {
                                    boolean fileExists = false;

                                    if (IS_EXTERNAL_STORAGE_READABLE && (CACHE_ITEM.fileName != null)
                                            && (CACHE_ITEM.fileName.length() > 0)) {
                                        String cachedFilePath
                                                = activity.audioCacheService.getFilePath(
                                                URL);
                                        File cachedFile = new File(cachedFilePath);

                                        fileExists = cachedFile.exists();
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(URL, false);
                                        cacheChanged = true;
                                    }
                                } else if (CACHE_ITEM.state
                                        ==
                                        CacheItem.State.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (IS_EXTERNAL_STORAGE_READABLE && (CACHE_ITEM.fileName != null)
                                            && (CACHE_ITEM.fileName.length() > 0)) {
                                        String cachedFilePath
                                                = activity.audioCacheService.getFilePath(
                                                URL);
                                        File cachedFile = new File(cachedFilePath);

                                        fileExists = cachedFile.exists();
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemDownloaded(URL, true);
                                    } else {
                                        activity.audioCacheService.setItemState(URL,
                                                CacheItem.State.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // With a playlist but no cache service nothing is changed, and false is returned.
                AudioCacheService audioCacheService
                        = activity.audioCacheService;

            }

            // The boxed result is read back in onPostExecute.
            return (new Boolean(cacheChanged));

        }
    }
}
