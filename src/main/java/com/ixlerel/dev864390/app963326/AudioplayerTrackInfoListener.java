package com.ixlerel.dev864390.app963326;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1602534687_c46a7ca14d this$0;
    final AudioItem val$item;

    AudioplayerTrackInfoListener(Audioplayer_1602534687_c46a7ca14d audioplayer_1602534687_c46a7ca14d, AudioItem audioitem) {
        this.this$0 = audioplayer_1602534687_c46a7ca14d;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change. Dialog 2 is shown only after
        // bShowingTrackInfo is set.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoYear = trackInfo.genre;
        } else {
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoYear = "";
        }
        // Comment is always cleared, whatever the track info holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.bShowingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
