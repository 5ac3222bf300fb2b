/*
 * Fills the audio screen's track-info fields for one AudioItem when a TrackInfoListener answer
 * arrives, then opens dialog 2. Title and description always come from the item; album, artist and
 * year come from the answer when there is one.
 */
package com.ixlerel.dev864390.app963326;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1602534687_c46a7ca14d activity;
    final AudioItem item;

    AudioplayerTrackInfoListener(Audioplayer_1602534687_c46a7ca14d activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change. Dialog 2 is shown only after
        // bShowingTrackInfo is set.
        activity.removeDialog(3);
        // The fetch is over, so the screen no longer holds a task to cancel.
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings rather than null, so no value of the previous track is left behind.
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
        }
        // The stream details are always cleared, whatever the track info holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.bShowingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
