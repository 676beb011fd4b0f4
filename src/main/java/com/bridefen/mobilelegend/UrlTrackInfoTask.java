package com.bridefen.mobilelegend;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote audio file. The receiver gets a TrackInfo, or null when the
 * file's metadata can't be read.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(InternetDataReceiver receiver) {
        super(receiver);
    }

    /**
     * Reads the metadata of the file at the first URL
     */
    @Override
    protected Object[] doInBackground(String... urls) {
        final MediaMetadataRetriever RETRIEVER = new MediaMetadataRetriever();
        TrackInfo trackInfo = null;

        try {
            RETRIEVER.setDataSource(urls[0], new HashMap<String, String>());
            trackInfo = readTrackInfo(RETRIEVER);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                RETRIEVER.release();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return new Object[]{trackInfo};
    }
}
