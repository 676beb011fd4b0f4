package com.bridefen.mobilelegend;

/**
 * How tracks are played
 */
public enum PlaybackMode {
    STREAM
}
