package com.bridefen.mobilelegend;

/**
 * Holds the listener type for a live stream's status lookup
 */
public final class StreamMetadataReader {

    public interface Listener {
        void onMetadata(StreamInfo metadata);

        void onError(String streamUrl, int errorCode);
    }
}
