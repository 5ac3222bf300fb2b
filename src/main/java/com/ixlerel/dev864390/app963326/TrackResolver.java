/*
 * Runs one status request in the background and reports through the Callback. doInBackground
 * stores the URL and, on failure, an error code in fields. onPostExecute then reads them to call
 * onError before onResult with an empty result, so the callback always gets exactly one onResult.
 * Parsing strips HTML tags and splits the line into six integers and a title.
 */
package com.ixlerel.dev864390.app963326;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status, executed with the stream's URL: reads the Shoutcast
 * status page /7.html of the stream's host, whose body is the line
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class TrackResolver extends MetadataTask<String, TrackResult> {
    /** The server answered, but not with a status line. */
    public static final int ERROR_MALFORMED = -1;
    /** The server could not be reached or the read failed; a later try may pass. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The server has no status page: it answered with an HTTP error. */
    public static final int ERROR_NO_STATUS = -3;

    public interface Callback {
        void onResult(TrackResult result);

        /**
         * Called before onResult(TrackResult.empty()) when the status can't be had.
         *
         * @param streamUrl the URL the task was executed with
         * @param code ERROR_MALFORMED, ERROR_UNREACHABLE or ERROR_NO_STATUS
         */
        void onError(String streamUrl, int code);
    }

    private final Callback callback;
    /**
     * Both set by doInBackground for onPostExecute; errorCode matters only when the result is
     * null.
     */
    private String streamUrl;
    private int errorCode;

    public TrackResolver(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // A timeout throws an IOException and so counts as unreachable.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer /7.html with the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any code other than 200 counts as no status page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_STATUS;
                    return null;
                }
                TrackResult result = parse(read(connection.getInputStream()));
                if (result == null) {
                    errorCode = ERROR_MALFORMED;
                }
                return result;
            } finally {
                // Runs after the body is read, after a bad code, and after a read failure.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            callback.onError(streamUrl, errorCode);
            result = TrackResult.empty();
        }
        callback.onResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line with its HTML tags taken off, or null when it is not one. */
    private static TrackResult parse(String page) {
        // Limit 7 keeps commas in the title: "<body>5,1,10,100,4,128,A, B</body>" gives six
        // numbers and the title "A, B", untrimmed. Fewer fields, or a non-integer among the first
        // six, gives null.
        String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (f.length < 7) {
            return null;
        }
        try {
            return new TrackResult(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                    Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
