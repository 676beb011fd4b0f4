package com.bridefen.mobilelegend;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files and registers the cache with AudioCacheService
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is destroyed while a load may still be running on the worker thread
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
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
        final boolean mergeAndDelete = intent.getBooleanExtra("com.bridefen.mobilelegend.extra.MERGE_AND_DELETE", false);
        String result = "ERROR";

        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheMap.load(this, filename);
                if (cancelled)
                    result = "CANCELLED";
                else {
                    // Registered before LOADED is sent, so the service finds it by getCache
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.bridefen.mobilelegend.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.bridefen.mobilelegend.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.bridefen.mobilelegend.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
