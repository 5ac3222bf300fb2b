/*
 * Exercises the audio playback service under Robolectric by binding it, handing it a playlist
 * built from resource arrays, and sending play, pause, stop, next and previous commands as start
 * intents. Every test calls bind() first, which sets controller, service and playlist. send() and
 * end() then drive the service and run the main looper, so posted work and broadcasts have arrived
 * before the assertions. A local receiver registered in setUp splits what the service announces
 * into the states list (intents carrying the state extra) and the events list (all others), and
 * assertions compare these in arrival order. tearDown destroys the controller, so bind() must have
 * run.
 */
package com.ixlerel.dev864390.app963326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives AudioService as the audio screen does: bound, handed a playlist, started with intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the action, extra and broadcast names; full names are built by appending to
     * it, e.g. X + "extra.STATE".
     */
    static final String X = "com.ixlerel.dev864390.app963326.";
    /**
     * STREAM and WEB are only compared with the shadow player's data source for the stream track
     * (index 3) and the web-file track (index 2).
     */
    static final String STREAM = "http://localhost:8765/stream";
    static final String WEB = "http://localhost:8765/files/chime.wav";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * states keeps only the STATE extras in arrival order, and events keeps every other broadcast,
     * so indexes such as events.get(0) depend on the order in which the service broadcasts.
     */
    final List<String> states = new ArrayList<>();
    final List<Intent> events = new ArrayList<>();
    /**
     * The most recently created MediaPlayer, set by the create listener in setUp; end() and the
     * error test act on it.
     */
    MediaPlayer player;
    ServiceController<AudioService> controller;
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a 60000 ms duration and no preparation delay, so preparing
        // completes on the next looper idle and getDuration() returns 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // The filter must list each broadcast action, because a local broadcast is delivered only
        // when its action matches.
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        for (String action : new String[] { "ERROR", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED" })
            filter.addAction(X + "broadcast." + action);
        // Adds the default category so the filter still matches broadcasts that carry that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state broadcast is recognised by its STATE extra; anything without it is kept
                // whole so tests can read its action and other extras.
                if (intent.hasExtra(X + "extra.STATE"))
                    states.add(intent.getStringExtra(X + "extra.STATE"));
                else
                    events.add(intent);
            }
        }, filter);
    }

    /** Creates and binds the service and hands it the screen's playlist built from the track arrays. */
    AudioService bind() {
        Intent start = new Intent(X + "audio.action.START", null, app, AudioService.class);
        // Only create() runs here, not a start command, so the service exists but plays nothing
        // until send() is called.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns a LocalBinder whose serviceRef holds the service, which the test reads
        // directly instead of through a ServiceConnection.
        service = (AudioService) ((LocalBinder<?>) controller.get().onBind(start)).serviceRef.get();
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audioplayer_1602534687_c46a7ca14d_track_files,
                R.array.Audioplayer_1602534687_c46a7ca14d_track_titles, R.array.Audioplayer_1602534687_c46a7ca14d_track_descriptions,
                R.array.Audioplayer_1602534687_c46a7ca14d_track_types);
        builder.id = "Audioplayer_1602534687_c46a7ca14d/playlist_1";
        playlist = builder.build();
        service.setPlaylist(playlist);
        // Starting at track 0 with autoplay off means binding alone broadcasts no states, so each
        // test's state list starts with its first command.
        service.startPosition = 0;
        service.setAutoPlay(false);
        // Runs anything the service posted while it was being set up, before a test sends any
        // command.
        idle();
        return service;
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    static void idle() {
        // Runs the queued main-looper tasks; without this, the prepare callbacks and the local
        // broadcasts would not have arrived when a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(String action, int index) {
        // Every command carries a track index; the tests pass -1 for pause, next, previous and
        // stop.
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(X + "extra.TRACK_INDEX", index);
        // startCommand(0, 1) hands the intent to the service's onStartCommand with no flags and
        // start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    void end() {
        // Simulates the current track finishing; the service's completion handling then chooses
        // what plays next.
        shadowOf(player).invokeCompletionListener();
        idle();
    }

    List<String> states(String... expected) {
        return Arrays.asList(expected);
    }

    @Test
    public void playIntentPlaysThatTrackReportingPreparingThenPlaying() {
        bind();
        send(service.getPlayAction(), 1);
        // Playing follows Preparing within the same idle, because the shadow's preparation delay
        // is 0.
        assertEquals(states("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(60000, service.getDuration());
        assertFalse(service.isStreaming());
        // TRACK_CHANGED is the first non-state broadcast, and the now-playing text change comes
        // second.
        assertEquals(X + "broadcast.TRACK_CHANGED", events.get(0).getAction());
        assertEquals("Tone E", events.get(1).getStringExtra(X + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void webFilesAndStreamsStreamFromTheirUrlAndCachedFilesPlayFromTheCache() throws IOException {
        // A real temporary file gives the cache a path that exists and can later be deleted.
        File cached = File.createTempFile("chime", ".wav");
        // Binding to AudioCacheService now returns this controller, which reports only WEB as
        // cached and gives the temporary file's path for it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, X + "AudioCacheService"),
                new LocalBinder<AudioCacheController>(new AudioCacheController() {
                    public boolean isCached(String key) {
                        return WEB.equals(key);
                    }

                    public String getFilePath(String key) {
                        return cached.getPath();
                    }
                }));
        bind();
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        // The stream track (index 3) is handed to the player by its URL and counts as streaming.
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(player).getDataSource());
        send(service.getPlayAction(), 2);
        assertFalse(service.isStreaming());
        // The web track (index 2) is cached, so it plays from the file path and isStreaming() is
        // false.
        assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(player).getDataSource());
        cached.delete();
        // The controller still reports WEB as cached, yet with the file deleted the service
        // streams WEB again, so it also depends on the file existing.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(WEB), shadowOf(player).getDataSource());
    }

    @Test
    public void pauseStopNextAndPreviousActAndReportTheirStates() {
        bind();
        send(service.getPlayAction(), 0);
        // Pause keeps the track loaded, so the play that follows resumes it with only Playing and
        // no Preparing.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertTrue(service.isTrackLoaded());
        send(service.getPlayAction(), 0);
        // Next and previous each reload a track, which adds a Preparing and Playing pair per step
        // in the expected list.
        send(service.getNextAction(), -1);
        assertEquals("Tone E", service.getCurrentItem().title);
        send(service.getPrevAction(), -1);
        assertEquals("Tone A", service.getCurrentItem().title);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop, getCurrentPosition() reports -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(states("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void seekToMovesThePosition() {
        bind();
        send(service.getPlayAction(), 0);
        // The seek result is checked after idle, both through the position and through the
        // SEEK_POSITION extra of the last broadcast.
        service.seekTo(30000);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals(30000, events.get(events.size() - 1).getIntExtra(X + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void atATracksEndTheRepeatModeAndOrderPickTheNext() {
        bind();
        send(service.getPlayAction(), 3);
        end();
        // Track 3 ends and track 4 follows; track 4 is the last, so with repeat OFF its end stops
        // playback.
        assertEquals(4, playlist.getCurrentIndex());
        end();
        assertTrue("OFF stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 4);
        end();
        // ONE_TRACK replays track 4 after it ends instead of moving on.
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        end();
        // ALL_TRACKS wraps around from the last track (4) back to 0.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // The order is reshuffled while track 0 plays; the loop records each playing index until
        // repeat OFF stops after the shuffled order runs out.
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            end();
        }
        played.sort(null);
        // Sorting removes the random order, so the check is that each of the five tracks played
        // exactly once.
        assertEquals("shuffle plays each track once", Arrays.asList(0, 1, 2, 3, 4), played);
    }

    @Test
    public void aTrackThatFailsToPlayReportsAnError() {
        // Makes setting STREAM as the data source throw, so playing track 3 fails before it
        // starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        bind();
        send(service.getPlayAction(), 3);
        assertTrue(service.isStopped());
        // The error message names the track by its title.
        assertEquals("Unable to play Live radio", events.get(events.size() - 1).getStringExtra(X + "extra.ERROR_MESSAGE"));

        send(service.getPlayAction(), 0);
        // A player error during playback also produces an error message with the title and ends in
        // the Stopped state.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals("Unable to play Tone A", events.get(events.size() - 1).getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", states.get(states.size() - 1));
    }
}
