package com.bridefen.mobilelegend;

/**
 * Receives on the main thread what a lookup task read from the network or from a file
 */
public interface InternetDataReceiver {
    void receiveInternetData(Object[] data);
}
