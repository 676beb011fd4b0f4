package com.bridefen.mobilelegend;

/**
 * Artist, album and year read from a track's metadata; each is null when the track has none
 */
public final class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
