package com.ixlerel.dev864390.app963326;

final class AudioplayerTrackInfoRunnable implements Runnable {
    final Audioplayer_1602534687_c46a7ca14d this$0;
    final AudioItem val$item;

    AudioplayerTrackInfoRunnable(Audioplayer_1602534687_c46a7ca14d audioplayer_1602534687_c46a7ca14d, AudioItem audioitem) {
        this.this$0 = audioplayer_1602534687_c46a7ca14d;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Same end state as a null track info: only title and description come from the item.
        // Here pendingTrackItem is cleared before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.bShowingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
