package com.bridefen.mobilelegend;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback preferences
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Gets the chosen playback mode, STREAM unless another is stored
     */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
