package com.ixlerel.dev864390.app963326;

final class Audioplayer_1602534687_c46a7ca14d$18 implements Runnable {
    final Audioplayer_1602534687_c46a7ca14d this$0;
    final AudioItem val$item;

    Audioplayer_1602534687_c46a7ca14d$18(Audioplayer_1602534687_c46a7ca14d audioplayer_1602534687_c46a7ca14d, AudioItem audioitem) {
        this.this$0 = audioplayer_1602534687_c46a7ca14d;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Same end state as a null track info: only title and path come from the item. Here
        // access$5500 runs before the fields are set.
        this.this$0.removeDialog(3);
        Audioplayer_1602534687_c46a7ca14d.access$5300(this.this$0);
        Audioplayer_1602534687_c46a7ca14d.access$5500(this.this$0);
        this.this$0.title = val$item.title;
        this.this$0.album = "";
        this.this$0.artist = "";
        this.this$0.genre = "";
        this.this$0.comment = "";
        this.this$0.path = val$item.path;
        Audioplayer_1602534687_c46a7ca14d.access$5100(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
