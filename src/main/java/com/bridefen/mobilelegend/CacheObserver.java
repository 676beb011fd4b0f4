package com.bridefen.mobilelegend;

/**
 * Observes the audio cache for a screen
 */
interface CacheObserver {
}
