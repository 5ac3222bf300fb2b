/*
 * Keeps an ordered list of AudioItems, a current index (-1 for none) and, in shuffle mode, a
 * permutation of indexes that next and previous walk. Builder fills the list from parallel
 * string-array resources. PlaylistFile writes a playlist with a timestamp to a private JSON file
 * and reads it back. PlaylistExpander swaps podcast feed entries for the episodes of their RSS
 * feeds. Both loaders keep a volatile state that another thread sets to CANCELLED, checked before
 * and after their work; PlaylistExpander.build reads feeds over the network, so it runs off the
 * main thread.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of an audio screen with the current track, the playback order and the repeat mode.
 * The screen and AudioService share one instance, so it is changed on the main thread only. Its
 * bundled files are in the asset folder named by folder, which is the playlist id.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** What moves to the next track: the user, or the end of the track playing. */
    public enum Trigger { MANUAL, TRACK_END }

    /**
     * The id also names the asset folder at first; folder can differ once set separately or read
     * from JSON.
     */
    public String id;
    public String title;
    public String author;
    public String artwork;
    public String description;
    public String genre;
    public String folder;
    public String activityClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not saved by PlaylistFile, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the list it is given without copying it; Builder.build passes its own
     * list, so tracks added to that Builder later also appear in playlists it already built.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no track is selected; getCurrentItem then returns null and next starts at the first
     * track of the order.
     */
    private int currentIndex = -1;
    /**
     * Null until shuffle runs; order() makes a new one when the track count no longer matches. Not
     * written to JSON.
     */
    private int[] shuffleOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /** The same playlist, by its id. */
    public boolean isSame(Playlist other) {
        return other != null && AudioItem.equal(id, other.id);
    }

    /** The same playlist with the same tracks, at the same current track. */
    public boolean matches(Playlist other) {
        // Size and current index are checked first, so a mismatch ends before every track is
        // compared with sameAs.
        if (!isSame(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).sameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Playlists are only changed on the main thread; throws IllegalStateException elsewhere. */
    public static void checkState() {
        // A thread without a looper gets null from myLooper, which also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key the audio cache keeps a track under: its uri. */
    public String getItemKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: an index outside the list leaves getCurrentItem returning null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random order that starts with the current track. */
    public void shuffle() {
        int[] order = new int[items.size()];
        Random random = new Random();
        // Inside-out Fisher–Yates: each index i goes to a random slot j ≤ i and the slot's old
        // value moves to i. For three tracks with j = 0, 0, 1 the order grows [0], [1,0], [1,2,0].
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // The current index is swapped into slot 0, so [1,2,0] with current track 2 becomes
        // [2,1,0]; with no valid current track the order stays as drawn.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
        shuffleOrder = order;
    }

    /** Takes the shuffle order of another copy of this playlist; false when it has none. */
    public boolean copyShuffleOrder(Playlist other) {
        if (other == null || other.shuffleOrder == null || other.size() != size()) {
            return false;
        }
        // Cloned so the two instances never share one array.
        shuffleOrder = other.shuffleOrder.clone();
        return true;
    }

    /**
     * Sequential order is rebuilt as 0..n-1 on each call; the shuffle order is reused until
     * shuffle runs again or the size changes.
     */
    private int[] order() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the playback order. At a track's end ONE_TRACK stays on it, and
     * after the last track only ALL_TRACKS starts again; a manual move always wraps. Returns false
     * when there is no track to play next.
     */
    public boolean next(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        boolean atEnd = trigger == Trigger.TRACK_END;
        // The index stays as it is and true tells the caller to play the same track again; a
        // manual move skips this.
        if (atEnd && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = order();
        // A missing current track gives -1 + 1 = 0, the first in the order. Example: three tracks
        // in sequence, current 2, track end: position 3 equals the length, so OFF returns false
        // with the index unchanged, while ALL_TRACKS or a manual move go to 0.
        int position = positionOf(order, currentIndex) + 1;
        if (position == order.length) {
            if (atEnd && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves to the previous track in the playback order; from the first it wraps to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int[] order = order();
            // With no current track, or at the first position, it goes to the last: current 0 of
            // three in sequence gives 2.
            int position = positionOf(order, currentIndex);
            currentIndex = order[position > 0 ? position - 1 : order.length - 1];
        }
    }

    /** True when a track type entry is a podcast feed, whose episodes replace it on expansion. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(trackFilesArrayRes);
        // The arrays are paired by position up to the shorter length; a throwaway AudioItem is
        // built only to ask isWebUrl about the file.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PODCAST.name().equals(types[i])
                    && new AudioItem(null, files[i], null, AudioItem.TrackType.PODCAST).isWebUrl()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The four arrays are parallel and indexed up to files.length, so the others must be at least
     * as long; a type name that is no TrackType constant makes valueOf throw
     * IllegalArgumentException.
     */
    static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
        }
        return tracks;
    }

    /** Builds a playlist from the track arrays of an audio screen. */
    public static class Builder {
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Appends, so calling it more than once concatenates the arrays' tracks in call order.
         */
        public Builder fromResources(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int trackTypesArrayRes) {
            Resources resources = context.getResources();
            items.addAll(tracks(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes), resources.getStringArray(trackTypesArrayRes)));
            return this;
        }

        public Playlist build() {
            // Title, author, artwork, description and genre are not set here and stay null; folder
            // takes the id through the constructor.
            Playlist playlist = new Playlist(id, items);
            playlist.loadMode = loadMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON, with the time it was saved, in a file of the app's private files.
     * The managers cancel a load by setting state to CANCELLED.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the thread running load.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch, set by save and restored by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException for a missing file and IOException for a damaged one. */
        public void load(Context context, String fileName) throws IOException {
            // A load cancelled before it starts reads nothing and keeps the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across reads still decodes correctly.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // The state is FAILED before the rethrow; JSON errors are wrapped so callers
                // handle a single IOException type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel that lands during the read keeps the state CANCELLED, though playlist and
            // timestamp have already been replaced.
            if (isRunning()) {
                state = State.COMPLETED;
            }
        }

        public Playlist toPlaylist(Context context) {
            // Null for an instance made with the no-argument constructor until load succeeds.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces an existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // The timestamp goes into the playlist's own JSON object, where load's getLong
                // expects it.
                out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = State.COMPLETED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // org.json drops a key whose value is null, so null fields are left out and come
                // back as null through optString with a null fallback.
                tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("description", item.description)
                        .put("trackType", item.trackType.name()));
            }
            // Enums are stored by name; the shuffle order and playerState are not written.
            return new JSONObject().put("id", p.id).put("title", p.title).put("author", p.author).put("artwork", p.artwork)
                    .put("description", p.description).put("genre", p.genre).put("folder", p.folder)
                    .put("activityClassName", p.activityClassName).put("loadMode", p.loadMode.name())
                    .put("playbackOrder", p.playbackOrder.name()).put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, each uri and trackType, the three mode names and currentIndex are required;
            // a missing one throws JSONException, which load turns into an IOException.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("title", null), t.getString("uri"), t.optString("description", null),
                        AudioItem.TrackType.valueOf(t.getString("trackType")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), items);
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.artwork = json.optString("artwork", null);
            p.description = json.optString("description", null);
            p.genre = json.optString("genre", null);
            p.folder = json.optString("folder", null);
            p.activityClassName = json.optString("activityClassName", null);
            try {
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            } catch (IllegalArgumentException e) {
                // An unknown mode name is rethrown as JSONException so load's catch handles it
                // like other bad JSON.
                throw new JSONException(e.getMessage());
            }
            // Not checked against the track count; an index outside the list leaves getCurrentItem
            // returning null.
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }
    }

    /**
     * Makes a playlist from the track arrays, turning each podcast feed entry into the feed's
     * episodes. The feed's author, description and genre fill those fields when the template
     * playlist had none.
     */
    public static class PlaylistExpander {
        /**
         * Preset values win: readFeed fills author, description and genre only while they are
         * still null, and never sets artwork.
         */
        public String author;
        public String artwork;
        public String description;
        public String genre;
        private final String id;
        private final String title;
        /**
         * Template entries in addTracks order; podcast entries among them are expanded in build.
         */
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by build and by the feed loop between
         * parser events.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            entries.addAll(tracks(files, titles, descriptions, trackTypes));
            return this;
        }

        /** Returns null when cancelled or when no track is left, e.g. a feed could not be read. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistFile.State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            // Each podcast entry's episodes take its place in order, and a feed that fails is
            // logged and skipped. Example: entries A, podcast P, B with two episodes in P give A,
            // P1, P2, B; if P fails, A, B.
            for (AudioItem entry : entries) {
                if (entry.trackType != AudioItem.TrackType.PODCAST) {
                    items.add(entry);
                } else {
                    try {
                        readFeed(entry.uri, items);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A cancel during the feed reads discards everything read so far.
            if (isCancelled()) {
                return null;
            }
            // FAILED whenever nothing is left, whether there were no entries or every feed gave no
            // episodes.
            state = items.isEmpty() ? PlaylistFile.State.FAILED : PlaylistFile.State.COMPLETED;
            if (items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(id, items);
            playlist.title = title;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.genre = genre;
            return playlist;
        }

        /** Adds the episodes of an RSS feed, each with its enclosure as the track's uri. */
        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // The connect and every read each wait at most 15 seconds before a
            // SocketTimeoutException, an IOException that build catches.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or its default.
                parser.setInput(in, null);
                String album = null;
                AudioItem episode = null;
                // Cancellation is checked before each event, so a cancelled build stops reading
                // mid-feed.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // getName is null for text events; those and all other non-start events except
                    // an item's end fall to the continue below.
                    String tag = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item without an enclosure url is dropped.
                        if (episode != null && episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(tag)) {
                        // Episodes are plain FILE tracks; album is the first title seen outside
                        // any item, and artist is the author known at this point.
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                        episode.album = album;
                        episode.artist = author;
                    } else if ("enclosure".equals(tag) && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        // nextText reads to the element's end tag, so the loop's next() moves past
                        // it. Titles outside items after the first are ignored.
                        String text = parser.nextText();
                        if (episode != null) {
                            episode.title = text;
                        } else if (album == null) {
                            album = text;
                        }
                    } else if ("description".equals(tag)) {
                        String text = parser.nextText();
                        if (episode != null) {
                            episode.description = text;
                        } else if (description == null) {
                            // Outside items, the first description fills the playlist's
                            // description only when none was preset.
                            description = text;
                        }
                    } else if ("pubDate".equals(tag) && episode != null) {
                        // The year is the first standalone run of four digits in the date text;
                        // two-digit numbers do not match, and no such run gives null.
                        Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
                        episode.year = year.find() ? year.group() : null;
                    } else if ("author".equals(tag) && episode == null && author == null) {
                        // Only an author tag outside items counts, and only the first, when none
                        // was preset.
                        author = parser.nextText();
                    } else if ("category".equals(tag) && genre == null) {
                        // category tags count inside items too; one without a text attribute sets
                        // null, leaving the next category to try again.
                        genre = parser.getAttributeValue(null, "text");
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
