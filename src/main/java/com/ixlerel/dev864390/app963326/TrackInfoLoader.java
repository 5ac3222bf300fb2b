/*
 * Reads a bundled asset's tags in the background and hands them to the listener. The static read
 * and release are shared with RemoteTrackInfoLoader, so both loaders read the same three tags and
 * release the retriever the same way.
 */
package com.ixlerel.dev864390.app963326;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track, executed with the track's AssetFileDescriptor. */
public class TrackInfoLoader extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public TrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this asset's bytes, since the descriptor
            // can cover a larger file such as the app package.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                // The descriptor is closed here on every path, so whoever executes the task hands
                // over its ownership.
                fds[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    /** The album, the artist and the year. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException; dropping it lets callers' finally blocks
            // go on without handling.
            retriever.release();
        } catch (IOException ignored) {
        }
    }
}
