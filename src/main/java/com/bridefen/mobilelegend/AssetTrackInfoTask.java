package com.bridefen.mobilelegend;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an audio asset. The receiver gets a TrackInfo, or null when the asset's
 * metadata can't be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(InternetDataReceiver receiver) {
        super(receiver);
    }

    /**
     * Reads the first descriptor's metadata and closes it
     */
    @Override
    protected Object[] doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor AFD = descriptors[0];
        final MediaMetadataRetriever RETRIEVER = new MediaMetadataRetriever();
        TrackInfo trackInfo = null;

        try {
            RETRIEVER.setDataSource(AFD.getFileDescriptor(), AFD.getStartOffset(), AFD.getLength());
            trackInfo = readTrackInfo(RETRIEVER);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                RETRIEVER.release();
                AFD.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return new Object[]{trackInfo};
    }
}
