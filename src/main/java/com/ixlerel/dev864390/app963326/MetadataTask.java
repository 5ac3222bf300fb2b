package com.ixlerel.dev864390.app963326;

import android.os.AsyncTask;

/**
 * A track-info fetch of the audio screen (TrackResolver, TrackInfoLoader, RemoteTrackInfoLoader).
 * The screen keeps the running one to cancel it; a cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
