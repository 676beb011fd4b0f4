package com.bridefen.mobilelegend;

/**
 * Keeper of the audio cache
 */
public interface AudioCacheController {
    /**
     * Told of every change of a cache item's state
     */
    interface AudioCacheStatusChangeListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
