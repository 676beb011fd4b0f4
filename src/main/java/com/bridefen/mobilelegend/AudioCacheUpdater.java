package com.bridefen.mobilelegend;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current cache
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x0CAC0BDA;

    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is destroyed while an update may still be pending on the worker thread
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Started with startForegroundService, so it must go to the foreground. The channel is
        // the one AudioCacheService creates.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.bridefen.mobilelegend.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        final String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.bridefen.mobilelegend.extra.KEY");
        final String path = intent.getStringExtra("com.bridefen.mobilelegend.extra.PATH");
        String result = "ERROR";

        if (cancelled)
            result = "CANCELLED";
        else {
            try {
                // A cache still registered is updated in place, so a later save of it keeps the
                // download; otherwise the file is read, or a new cache started when there is none.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(null);
                    }
                }

                cache.setFilename(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setState(key, CacheItem.State.DOWNLOADED);

                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bridefen.mobilelegend.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bridefen.mobilelegend.extra.AUDIO_CACHE_FILENAME", filename);
        broadcastIntent.putExtra("com.bridefen.mobilelegend.extra.KEY", key);
        broadcastIntent.putExtra("com.bridefen.mobilelegend.extra.PATH", path);
        broadcastIntent.putExtra("com.bridefen.mobilelegend.extra.AUTOPLAY",
                intent.getBooleanExtra("com.bridefen.mobilelegend.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bridefen.mobilelegend.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            broadcastIntent.putExtra("com.bridefen.mobilelegend.extra.AUTOPLAY_INTENT", autoplayIntent);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
