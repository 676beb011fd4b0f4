/*
 * Keeps one active in-memory audio cache map, keyed by a cache filename, and reports every change
 * to it through local broadcasts. Requests arrive as intents in onStartCommand or as direct calls
 * from bound clients. Audio downloads go to FileDownloader, saves to AudioCacheSaver, loads to
 * AudioCacheLoader, and downloads that belong to another cache file go to AudioCacheUpdater. Each
 * of these services answers with a local broadcast, which the matching inner receiver turns into
 * cache state, a foreground progress notification and a counter of active downloads. A static
 * registry maps cache filenames to maps, so a map can be looked up by name while it is saved or
 * loaded. The guard names savingFilename and loadingFilename, plus the two timestamps behind
 * isChanged, decide whether a save or load may start.
 */
package com.bridefen.mobilelegend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, driven by action intents, and as a bound service, whose
 * clients call the public methods through the LocalBinder.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the private SharedPreferences file that holds the not-found flags read by isNotFound
     * and written by markNotFound.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * Prefix of each flag key; for filename "a.cache" the key read and written is
     * "notfound_a.cache".
     */
    private static final String NOTFOUND_PREFS_NAME = "notfound_";

    // Cache instance store
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Register a cache instance
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name neither registers nor removes anything, so the registry never holds
        // an empty key.
        if (filename == null || filename.length() <= 0)
            return;

        // The map is created on first use. ConcurrentHashMap accepts no null values, so a null
        // cache is handled below as a removal rather than stored.
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry != null) {
            if (cache != null)
                cacheRegistry.put(filename, cache);
            else
                cacheRegistry.remove(filename);
        }
    }

    /**
     * Turns the deletion results reported by a cache map into a DELETED broadcast, or into an
     * ERROR broadcast whose message is a string resource formatted with the file path.
     */
    private AudioCacheMap.DeletionListener deleteListener = new AudioCacheMap.DeletionListener() {
        @Override
        public final void onDeleted(String key, String filePath, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Built when the service object is constructed. onCreate keeps this map and only replaces it
     * when it is null or the EMPTY sentinel.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Whether any cache data has been changed since the last save
     */
    private boolean isChanged() {
        // Both times start at 0, so a new service counts as unchanged. A status change at 5000
        // after a save at 4000 makes it true; a SAVED broadcast at 6000 makes it false again.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Save current cache data if it has changed
     */
    private void saveIfChanged() {
        // Saves under currentKey; when no cache is open currentKey is "", and startSave returns
        // without doing anything.
        if (isChanged())
            startSave(currentKey, cache);
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null both before anything has been registered and for an empty name.
        if (filename == null || filename.length() <= 0 || cacheRegistry == null)
            return null;

        return cacheRegistry.get(filename);
    }

    /**
     * Whether the given file was previously marked as not found
     *
     * @param context Context
     * @param filename Cache filename
     * @return true if the file is marked as not found in SharedPreferences
     */
    static boolean isNotFound(Context context, String filename) {
        // Empty names are never flagged, so the answer for them is false without reading
        // preferences.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean(NOTFOUND_PREFS_NAME + filename, false);
        }
        return false;
    }

    /**
     * Mark the given file as not found
     *
     * @param context Context
     * @param filename Cache filename
     */
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are ignored, matching the empty-name rule in isNotFound.
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so isNotFound sees the flag right away.
                editor.putBoolean(NOTFOUND_PREFS_NAME + filename, true);
                editor.apply();
            }
        }
    }

    // Cache file which is currently being saved
    private String savingFilename;
    // Cache file which is currently being loaded
    private String loadingFilename;
    // When the cache was last changed
    private long lastActivityTime;
    // When the cache was last saved
    private long lastSaveTime;
    // Current cache filename
    String currentKey = "";
    // Cache loaded when current save has finished
    private String queuedFilename = "";
    // Audio file downloads pending
    private Set<String> pendingDownloads;
    // Notification builder
    private NotificationCompat.Builder notificationBuilder;
    // Notification manager
    private NotificationManager notificationManager;
    // Active download count
    private int activeDownloads;

    /**
     * A bound client gets this service instance through the LocalBinder and calls its methods
     * directly on it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the service is first created
     */
    @Override
    public void onCreate() {
        // broadcastManager is assigned first, because every receiver registration below and every
        // broadcast helper uses it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the static context on ConnectivityChecker before any download calls its isAvailable
        // check.
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel in Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id passed to the builder in
            // getNotificationBuilder. On Android O and later, notifications posted to a channel
            // that does not exist are not shown. Low importance keeps the download notification
            // silent.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Keeps the download notification off the lock screen and away from launcher badges,
            // lights and vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize an empty cache
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        // With this listener, every item state change records activity time, so the change is
        // saved later, and is broadcast as STATUS_CHANGE.
        cache.statusListener = statusChangeListener;

        // Register FileDownloader broadcast receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered with LocalBroadcastManager, so it only hears broadcasts
            // sent inside this process. The null checks register each receiver once; onDestroy
            // unregisters it and sets it back to null.
            IntentFilter intentFilter = new IntentFilter("com.bridefen.mobilelegend.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bridefen.mobilelegend.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bridefen.mobilelegend.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bridefen.mobilelegend.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bridefen.mobilelegend.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Register AudioCacheSaver broadcast receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bridefen.mobilelegend.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bridefen.mobilelegend.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bridefen.mobilelegend.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                // "" means no save is in flight; startSave compares against this value to reject a
                // duplicate save of the same file.
                savingFilename = "";
            }
        }

        // Register AudioCacheLoader broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bridefen.mobilelegend.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bridefen.mobilelegend.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bridefen.mobilelegend.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bridefen.mobilelegend.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFilename = "";
            }
        }

        // Register AudioCacheUpdater broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bridefen.mobilelegend.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bridefen.mobilelegend.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bridefen.mobilelegend.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Save cache under the given filename
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // Ignores empty names, a null map, and a second request for the file already being saved.
        // A request for a different file still starts, and savingFilename then follows only the
        // newest save.
        if (filename == null || filename.length() <= 0 ||
                cache == null || filename.equals(savingFilename))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Registering before the saver starts makes getCache(filename) return this map while the
        // save runs.
        registerCache(filename, cache);
        intent.putExtra("com.bridefen.mobilelegend.extra.FILENAME", filename);
        savingFilename = filename;
        // On Android O and later, a service started this way must call startForeground soon after
        // it starts, or the system stops it.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Save current cache now under the given filename
     */
    final void saveCache(String filename) {
        // Saves the active map under the given name, which may differ from currentKey; startSave's
        // guards still apply.
        startSave(filename, cache);
    }

    /**
     * Close the cache of the given filename. It stays registered, so a save already started still
     * finds it, but it no longer reports to this service; a closed current cache leaves no cache
     * open until the next switchToCache.
     */
    final void closeCache(String filename) {
        // Clearing both listeners stops a closed map from changing this service's activity time or
        // sending broadcasts for it.
        AudioCacheMap closed = getCache(filename);
        if (closed != null) {
            closed.statusListener = null;
            closed.deletionListener = null;
        }
        if (filename != null && filename.equals(currentKey)) {
            // EMPTY marks "no cache open"; onCreate and switchToCache replace it before new items
            // are tracked.
            cache = AudioCacheMap.EMPTY;
            currentKey = "";
        }
    }

    /**
     * Store where playback of the item stopped, so it resumes from there
     */
    public final void setPlaybackPosition(String uri, int position) {
        // The map is null after onDestroy, and then the position is dropped.
        if (cache != null) {
            cache.setPlaybackPosition(uri, position);
            // Marks the cache as changed, so the next saveIfChanged or ONLY_IF_CHANGED save writes
            // the position.
            lastActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * Start cache load from the given filename
     */
    final void startLoad(String filename) {
        // Skips empty names and a repeated load of the file already loading. loadingFilename is
        // cleared again by the loader receiver on LOADED for the current key, and on CANCELLED,
        // FILE_NOT_FOUND or ERROR for that file.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.bridefen.mobilelegend.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // This load will solve any previous queued cache
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    private AudioCacheController.AudioCacheStatusChangeListener statusListener;

    /**
     * Installed on each map that this service makes active, and removed again by closeCache and
     * onDestroy.
     */
    private AudioCacheController.AudioCacheStatusChangeListener statusChangeListener = new AudioCacheController.AudioCacheStatusChangeListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatus(key, state);
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Change the current cache
     */
    final void switchToCache(String key, boolean saveCurrent) {
        // An unregistered key gets a fresh map that is registered and activated at once, and a
        // load for it starts. When that load reports LOADED for the current key, this method runs
        // again and takes whatever map is registered under the key.
        AudioCacheMap newCache = getCache(key);

        if (newCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusChangeListener;
            registerCache(key, cache);
            // Load cache of the item
            startLoad(key);
        } else {
            // Listeners are attached again because closeCache or onDestroy may have cleared them
            // from a registered map.
            newCache.deletionListener = deleteListener;
            newCache.statusListener = statusChangeListener;
            // Merge old cache with new cache
            if (saveCurrent && cache != null && newCache != cache)
                newCache.merge(cache);
            // Activate new cache
            cache = newCache;
        }

        // currentKey is set only after the active map has changed, so FileDownloaderReceiver
        // compares against the new key.
        currentKey = key;
    }

    /**
     * Each request is an action string with extras; actions that match no branch are ignored.
     * Returning START_NOT_STICKY means the system does not recreate the service after killing it
     * unless intents are still waiting to be delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        String key;

        // Starting the service needs no further work
        if (action.equals("com.bridefen.mobilelegend.AudioCache.action.START")) {
        }

        // Save current cache
        else if (action.equals("com.bridefen.mobilelegend.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the open cache. If no cache is open
            // either, startSave rejects the empty name.
            key = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");

            // If filename is missing then use the current cache filename
            if ((key == null || key.length() == 0) &&
                    (currentKey != null && currentKey.length() > 0))
                key = currentKey;

            // Without ONLY_IF_CHANGED, the save runs even when nothing changed since the last one.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bridefen.mobilelegend.extra.ONLY_IF_CHANGED", false);

            // Save cache only as long as it has changed
            if (!onlyIfChanged || isChanged())
                saveCache(key);
        }

        // Load cache filename
        else if (action.equals("com.bridefen.mobilelegend.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentKey as SAVE_CACHE; startLoad then rejects an empty
            // name or the file already loading.
            key = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");

            // If filename is missing then use the current cache filename
            if ((key == null || key.length() == 0) &&
                    (currentKey != null && currentKey.length() > 0))
                key = currentKey;

            startLoad(key);
        }

        // Item changes are not handled here
        else if (action.equals("com.bridefen.mobilelegend.AudioCache.action.SET_ITEM")) {
        }

        // Download file
        else if (action.equals("com.bridefen.mobilelegend.AudioCache.action.DOWNLOAD")) {
            // The remote URI doubles as the item key in the cache map.
            key = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bridefen.mobilelegend.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bridefen.mobilelegend.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bridefen.mobilelegend.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, autoplayIntent);
        }

        // Delete downloaded file
        else if (action.equals("com.bridefen.mobilelegend.AudioCache.action.DELETE")) {
            key = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");

            // Deletes the downloaded file of an item and clears its downloaded flag.
            deleteCache(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Called when the service is being destroyed
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no broadcast arrives while the service is torn
        // down.
        if (downloaderReceiver != null) {
            // Unregister download broadcast receiver
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            // Unregister saver broadcast receiver
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            // Unregister loader broadcast receiver
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            // Unregister updater broadcast receiver
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Make sure cache is saved
        saveIfChanged();

        // Clear local cache instances
        if (cache != null) {
            // Detaching the listeners stops a map that stays in the registry from calling back
            // into a destroyed service.
            cache.statusListener = null;
            cache.deletionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Handles FileDownloader results. A result counts as "processing" when the download was tagged
     * with the cache file that is still open. Other results are still applied when the active map
     * has the item, and finished downloads for other cache files are forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This local currentKey shadows the service field: it holds the cache file the
            // download was started for, and the field is reached as
            // AudioCacheService.this.currentKey.
            String currentKey = intent.getStringExtra("com.bridefen.mobilelegend.extra.AUDIO_CACHE_FILENAME");
            boolean processing = currentKey != null && currentKey.equals(AudioCacheService.this.currentKey);

            if ("com.bridefen.mobilelegend.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");

                // Adding the key to the pending set lets the later DOWNLOADED, CANCELLED or ERROR
                // broadcast pass the isDownloadPending checks.
                if (key != null && key.length() > 0 && (processing || cache.hasItem(key)) ) {
                    String filePath = intent.getStringExtra("com.bridefen.mobilelegend.extra.TO_PATH");

                    cache.setState(key, CacheItem.State.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, filePath);
                }
            }

            if ("com.bridefen.mobilelegend.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (processing || cache.hasItem(key)) {
                        String filePath = intent.getStringExtra("com.bridefen.mobilelegend.extra.TO_PATH");

                        // The downloaded flag is set before the state change, so a status listener
                        // reacting to DOWNLOADED sees the item as downloaded.
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.State.DOWNLOADED);

                        // A cancelled PendingIntent throws CanceledException on send; that is
                        // ignored, and only the autoplay step is skipped.
                        if (intent.getBooleanExtra("com.bridefen.mobilelegend.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bridefen.mobilelegend.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Checked before the key leaves the pending set, because after removal
                        // isDownloadPending would return false and the counter would never be
                        // decremented.
                        boolean countToServiceCreated = false;

                        if (processing || isDownloadPending(key))
                            countToServiceCreated = true;

                        // An empty set is dropped back to null, which keeps isDownloadPending and
                        // addPendingDownload working on their null-means-empty rule.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, filePath);

                        // Stop service if it has sent all notifications
                        if (countToServiceCreated) {
                            // With two downloads started the counter is 2. The first finish leaves
                            // 1, so the notification stays; the second reaches 0, saves if changed
                            // and removes the foreground notification. Clamping at 0 keeps extra
                            // terminal broadcasts from driving it negative.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The file belongs to another cache file. AudioCacheUpdater records it there
                    // and answers with its own broadcast, handled in AudioCacheUpdaterReceiver.
                    if (!processing) {
                        String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.TO_PATH");
                        if (currentKey != null && !currentKey.isEmpty() && key != null &&
                            !key.isEmpty() && filename != null && !filename.isEmpty()) {

                            // Let the updater record the download in the cache it belongs to
                            Intent downloadedIntent = new Intent("com.bridefen.mobilelegend.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null)
                                downloadedIntent.putExtras(intent.getExtras());

                            downloadedIntent.putExtra("com.bridefen.mobilelegend.extra.AUDIO_CACHE_FILENAME", currentKey);
                            downloadedIntent.putExtra("com.bridefen.mobilelegend.extra.KEY", key);
                            downloadedIntent.putExtra("com.bridefen.mobilelegend.extra.PATH", filename);
                            // Started as a foreground service, so AudioCacheUpdater must call
                            // startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; the cache map state stays DOWNLOADING.
            if ("com.bridefen.mobilelegend.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");

                if (key != null && key.length() > 0 && (processing || cache.hasItem(key)) ) {
                    long bytes = intent.getLongExtra("com.bridefen.mobilelegend.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.bridefen.mobilelegend.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.bridefen.mobilelegend.extra.TO_PATH");
                    String filename = "";

                    // Get the filename portion of the path
                    if (filePath != null) {
                        // Takes the last path segment: "/data/audio/song.mp3" gives "song.mp3". A
                        // backslash is tried when no slash exists, and a path with neither is used
                        // whole.
                        int endPos = filePath.lastIndexOf('/');
                        if (endPos < 0)
                            endPos = filePath.lastIndexOf('\\');
                        if (endPos >= 0)
                            filename = filePath.substring(endPos + 1);
                        else
                            filename = filePath;
                    }

                    // The same lazily built builder is reused, so each progress update changes the
                    // text and bar of one notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)bytes, false)
                            .build();
                    // Uses the id given to startForeground in download, so this call updates the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Cancellation sets the item state, but only a tracked download lowers the counter,
            // using the same pending-set and clamping rules as a finished download.
            if ("com.bridefen.mobilelegend.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");

                if (key != null && key.length() > 0 && (processing || cache.hasItem(key))) {
                    cache.setState(key, CacheItem.State.CANCELLED);

                    // Stop service if it has sent all notifications
                    if (processing || isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.bridefen.mobilelegend.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");

                // Errors for tracked items always set the ERROR state. The broadcast carries the
                // downloader's message when one exists and otherwise falls back to the generic
                // error with an empty FILE extra.
                if (key != null && key.length() > 0 && (processing || cache.hasItem(key))) {
                    cache.setState(key, CacheItem.State.ERROR);
                    String message = intent.getStringExtra("com.bridefen.mobilelegend.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.bridefen.mobilelegend.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.bridefen.mobilelegend.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();

                    // Stop service if it has sent all notifications
                    if (processing || isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Download a file
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Don't start another download for the same item if it is already downloading
        if (isDownloadPending(uri))
            return true;

        // Returns true when the download is already pending, when the file is already in the
        // cache, or when a download started. Returns false when there is no map, the URI is empty,
        // or the device is offline, and in the offline case item state is left unchanged.
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                // A file flagged as downloaded but missing on disk, or a request with overwrite
                // set, falls through and is downloaded again.
                if (!overwrite && cache.isDownloaded(uri)) {
                    String filePath = cache.getFilePath(uri);
                    // Treat previously downloaded files that are missing as not downloaded
                    if (new File(filePath).exists()) {
                        cache.setState(uri, CacheItem.State.READY);
                        broadcastAlreadyInCache(uri, filePath);
                        return true;
                    }
                }

                // When no connection is available, nothing is queued and no notification is shown.
                if (ConnectivityChecker.isAvailable()) {
                    cache.setState(uri, CacheItem.State.QUEUED);

                    File file = new File(cache.getDirectory());
                    file.mkdirs();
                    // The generated filename is stored first, so getFilePath(uri) below returns
                    // the target path sent as TO_PATH.
                    String filename = cache.makeFilename(uri);
                    cache.setFilename(uri, filename);

                    // Ask FileDownloader service to download the file
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.bridefen.mobilelegend.extra.FROM_URI", uri);
                    intent.putExtra("com.bridefen.mobilelegend.extra.TO_PATH", cache.getFilePath(uri));
                    intent.putExtra("com.bridefen.mobilelegend.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.bridefen.mobilelegend.extra.AUTOPLAY", autoplay);
                    // Tags the download with the open cache file; FileDownloaderReceiver compares
                    // this tag with currentKey to decide whether a result is "processing".
                    intent.putExtra("com.bridefen.mobilelegend.extra.AUDIO_CACHE_FILENAME", currentKey);
                    intent.putExtra("com.bridefen.mobilelegend.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.bridefen.mobilelegend.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.bridefen.mobilelegend.extra.OVERWRITE", false);
                    ArrayList<String> extraMimeTypes = new ArrayList<>();
                    extraMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.bridefen.mobilelegend.extra.UNACCEPTABLE_MIME_TYPES", extraMimeTypes);

                    // Only a download that starts is counted and shown, so a file already in the
                    // cache or a device offline leaves no notification behind.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each started download adds one here, and each terminal broadcast for a
                    // pending key takes one away in the receivers.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    startService(intent);

                    // Marks the URI as in flight, so a repeated download call for it returns true
                    // at once without starting a second download.
                    addPendingDownload(uri);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Download a file without overwriting and without autoplay
     */
    public final boolean downloadNow(String uri) {
        // Shortcut for download with overwrite and autoplay off and no autoplay intent; it returns
        // the same true/false result.
        boolean autoplay = false;
        boolean overwrite = false;
        PendingIntent pendingIntent = null;

        return download(uri, overwrite, autoplay, pendingIntent);
    }

    /**
     * Delete local audio file cache
     */
    public final boolean deleteCache(String key) {
        // Returns false without a map, for an empty key, or when the item is not flagged as
        // downloaded. It returns true otherwise, even when the path is empty or the deletion is
        // still running.
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isDownloaded(key)) {
                final String uri = key;
                final String filePath = cache.getFilePath(key);

                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        // The callback reads the service's cache field when it runs, so it updates
                        // whichever map is active at that time. On success it clears the
                        // downloaded flag, sets READY and broadcasts DELETED; on failure it
                        // broadcasts an error naming the path.
                        FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean succeed) {
                                        if (succeed) {
                                            cache.setDownloaded(uri, false);
                                            cache.setState(uri, CacheItem.State.READY);
                                            broadcastDeleted(uri, filePath);
                                        } else
                                            broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                        );
                        deleteTask.execute(filePath);
                        return true;
                    } else {
                        // Treat previously downloaded files that are missing as not downloaded
                        cache.setDownloaded(key, false);
                        cache.setState(key, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Results for any file other than the one in savingFilename are ignored. SAVED, CANCELLED and
     * ERROR each free the save slot and then start a queued load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bridefen.mobilelegend.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes isChanged false until the next recorded
                    // activity.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // If a pending cache is queued then load it
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.bridefen.mobilelegend.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // If a pending cache is queued then load it
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.bridefen.mobilelegend.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // If a pending cache is queued then load it
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheLoader results. A plain LOADED for the open cache activates the loaded
     * map. A MERGE_AND_DELETE result folds another cache file into the open one and then removes
     * that file. Results for files no longer current or loading are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bridefen.mobilelegend.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");

                if (filename == null || filename.length() <= 0)
                    return;

                // Merges happen only for a file that is not the current one and whose map is
                // registered; otherwise nothing changes and no LOADED broadcast is sent.
                if (intent.getBooleanExtra("com.bridefen.mobilelegend.extra.MERGE_AND_DELETE", false)) {
                    boolean done = false;

                    if (filename == null || filename.length() <= 0)
                        return;

                    // If a different cache than current was loaded then merge it into current cache and delete it
                    if (!filename.equals(currentKey)) {
                        AudioCacheMap fromCache = getCache(filename);

                        if (fromCache != null) {
                            if (fromCache != null) {
                                // The active map is merged into the loaded one, and the loaded map
                                // then takes over as the current cache under currentKey.
                                fromCache.deletionListener = deleteListener;
                                fromCache.statusListener = statusChangeListener;
                                if (fromCache != cache && cache != null)
                                    fromCache.merge(cache);
                                cache = fromCache;

                                registerCache(currentKey, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the loaded file is deleted without reporting the
                            // result.
                            File cacheFile = getFileStreamPath(filename);
                            final String finalFilename = cacheFile.getAbsolutePath();

                            // Delete cache, don't broadcast deletion status
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean succeed) {
                                            }
                                        }
                                );
                                deleteTask.execute(finalFilename);
                            }

                            // Flagging the old name lets isNotFound return true for it afterwards,
                            // and dropping it from the registry stops getCache from finding its
                            // map by that name.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && cacheRegistry != null)
                                cacheRegistry.remove(filename);

                            done = true;
                        }
                    }

                    if (done) {
                        // The merged content is now counted as changed, so the next save writes it
                        // under currentKey.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Use the loaded cache
                    if (filename.equals(currentKey)) {
                        // A load that finished after the user switched to another cache is
                        // ignored. For the current key, any items gathered while loading are
                        // merged into the loaded map.
                        switchToCache(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.bridefen.mobilelegend.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");

                // Only the load in flight is reported as cancelled; a stale result leaves
                // loadingFilename untouched.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.bridefen.mobilelegend.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");

                // For a merge source, a missing file is only flagged as not found; no error is
                // broadcast.
                if (intent.getBooleanExtra("com.bridefen.mobilelegend.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.bridefen.mobilelegend.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");

                // Errors from a merge load are ignored; only the load in flight reports an error
                // and frees the load slot.
                if (!intent.getBooleanExtra("com.bridefen.mobilelegend.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Package-visible and assigned in onCreate; every broadcast helper needs it set.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. Only keys
     * still in the pending set lower the active-download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bridefen.mobilelegend.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bridefen.mobilelegend.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bridefen.mobilelegend.extra.PATH");

                    // Autoplay is handled here for forwarded downloads, because
                    // FileDownloaderReceiver only triggers it when the item is in the active map.
                    if (intent.getBooleanExtra("com.bridefen.mobilelegend.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bridefen.mobilelegend.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Example: a download starts, then the user switches to a cache without that
                    // item. DOWNLOADED skips the local branch, so the key stays pending and is
                    // counted down here. When the new cache has the item, the key was already
                    // removed, and only the DOWNLOADED broadcast is sent.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // Stop service if it has sent all notifications
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else
                        broadcastDownloaded(key, path);
                }

                return;
            }

            if ("com.bridefen.mobilelegend.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bridefen.mobilelegend.extra.KEY");

                // Cancellation or error in the updater only releases the counter and pending entry
                // for a tracked key; no broadcast is sent.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Stop service if it has sent all notifications
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.bridefen.mobilelegend.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bridefen.mobilelegend.extra.KEY");

                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // Stop service if it has sent all notifications
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with the "audio_cache" channel id created in onCreate. setOnlyAlertOnce keeps
        // the frequent progress updates from alerting again.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    final boolean isDownloadPending(String key) {
        // Null-safe: a null set, meaning no downloads pending, or a null key gives false.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private void addPendingDownload(String key) {
        // Being a set, it ignores a key added a second time, for example by download and then by
        // the DOWNLOADING broadcast.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * The broadcast helpers below send in-process broadcasts with the default category, matching
     * the receivers registered by other components for the AudioCache actions.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is "", so listeners cannot tie this error to a particular item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for errors tied to a file, such as failed deletions, so listeners can show which item
     * failed.
     */
    final void broadcastErrorWithMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bridefen.mobilelegend.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lookup an item in local audio cache
     */
    public final CacheItem getItem(String key) {
        // Without a map, after onDestroy, the lookup falls back to CacheItem.empty() instead of
        // null.
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Lookup an item in local audio cache map key
     */
    public final boolean hasItem(String key) {
        if (cache != null)
            return cache.hasItem(key);
        return false;
    }

    /**
     * Whether the item has been downloaded
     */
    public final boolean isDownloaded(String uri) {
        if (cache != null)
            return cache.isDownloaded(uri);
        return false;
    }

    public final String getFilePath(String uri) {
        // Without a map the path is "", which callers must treat as "no file".
        if (cache != null)
            return cache.getFilePath(uri);
        return "";
    }

    /**
     * Set item state in local audio cache
     */
    public final void setItemState(String key, CacheItem.State state) {
        // The state setters do nothing when the map is null. Through the status listener each
        // state change is also broadcast and counted as activity.
        if (cache != null)
            cache.setState(key, state);
    }

    /**
     * Set item download progress in local audio cache
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    /**
     * Set item downloaded flag in local audio cache
     */
    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(key, downloaded);
    }

    /**
     * Sent when the downloader reports that it has started writing to the path.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.FROM_URI", key);
        intent.putExtra("com.bridefen.mobilelegend.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both the downloader and the updater receiver once the file exists at the path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.FROM_URI", key);
        intent.putExtra("com.bridefen.mobilelegend.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.FROM_URI", key);
        intent.putExtra("com.bridefen.mobilelegend.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so receivers turn it back with CacheItem.State.valueOf.
     */
    final void broadcastStatus(String key, CacheItem.State status) {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.STATUS", status.name());
        intent.putExtra("com.bridefen.mobilelegend.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the file already present, instead of any downloading or downloaded
     * broadcast.
     */
    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.FROM_URI", key);
        intent.putExtra("com.bridefen.mobilelegend.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
}
