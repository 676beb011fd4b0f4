package com.bridefen.mobilelegend;

/**
 * Receives the metadata read from a track, or null when none could be read
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
