/*
 * Holds one immutable snapshot of a stream's status: listener counts, on-air flag, bitrate and
 * song title. All of them are set once by the package-private constructor, so only code in this
 * package can build one.
 */
package com.ixlerel.dev864390.app963326;

/** A live stream's status as its server reports it in its Shoutcast status line. */
public class TrackResult {
    /**
     * One shared instance. Since empty() always returns this object, a check with == separates it
     * from any parsed result, even one whose fields are all equal to it.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is on the air, 0 when it is off. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    TrackResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared result that stands for no status; the screen tells it apart by identity. */
    public static TrackResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
