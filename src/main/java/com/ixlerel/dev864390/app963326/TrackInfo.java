/*
 * A plain holder filled by TrackInfoLoader.read and passed to a TrackInfoListener; the year stays
 * the string the retriever gave.
 */
package com.ixlerel.dev864390.app963326;

/** The tags read from an audio file; a tag the file lacks is null. */
public class TrackInfo {
    public String album;
    public String artist;
    /** The track's year (MediaMetadataRetriever.METADATA_KEY_YEAR). */
    public String year;
}
