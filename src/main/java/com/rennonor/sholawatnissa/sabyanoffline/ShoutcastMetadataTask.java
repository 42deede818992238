/*
 * Runs as a MetadataTask. doInBackground fetches the status page with readStatusPage, turns it
 * into a StreamMetadata with parse, and records any failure in error. onPostExecute then tells the
 * Shoutcast listener, if there is one, before handing the result to the superclass. The
 * constructor used decides which listener hears the result, because the other one gets null.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's status page (the server's /7.html, one line of "current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title") for the stream
 * URL given to execute. A page that cannot be read or says nothing is reported through
 * Listener.onError, and the task still hands over StreamMetadata.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    /** onError's code: the status page could not be fetched (bad URL, no answer, HTTP error). */
    public static final int ERROR_NO_PAGE = -1;
    /** onError's code: the status page came, but holds no status line. */
    public static final int ERROR_NO_STATUS = -3;

    /**
     * Ten seconds for connecting, and ten seconds for each wait during a read.
     */
    private static final int TIMEOUT_MS = 10000;

    /** Hears a stream's metadata; onError comes first, with the stream URL, when there is none. */
    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private final Listener shoutcastListener;
    /**
     * 0 means no failure. doInBackground sets it, and onPostExecute reads it afterwards.
     */
    private int error;

    public ShoutcastMetadataTask(MetadataTask.Listener listener) {
        super(listener);
        shoutcastListener = null;
    }

    public ShoutcastMetadataTask(Listener listener) {
        super(null);
        shoutcastListener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Only the first URL is used, and the url field is what onError reports back.
        url = urls.length > 0 ? urls[0] : null;
        String page;
        try {
            page = readStatusPage(url);
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null) {
            error = ERROR_NO_STATUS;
            return StreamMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (shoutcastListener != null) {
            // The error is reported before the fallback empty metadata, so a listener can tell a
            // failed read from a real result.
            if (error != 0)
                shoutcastListener.onError(url, error);
            shoutcastListener.onMetadata(metadata);
        }
        super.onPostExecute(metadata);
    }

    /**
     * The status page sits at the root of the stream's server: "http://host:8000/live" gives
     * "http://host:8000/7.html". The server sends it only to a browser, so the request says it is
     * one.
     */
    private static String readStatusPage(String streamUrl) throws IOException {
        URLConnection connection = new URL(new URL(streamUrl), "/7.html").openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // An HTTP error status makes getInputStream throw, which reaches doInBackground as
        // ERROR_NO_PAGE.
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // The whole body is buffered before it is decoded as UTF-8, so a multi-byte character
            // split across reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The page's text without its tags, e.g. "12,1,40,100,9,128,Artist - Song, live", or null
     * when it is not such a line. The song title is the rest of the line, commas and all.
     */
    private static StreamMetadata parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps the title's commas. In the example,
        // fields[0] is 12 current listeners, [1] is status 1, [2] is 40 peak, [3] is 100 max, [4]
        // is 9 unique, [5] is bitrate 128 and [6] is the title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new StreamMetadata(number(fields[1]), number(fields[0]), number(fields[4]),
                number(fields[2]), number(fields[3]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
