/*
 * Downloads files over HTTP one at a time on the IntentService worker thread and reports each step
 * as a local broadcast. Each queued intent either asks for a download or cancels one.
 * onStartCommand runs on the main thread and adds a cancelled URI to the shared cancelledUris set
 * at once. The worker checks that set before connecting and after every buffer it reads, and drops
 * the URI when the CANCEL intent's own turn comes. Every broadcast copies the request's extras, so
 * a receiver can match a result to its request.
 */
package com.bridefen.mobilelegend;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files over HTTP, one after the other, on its worker thread
 */
public class FileDownloader extends IntentService {
    /**
     * Limits PROGRESS broadcasts to one per 500 ms. The first chunk and the end of the download
     * are always reported.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private LocalBroadcastManager broadcaster;
    /**
     * URLs that a CANCEL asked to stop. CANCEL arrives on the main thread in onStartCommand while
     * the worker downloads; each entry is dropped when its CANCEL intent reaches the worker, after
     * every download queued before it.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as CANCEL arrives, so a download already running sees it
        // at its next buffer instead of after it finishes.
        if (intent != null && "com.bridefen.mobilelegend.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");
            if (uri != null)
                cancelledUris.add(uri);
        }
        // CANCEL is queued too, so the service stops only once the worker has seen it
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no URI or path, so there is nothing to do.
        if (intent == null)
            return;

        if ("com.bridefen.mobilelegend.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");
            // Dropping the URI here lets a later request for the same URI download again. Any
            // request for that URI queued before this CANCEL has already been skipped or stopped.
            if (uri != null)
                cancelledUris.remove(uri);
            return;
        }

        download(intent);
    }

    /**
     * Downloads FROM_URI to TO_PATH. A partial file is removed on cancel or error.
     */
    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.bridefen.mobilelegend.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.bridefen.mobilelegend.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes
                = intent.getStringArrayListExtra("com.bridefen.mobilelegend.extra.UNACCEPTABLE_MIME_TYPES");

        // The request was cancelled while still queued. No connection is opened and no file is
        // created.
        if (cancelledUris.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }

        final File file = new File(toPath);
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            // getResponseCode connects and reads the status. For example, a 404 becomes an
            // IOException, so the catch deletes the file and broadcasts ERROR.
            final int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());

            // The type without parameters such as "; charset=UTF-8"
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // For example, "text/html; charset=UTF-8" becomes "text/html", which is compared
                // case-insensitively. Returning here happens before the output file is opened, and
                // the finally block still disconnects.
                final String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        broadcastError(intent, getString(R.string.error_unacceptable_file_type, mimeType));
                        return;
                    }
                }
            }

            // 0 when the server doesn't tell the length
            final long totalBytes = Math.max(0, connection.getContentLength());
            // Sent only after the status and type checks pass, just before the body is read.
            broadcast("DOWNLOADING", intent);

            input = connection.getInputStream();
            output = new FileOutputStream(file);
            final byte[] buffer = new byte[8192];
            long bytes = 0;
            long lastProgressTime = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked after each read and before writing. The stream is closed before the
                // partial file is deleted, and output is nulled so the finally block doesn't close
                // it twice.
                if (cancelledUris.contains(fromUri)) {
                    output.close();
                    output = null;
                    file.delete();
                    broadcast("CANCELLED", intent);
                    return;
                }
                output.write(buffer, 0, count);
                bytes += count;

                final long now = SystemClock.elapsedRealtime();
                // A lastProgressTime of 0 means the first chunk is always reported. For example,
                // with reads at 0, 200 and 600 ms, progress is reported at 0 and at 600.
                if (lastProgressTime == 0 || now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    broadcastProgress(intent, bytes, totalBytes);
                    lastProgressTime = now;
                }
            }
            output.close();
            output = null;

            // Sent even if the last chunk was throttled, so listeners see the final byte count
            // before DOWNLOADED.
            broadcastProgress(intent, bytes, totalBytes);
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // The stream is closed before the file is deleted, and output is nulled so the finally
            // block skips it.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException closeError) {
                }
                output = null;
            }
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            // The finally block also runs after the early returns. It releases whatever is still
            // open and disconnects.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A broadcast that carries the download's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY
     * and AUTOPLAY_INTENT
     */
    private Intent makeBroadcast(String result, Intent downloadIntent) {
        // For example, the result "DOWNLOADED" gives the action
        // "com.bridefen.mobilelegend.FileDownloader.broadcast.DOWNLOADED". AUTOPLAY defaults to
        // false when the request doesn't set it.
        Intent intent = new Intent();
        intent.setAction("com.bridefen.mobilelegend.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bridefen.mobilelegend.extra.FROM_URI",
                downloadIntent.getStringExtra("com.bridefen.mobilelegend.extra.FROM_URI"));
        intent.putExtra("com.bridefen.mobilelegend.extra.TO_PATH",
                downloadIntent.getStringExtra("com.bridefen.mobilelegend.extra.TO_PATH"));
        intent.putExtra("com.bridefen.mobilelegend.extra.AUDIO_CACHE_FILENAME",
                downloadIntent.getStringExtra("com.bridefen.mobilelegend.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.bridefen.mobilelegend.extra.AUTOPLAY",
                downloadIntent.getBooleanExtra("com.bridefen.mobilelegend.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = downloadIntent.getParcelableExtra("com.bridefen.mobilelegend.extra.AUTOPLAY_INTENT");
        // Copied only when the request carried one.
        if (autoplayIntent != null)
            intent.putExtra("com.bridefen.mobilelegend.extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    private void broadcast(String result, Intent downloadIntent) {
        broadcaster.sendBroadcast(makeBroadcast(result, downloadIntent));
    }

    private void broadcastProgress(Intent downloadIntent, long bytes, long totalBytes) {
        Intent intent = makeBroadcast("PROGRESS", downloadIntent);
        intent.putExtra("com.bridefen.mobilelegend.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.bridefen.mobilelegend.extra.TOTAL_BYTES", totalBytes);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent downloadIntent, String message) {
        Intent intent = makeBroadcast("ERROR", downloadIntent);
        intent.putExtra("com.bridefen.mobilelegend.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
