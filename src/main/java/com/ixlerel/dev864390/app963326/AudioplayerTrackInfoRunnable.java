/*
 * Runnable for one AudioItem that takes the audio screen straight to dialog 2 without fetched
 * track info, closing dialog 3 first.
 */
package com.ixlerel.dev864390.app963326;

final class AudioplayerTrackInfoRunnable implements Runnable {
    final Audioplayer_1602534687_c46a7ca14d activity;
    final AudioItem item;

    AudioplayerTrackInfoRunnable(Audioplayer_1602534687_c46a7ca14d activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as a null track info: only title and description come from the item.
        // Here pendingTrackItem is cleared before the fields are set.
        activity.removeDialog(3);
        // Dropping the task reference leaves the screen nothing to cancel.
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Zeroed as in the listener path, so no value of the previous item carries over.
        activity.trackInfoScrollY = 0;
        activity.bShowingTrackInfo = true;
        activity.showDialog(2);
    }
}
