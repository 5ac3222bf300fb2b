/*
 * Runs a MediaMetadataRetriever against the URL in the background, reads the tags with
 * TrackInfoLoader.read and releases the retriever with TrackInfoLoader.release. It then hands the
 * result, possibly null, to the listener.
 */
package com.ixlerel.dev864390.app963326;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a web track, executed with the track's URL. */
public class RemoteTrackInfoLoader extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteTrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any RuntimeException the retriever throws for an unreachable or unreadable URL
            // becomes a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfoLoader.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfoLoader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
