/*
 * A background task that derives a statistics page URL from a stream URL, downloads the page and
 * parses its single comma-separated line into a StreamMetadata. doInBackground records a failure
 * in the inherited error field, with a code saying whether fetching or parsing failed.
 * onPostExecute reports that failure to the listener before handing over to the superclass, and
 * onFound passes a parsed result on.
 */
package com.jalnobex.msaddiq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from its server's "7.html" page.
 */
class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {
    interface Listener {
        void onError(String html, int code);

        void onMetadata(TrackMetadata metadata);
    }

    /**
     * Error codes: the page could not be fetched, or it holds no statistics line.
     */
    static final int ERROR_FETCH = -1, ERROR_PARSE = -3;

    final Listener listener;
    /**
     * Stays 0 on success. On failure it is set to one of the error codes together with error, and
     * it is read on the main thread in onPostExecute.
     */
    private int code;

    MetadataFetchTask(AudioItem item, Listener listener, Callback callback) {
        super(item, callback);
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        String html;
        try {
            URL stream = new URL(uris[0]);
            // Keeps the stream's protocol, host and port but replaces its whole path and query
            // with /7.html. A stream URL without an explicit port passes -1, so the protocol's
            // default port is used.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the page, rather than the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = ERROR_FETCH;
            error = e;
            return null;
        }
        // A page that was fetched but has no usable line gets ERROR_PARSE, and its text goes into
        // the error message.
        StreamMetadata metadata = parse(html);
        if (metadata == null) {
            code = ERROR_PARSE;
            error = new IOException("No statistics in " + html);
        }
        return metadata;
    }

    /**
     * The page's one line is "current listeners,status,peak,max,unique listeners,bitrate,title",
     * and the title may itself hold commas. Null when the page holds no such line.
     */
    static StreamMetadata parse(String html) {
        // Tags are stripped first, and the limit of 7 keeps any later commas inside the title.
        // Example: <body>12,1,40,100,25,128,Song, Live</body> gives listeners 12, status 1, peak
        // 40, max 100, unique 25, bitrate 128 and the title "Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // If any of the six numbers fails to parse, the whole page is rejected.
            return null;
        }
        // The title is kept as sent, without trimming.
        metadata.title = fields[6];
        return metadata;
    }

    /**
     * The listener hears of a failure first, with the stream's uri, so it can keep it.
     */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (error != null) listener.onError(item.uri, code);
        super.onPostExecute(metadata);
    }

    @Override
    void onFound(StreamMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
