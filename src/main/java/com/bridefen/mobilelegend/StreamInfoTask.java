package com.bridefen.mobilelegend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Reads a live stream's status from the SHOUTcast v1 status page, /7.html at the stream's host
 * and port. The receiver gets the StreamInfo, or StreamInfo.empty() when the page can't be had or
 * read.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(InternetDataReceiver receiver) {
        super(receiver);
    }

    /**
     * Fetches and reads the status page of the stream at the first URL
     */
    @Override
    protected Object[] doInBackground(String... urls) {
        StreamInfo streamInfo = StreamInfo.empty();

        try {
            final URL STREAM_URL = new URL(urls[0]);
            final URLConnection CONNECTION = new URL(STREAM_URL.getProtocol(), STREAM_URL.getHost(),
                    STREAM_URL.getPort(), "/7.html").openConnection();

            // The server sends the page only to a browser; other clients get the stream itself.
            CONNECTION.setRequestProperty("User-Agent", "Mozilla/5.0");
            CONNECTION.setConnectTimeout(15000);
            CONNECTION.setReadTimeout(15000);

            final InputStream IN = CONNECTION.getInputStream();
            final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

            try {
                final byte[] BUFFER = new byte[1024];
                int count;

                while ((count = IN.read(BUFFER)) != -1) {
                    OUT.write(BUFFER, 0, count);
                }
            } finally {
                IN.close();
            }
            streamInfo = parse(OUT.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Object[]{streamInfo};
    }

    /**
     * Reads the page body, "currentListeners,streamStatus,peakListeners,maxListeners,
     * reportedListeners,bitrate,songTitle", usually wrapped in body tags. The song title is the
     * rest of the body, commas included. Returns StreamInfo.empty() for a body that doesn't
     * hold six numbers followed by the title field.
     */
    private static StreamInfo parse(String page) {
        String body = page;
        final String LOWER = page.toLowerCase(Locale.US);
        final int START = LOWER.indexOf("<body>");

        if (START >= 0) {
            final int END = LOWER.indexOf("</body>", START);

            body = page.substring(START + 6, (END >= 0) ? END : page.length());
        }

        final String[] FIELDS = body.trim().split(",", 7);

        if (FIELDS.length < 7) {
            return StreamInfo.empty();
        }

        try {
            return new StreamInfo(Integer.parseInt(FIELDS[0].trim()),
                    Integer.parseInt(FIELDS[1].trim()), Integer.parseInt(FIELDS[2].trim()),
                    Integer.parseInt(FIELDS[3].trim()), Integer.parseInt(FIELDS[4].trim()),
                    Integer.parseInt(FIELDS[5].trim()), FIELDS[6]);
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
