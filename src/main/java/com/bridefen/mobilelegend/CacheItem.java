package com.bridefen.mobilelegend;

/**
 * One entry of the audio cache: the state of a track's download, the name of its downloaded file
 * and where playback of the track last stopped.
 */
public class CacheItem {
    public State state = State.NONE;
    /**
     * Name of the downloaded file inside AudioCacheMap.getDirectory(); empty while there is none
     */
    public String fileName = "";
    /**
     * Whether the downloaded file is there to be played
     */
    public boolean fileAvailable;
    /**
     * Download progress in percent
     */
    public int progress;
    /**
     * Playback position in milliseconds that the track resumes from
     */
    public int playbackPosition;

    /**
     * A new item that holds nothing yet
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }
}
