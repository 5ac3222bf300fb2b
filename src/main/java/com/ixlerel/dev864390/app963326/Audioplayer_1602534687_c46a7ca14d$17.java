package com.ixlerel.dev864390.app963326;

final class Audioplayer_1602534687_c46a7ca14d$17 implements TrackInfoListener {
    final Audioplayer_1602534687_c46a7ca14d this$0;
    final AudioItem val$item;

    Audioplayer_1602534687_c46a7ca14d$17(Audioplayer_1602534687_c46a7ca14d audioplayer_1602534687_c46a7ca14d, AudioItem audioitem) {
        this.this$0 = audioplayer_1602534687_c46a7ca14d;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change. Dialog 2 is shown only after infoReady is
        // set.
        this.this$0.removeDialog(3);
        Audioplayer_1602534687_c46a7ca14d.access$5300(this.this$0);
        this.this$0.title = val$item.title;
        if (trackInfo != null) {
            this.this$0.album = trackInfo.album;
            this.this$0.artist = trackInfo.artist;
            this.this$0.genre = trackInfo.genre;
        } else {
            this.this$0.album = "";
            this.this$0.artist = "";
            this.this$0.genre = "";
        }
        // Comment is always cleared, whatever the track info holds.
        this.this$0.comment = "";
        this.this$0.path = val$item.path;
        Audioplayer_1602534687_c46a7ca14d.access$5100(this.this$0);
        this.this$0.infoReady = true;
        Audioplayer_1602534687_c46a7ca14d.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
