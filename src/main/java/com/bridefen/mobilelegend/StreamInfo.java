package com.bridefen.mobilelegend;

/**
 * The status a live stream's server reports: listener figures, on-air state, bitrate and the song
 * that is playing
 */
public final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Non-zero while the stream is on air
     */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * Unique listeners
     */
    public final int reportedListeners;
    /**
     * In kbit/s
     */
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
               int reportedListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.reportedListeners = reportedListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Gets the song title, empty when the server reports none
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Gets the one instance that stands for "no status", compared by identity
     */
    public static StreamInfo empty() {
        return EMPTY;
    }
}
