/*
 * Receives TrackResolver's answer for one AudioItem on behalf of the audio screen
 * Audioplayer_1602534687_c46a7ca14d. A result goes to the screen's showTrackInfo together with the
 * item, and some errors store the stream's URL in the screen's lastBadStreamUrl field.
 */
package com.ixlerel.dev864390.app963326;

final class AudioplayerPlaybackListener implements TrackResolver.Callback {
    final Audioplayer_1602534687_c46a7ca14d activity;
    /**
     * Kept so onResult can pass the item along with the result it was resolved for.
     */
    final AudioItem item;

    AudioplayerPlaybackListener(Audioplayer_1602534687_c46a7ca14d activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        // Hands the result and the item it was requested for to the outer player.
        activity.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only a malformed status line or a missing status page marks the stream as bad; an
        // unreachable server and any other code are dropped silently.
        switch (code) {
            case TrackResolver.ERROR_NO_STATUS:
            case TrackResolver.ERROR_MALFORMED:
                activity.lastBadStreamUrl = streamUrl;
                return;
            case TrackResolver.ERROR_UNREACHABLE:
            default:
                return;
        }
    }
}
