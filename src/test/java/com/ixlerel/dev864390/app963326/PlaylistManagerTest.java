/*
 * Runs each of two playlist managers through save, load, expand and cancel requests, calling their
 * intent handler directly on the test thread and recording every local broadcast they send as
 * "ACTION STATUS" strings. A loopback HTTP server serves files from stubs/radio-server, and
 * `withServer` rewrites each track URL to point at it. Static fields carry the server address, the
 * resource overrides and two latches from the test into the manager's resources and the server
 * handler. Each test then checks the recorded broadcasts, the status read back from the manager
 * and, where the test starts one, an AudioService waiting for the playlist.
 */
package com.ixlerel.dev864390.app963326;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Drives both PlaylistManagers with the intents the audio screen sends. The track arrays' server
 * address is pointed at a feed server this test starts, serving stubs/radio-server/files.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared prefix of the extra keys used with the AudioService; `EXTRA` extends it for the
     * manager's own extras, giving keys such as `EXTRA + "FILENAME"`.
     */
    static final String X = "com.ixlerel.dev864390.app963326.";
    static final String EXTRA = X + "PlaylistManager.extra.";
    /**
     * Name of the file that every save, load and expand request in these tests reads or writes.
     */
    static final String FILE = "Audioplayer_1602534687_c46a7ca14d_playlist.json";
    /**
     * String arrays that replace the app's arrays, keyed by resource id. `setUp` clears this map,
     * so only the test that fills it sees the ids 1 to 4 it adds.
     */
    static final Map<Integer, String[]> arrays = new HashMap<>();
    /**
     * Base URL of the running feed server. It is static because the static `withServer` reads it;
     * `setUp` sets it before any manager resolves a track array.
     */
    static String server;
    /**
     * When both latches are null, the server answers at once. The cancel test sets both so a fetch
     * is held inside the handler until the test lets it go.
     */
    static CountDownLatch requested, release;

    /**
     * Makes `onHandleIntent`, protected in IntentService, callable from the test so a request runs
     * on the caller's thread.
     */
    interface TestManager {
        void onHandleIntent(Intent intent);
    }

    /**
     * Manager subclass whose resources go through `withServer`, so track arrays it reads name the
     * test server.
     */
    public static class Manager1 extends Audioplayer_1602534687_c46a7ca14d_PlaylistManager implements TestManager {
        @Override
        public Resources getResources() {
            return withServer(super.getResources());
        }

        /**
         * Widens access only; the behaviour is the superclass's.
         */
        @Override
        public void onHandleIntent(Intent intent) {
            super.onHandleIntent(intent);
        }
    }

    /**
     * The same wrapper for the second manager class.
     */
    public static class Manager2 extends Audioplayer_1602532805_b411b6690f_PlaylistManager implements TestManager {
        @Override
        public Resources getResources() {
            return withServer(super.getResources());
        }

        @Override
        public void onHandleIntent(Intent intent) {
            super.onHandleIntent(intent);
        }
    }

    /** The arrays named in `arrays`, else the app's, with the server address of this test. */
    static Resources withServer(Resources base) {
        // A Resources built from the base's assets, display metrics and configuration, so it
        // resolves everything else as the app's own resources do.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // The app's array is cloned before its entries are rewritten, so only the copy
                // changes. Override arrays are rewritten in place inside the map, so a second read
                // finds nothing left to replace.
                String[] values = arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id).clone();
                for (int i = 0; i < values.length; i++)
                    values[i] = values[i].replace("http://localhost:8765", server);
                return values;
            }
        };
    }

    /**
     * One parameter row: the service class, its action and broadcast prefix, and static accessors
     * for the manager's playlist, status, load intent and busy checks.
     */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;
        final BiFunction<Context, String, Intent> loadIntent;
        final List<Predicate<ContextWrapper>> busy;

        @SafeVarargs
        Manager(Class<? extends IntentService> type, String screen, Consumer<Playlist> set, Supplier<Playlist> get,
                Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent,
                Predicate<ContextWrapper>... busy) {
            this.type = type;
            // For screen "Audioplayer_1602534687_c46a7ca14d" the prefix is X plus that name plus
            // ".PlaylistManager."; actions then append "action." and broadcasts append
            // "broadcast.".
            this.prefix = X + screen + ".PlaylistManager.";
            this.set = set;
            this.get = get;
            this.status = status;
            this.loadIntent = loadIntent;
            // Each predicate is tested inside the server handler on every request, adding one
            // entry to `busyDuringFetch` per predicate.
            this.busy = Arrays.asList(busy);
        }

        /**
         * Supplies the `{0}` in the parameterized test names, so a run shows Manager1 or Manager2.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Both rows pass three busy checks in the same order. That is why one feed request yields
        // exactly three entries.
        return Arrays.asList(new Object[] { new Manager(Manager1.class, "Audioplayer_1602534687_c46a7ca14d",
                Audioplayer_1602534687_c46a7ca14d_PlaylistManager::setLoadedPlaylist, Audioplayer_1602534687_c46a7ca14d_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1602534687_c46a7ca14d_PlaylistManager::readStatus, Audioplayer_1602534687_c46a7ca14d_PlaylistManager::createLoadIntent,
                Audioplayer_1602534687_c46a7ca14d_PlaylistManager::isExpanding, Audioplayer_1602534687_c46a7ca14d_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1602534687_c46a7ca14d_PlaylistManager::isSavingOrExpanding) },
                new Object[] { new Manager(Manager2.class, "Audioplayer_1602532805_b411b6690f",
                Audioplayer_1602532805_b411b6690f_PlaylistManager::setCurrentPlaylist, Audioplayer_1602532805_b411b6690f_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1602532805_b411b6690f_PlaylistManager::readStatus, Audioplayer_1602532805_b411b6690f_PlaylistManager::createLoadIntent,
                Audioplayer_1602532805_b411b6690f_PlaylistManager::isExpanding, Audioplayer_1602532805_b411b6690f_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1602532805_b411b6690f_PlaylistManager::isSavingOrExpanding) });
    }

    final Manager m;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, such as "PLAYLIST_SAVED" or "ERROR ERROR_SAVING".
     */
    final List<String> results = new ArrayList<>();
    final List<Boolean> busyDuringFetch = new ArrayList<>();
    HttpServer http;

    public PlaylistManagerTest(Manager manager) {
        m = manager;
    }

    @Before
    public void setUp() throws IOException {
        // The static state outlives each test and each parameter run, so it is reset before the
        // server can read it.
        arrays.clear();
        requested = release = null;
        // Port 0 lets the system pick a free loopback port; a backlog of 0 takes the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/files/", exchange -> {
            for (Predicate<ContextWrapper> busy : m.busy)
                busyDuringFetch.add(busy.test(app));
            // `requested` tells the test the fetch has begun. The handler then waits for
            // `release`, giving up after 10 seconds and serving anyway.
            if (requested != null) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The request path is resolved under stubs/radio-server. For example,
            // /files/episode_1.wav is read from stubs/radio-server/files/episode_1.wav.
            File file = new File("stubs/radio-server", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file gets 404. A length of -1 tells HttpServer there is no body, which
            // also covers an existing but empty file.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        server = "http://localhost:" + http.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Only the manager's five broadcast actions are recorded; anything else it sends is
        // ignored.
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
            filter.addAction(m.prefix + "broadcast." + action);
        // The filter needs the default category to match these broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix and "broadcast.", then appends any STATUS extra. Example:
                // prefix + "broadcast.ERROR" with STATUS "ERROR_SAVING" is recorded as "ERROR
                // ERROR_SAVING".
                results.add(intent.getAction().substring(m.prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once, with no grace period for exchanges still open.
        http.stop(0);
    }

    Intent intent(String action, String fileName) {
        // An explicit intent aimed at this row's manager class, with the action under its prefix.
        Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type);
        return fileName != null ? intent.putExtra(EXTRA + "FILENAME", fileName) : intent;
    }

    IntentService start(Intent intent) {
        // Creates the service but never calls onStartCommand, so nothing is queued. Callers then
        // run the request themselves.
        return Robolectric.buildIntentService(m.type, intent).create().get();
    }

    /**
     * Runs the request on the test thread, then calls `AudioServiceTest.idle` before the test
     * reads `results`.
     */
    void handle(Intent intent) {
        ((TestManager) start(intent)).onHandleIntent(intent);
        AudioServiceTest.idle();
    }

    Playlist screenPlaylist(boolean withTracks) {
        Playlist.Builder builder = new Playlist.Builder(app);
        if (withTracks)
            builder.fromResources(app, R.array.Audioplayer_1602534687_c46a7ca14d_track_files, R.array.Audioplayer_1602534687_c46a7ca14d_track_titles,
                    R.array.Audioplayer_1602534687_c46a7ca14d_track_descriptions, R.array.Audioplayer_1602534687_c46a7ca14d_track_types);
        // A fixed id, so the AudioService request built from it names the same playlist the
        // manager saves or expands.
        builder.id = "Audioplayer_1602534687_c46a7ca14d/playlist_1";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.activityClassName = "Audioplayer_1602534687_c46a7ca14d";
        return builder.build();
    }

    Intent expandIntent(int files, int titles, int descriptions, int types) {
        return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    Intent screenExpandIntent() {
        return expandIntent(R.array.Audioplayer_1602534687_c46a7ca14d_track_files, R.array.Audioplayer_1602534687_c46a7ca14d_track_titles,
                R.array.Audioplayer_1602534687_c46a7ca14d_track_descriptions, R.array.Audioplayer_1602534687_c46a7ca14d_track_types);
    }

    /** An AudioService told to play the track at the index of a playlist that it does not hold yet. */
    ServiceController<AudioService> audioWaitingToPlay(String playlistId, int index) {
        // Every media source reports a 60000 ms duration and 0 ms preparation delay, so playback
        // can start as soon as the service holds the playlist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The play request carries, as an immutable PendingIntent with request code 1, the
        // manager's load intent for FILE, since the service does not hold the playlist yet.
        Intent play = new Intent(audio.get().getPlayAction(), null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", index)
                .putExtra(X + "extra.PLAYLIST_ID", playlistId)
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, m.loadIntent.apply(app, FILE), PendingIntent.FLAG_IMMUTABLE));
        // Flags 0 and start id 1.
        return audio.withIntent(play).startCommand(0, 1);
    }

    @Test
    public void saveWritesThePlaylistAndAPlayNamingItLoadsItIntoAudioService() {
        Playlist saved = screenPlaylist(true);
        saved.title = "Tones";
        // The saved current index is 2, while the play request asks for index 1. The expected
        // "Tone E" comes from that play index.
        saved.setCurrentIndex(2);
        m.set.accept(saved);
        handle(intent("SAVE", FILE));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), results);
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

        ServiceController<AudioService> audio = audioWaitingToPlay(saved.id, 1);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The most recent started service is taken as the load request the AudioService fired
        // through its PendingIntent.
        Intent load = started.get(started.size() - 1);
        ((TestManager) start(load)).onHandleIntent(load);
        Playlist loaded = m.get.get();
        // The loaded playlist must be a new object that still matches the saved one.
        assertTrue(loaded != saved && loaded.matches(saved));
        assertEquals("Tones", loaded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Status is FRESH right after the load runs; PLAYLIST_LOADED is only seen after idling.
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        AudioServiceTest.idle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), results);
        assertTrue(audio.get().isPlaying());
        assertEquals(loaded, audio.get().getPlaylist());
        assertEquals("Tone E", audio.get().getCurrentItem().title);
        audio.destroy();
    }

    @Test
    public void saveWithoutAPlaylistOrAFileNameIsAnError() {
        // Two failing saves, first with no playlist held and then with no file name; each records
        // ERROR_SAVING.
        m.set.accept(null);
        handle(intent("SAVE", FILE));
        m.set.accept(screenPlaylist(true));
        handle(intent("SAVE", null));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), results);
        assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(app));
    }

    @Test
    public void loadReadsOnlyAFileYoungerThanTheMaxAge() throws Exception {
        // A maximum age of 86400000 ms, one day. With no file yet, the first load gives NOT_FOUND.
        Intent load = intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        handle(load);
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE))) {
            // Truncated JSON, so the second load reports ERROR_LOADING instead of NOT_FOUND.
            out.write("{\"tracks\": [".getBytes());
        }
        handle(load);
        m.set.accept(screenPlaylist(true));
        handle(intent("SAVE", FILE));
        // The 20 ms sleep makes the just-saved file older than the 10 ms limit below, so that load
        // is STALE. The plain load intent after it succeeds.
        Thread.sleep(20);
        handle(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        handle(m.loadIntent.apply(app, FILE));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), results);
    }

    @Test
    public void expandTurnsTheFeedIntoItsEpisodesAndSavesThePlaylist() {
        m.set.accept(screenPlaylist(false));
        // The service waits for index 4, which exists only once the feed has been expanded into
        // its episodes.
        ServiceController<AudioService> audio = audioWaitingToPlay(screenPlaylist(false).id, 4);
        handle(screenExpandIntent());
        assertEquals("Episode 1", audio.get().getCurrentItem().title); // the service plays the expanded list
        audio.destroy();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results);
        // Three true values mean one feed request, during which all three busy checks held.
        assertEquals(Arrays.asList(true, true, true), busyDuringFetch);
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        Playlist expanded = m.get.get();
        String[] titles = new String[expanded.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = expanded.getItem(i).title;
        assertArrayEquals(new String[] { "Tone A", "Tone E", "Web chime", "Live radio", "Episode 1", "Episode 2" }, titles);
        AudioItem episode = expanded.getItem(4);
        assertEquals("http://localhost:8765/files/episode_1.wav", episode.uri);
        assertTrue(episode.isDownloadable());
        assertEquals("Local Podcast, Local Radio, 2025", episode.album + ", " + episode.artist + ", " + episode.year);
        assertEquals("Local Radio, Music", expanded.author + ", " + expanded.genre);
    }

    @Test
    public void expandWithoutATemplateOrGivingNoTrackIsAnError() {
        // First no template playlist is held. Then a feed at a missing path, which the server
        // answers with 404. Both expansions record ERROR_EXPANDING.
        m.set.accept(null);
        handle(screenExpandIntent());
        m.set.accept(screenPlaylist(false));
        arrays.put(1, new String[] { "http://localhost:8765/files/missing.xml" });
        arrays.put(2, new String[] { "Gone" });
        arrays.put(3, new String[] { "" });
        arrays.put(4, new String[] { "PODCAST" });
        handle(expandIntent(1, 2, 3, 4));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_EXPANDING"), results);
    }

    @Test
    public void cancelStopsALoadOrAnExpansionUnderWay() throws Exception {
        m.set.accept(screenPlaylist(true));
        handle(intent("SAVE", FILE));
        Intent load = m.loadIntent.apply(app, FILE);
        IntentService loader = start(load);
        // The cancel arrives through onStartCommand before the queued load is handled, so the load
        // reports CANCELLED_LOADING.
        loader.onStartCommand(intent("CANCEL", null), 0, 2);
        ((TestManager) loader).onHandleIntent(load);

        m.set.accept(screenPlaylist(false));
        // Both latches are set, so the expansion's fetch blocks in the server handler until the
        // test cancels.
        requested = new CountDownLatch(1);
        release = new CountDownLatch(1);
        Intent expand = screenExpandIntent();
        IntentService expander = start(expand);
        // A separate thread is needed because the fetch blocks until `release`, which only this
        // thread counts down.
        Thread worker = new Thread(() -> ((TestManager) expander).onHandleIntent(expand));
        worker.start();
        // Waiting here guarantees the cancel arrives while the fetch is under way, not before it
        // starts.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        expander.onStartCommand(intent("CANCEL", null), 0, 2);
        release.countDown();
        // Bounded at 10 seconds so a stuck expansion cannot hang the test run.
        worker.join(10000);
        AudioServiceTest.idle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), results);
        // The last outcome, the cancelled expansion, is the status left behind.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
    }
}
