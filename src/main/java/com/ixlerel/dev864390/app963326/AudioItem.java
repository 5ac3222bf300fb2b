/*
 * Holds a track's text fields and kind. isWebUrl, isAsset and isDownloadable classify the track by
 * its uri's prefix, sameAs matches tracks by uri and title, and the Parcelable code lets items
 * travel in intents and binders.
 */
package com.ixlerel.dev864390.app963326;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder, or an http(s)
 * URL of a web file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {

    /** The kinds named by the track types array: a file (asset or web), a live stream, a podcast feed. */
    public enum TrackType {
        FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType trackType;

    public AudioItem(String title, String uri, String description, TrackType trackType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Any uri without :// counts, including the empty uri of empty().
     */
    public boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    /**
     * False for streams, podcast feeds and assets, so AudioService never looks these up in the
     * cache.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE && isWebUrl();
    }

    /**
     * Album, artist, year, description and type play no part in the match.
     */
    public boolean sameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * True for two nulls; a null and an item are never the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.sameAs(b));
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String uri = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // Arguments are evaluated left to right, so the description is read before the type
            // name, matching the write order; album, artist and year are set after construction.
            AudioItem item = new AudioItem(title, uri, in.readString(), TrackType.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
