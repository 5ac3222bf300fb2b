/*
 * Opens an HttpURLConnection, rejects non-2xx statuses and listed content types, then copies the
 * body buffer by buffer into a temporary file through fill, reporting the running total after each
 * buffer. The file is renamed onto its target only after both streams are closed, and the
 * connection is disconnected on every path.
 */
package com.ixlerel.dev864390.app963326;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL over HTTP into a file. */
public class FileFetcher {
    /** Told the total size, asked for the progress step, and told the bytes fetched after each step. */
    public interface ProgressCallback {
        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Writes the body into a file beside to (named as AudioCacheMap.getTempPath names it), which
     * replaces to once complete; a cancelled download leaves nothing. An HTTP error status or a
     * content type in unacceptableMimes throws an IOException.
     */
    public static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String type = connection.getContentType();
            // Parameters are cut and case is folded, so Audio/MPEG; charset=x is checked as
            // audio/mpeg; the set must therefore hold lowercase types.
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimes != null && unacceptableMimes.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime + ": " + from);
            }
            // getContentLength gives -1 when the length is unknown or larger than an int, and the
            // callback receives that -1 as is.
            callback.setTotalBytes(connection.getContentLength());
            File temp = new File(to.getPath() + ".tmp");
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                // The callback's buffer size is the progress step: with 64 KB and a 150 KB body,
                // onProgress sees 64, 128 and 150 KB.
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                int filled;
                while (!cancelled && (filled = fill(in, buffer)) > 0) {
                    out.write(buffer, 0, filled);
                    total += filled;
                    // The buffer is already written when the callback is asked, so a cancel takes
                    // effect after the current step.
                    cancelled = callback.onProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled || !temp.renameTo(to)) {
                temp.delete();
                if (!cancelled) {
                    throw new IOException("Unable to write " + to);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads until the buffer is full or the stream ends; returns the bytes read. */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        int n;
        // A single read may return fewer bytes than asked, so it repeats until the buffer is full
        // or read returns -1.
        while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) >= 0) {
            filled += n;
        }
        // Less than a full buffer only at the end of the stream; a 0 there ends the copy loop.
        return filled;
    }
}
