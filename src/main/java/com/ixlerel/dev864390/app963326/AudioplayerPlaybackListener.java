package com.ixlerel.dev864390.app963326;

final class AudioplayerPlaybackListener implements TrackResolver.Callback {
    final Audioplayer_1602534687_c46a7ca14d this$0;
    final AudioItem val$item;

    AudioplayerPlaybackListener(Audioplayer_1602534687_c46a7ca14d audioplayer_1602534687_c46a7ca14d, AudioItem audioitem) {
        this.this$0 = audioplayer_1602534687_c46a7ca14d;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // Hands the result and the item it was requested for to the outer player.
        this.this$0.showTrackInfo(val$item, trackResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the message; -2 and any other code are dropped silently.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = s;
                return;
            case -2:
            default:
                return;
        }
    }
}
