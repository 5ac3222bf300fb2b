package com.ixlerel.dev864390.app963326;

/** Receives, on the UI thread, the tags a TrackInfoLoader or RemoteTrackInfoLoader read. */
public interface TrackInfoListener {
    /** @param trackInfo the track's tags, or null when they could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
