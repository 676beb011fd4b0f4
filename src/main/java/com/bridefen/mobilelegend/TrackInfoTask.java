package com.bridefen.mobilelegend;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up information about a track off the main thread and hands the result to a receiver on
 * the main thread. A cancelled task hands nothing on.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object[]> {
    private final InternetDataReceiver receiver;

    TrackInfoTask(InternetDataReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Runs on the UI thread after doInBackground, unless the task was cancelled
     */
    @Override
    protected void onPostExecute(Object[] data) {
        receiver.receiveInternetData(data);
    }

    /**
     * Reads artist, album and year from a retriever whose data source is set
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
