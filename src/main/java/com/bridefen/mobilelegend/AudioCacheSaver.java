package com.bridefen.mobilelegend;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a cache registered with AudioCacheService to its file in the app's files
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Not the download notification's id, so this service's end doesn't take that one away
     */
    private static final int NOTIFICATION_ID = 0x0CAC5A7E;

    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is destroyed while a save may still be pending on the worker thread
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Started with startForegroundService, so it must go to the foreground. The channel is
        // the one AudioCacheService creates.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    /**
     * The foreground notification of the services that write cache files
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String filename = intent.getStringExtra("com.bridefen.mobilelegend.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";

        if (cancelled)
            result = "CANCELLED";
        else if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bridefen.mobilelegend.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bridefen.mobilelegend.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
