/*
 * Drives the audio player screen through its UI as a user would. It checks the visible rows,
 * controls, dialogs and toasts, and the AudioService and AudioCacheService state behind them. The
 * radio server process is started once per class and stopped after all tests. Each test gets a new
 * AppHost in setUp and opens the screen with open(), which goes through the launcher and records
 * the playlist broadcasts. After each action the test calls host.run() so service work and
 * broadcasts settle before the assertions.
 */
package com.ixlerel.dev864390.app963326;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio player screen as a user drives it: opened from the launcher, with AppHost playing the
 * system's part for its services. The track data points at the radio server stand-in on port
 * 8765, which the class starts (stubs/radio-server) unless it already answers there.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * The web track's URL; the share text and the cache file path are checked against it.
     */
    private static final String WEB = "http://localhost:8765/files/chime.wav";
    /**
     * The row order the screen must show after loading or expanding the playlist.
     */
    private static final List<String> TRACKS = Arrays.asList("Tone A", "Tone E", "Web chime", "Live radio", "Episode 1", "Episode 2");
    /**
     * Set only when this class launched the server, so stopServer never kills a server started
     * elsewhere.
     */
    private static java.lang.Process server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records the last dot-separated part of the action, for example PLAYLIST_SAVED, with
            // " spinning" appended when the refresh item shows its action view at that moment.
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (spinning() ? " spinning" : ""));
        }
    };
    private AppHost host;
    private ActivityController<Audioplayer_1602534687_c46a7ca14d> controller;
    private Audioplayer_1602534687_c46a7ca14d screen;
    /**
     * Window height used by list(); a test lowers it so that only some rows fit and scrolling
     * matters.
     */
    private int height = 800;

    @BeforeClass
    public static void startServer() throws Exception {
        if (!answers()) {
            // Runs the single-file source with the current JDK's java launcher and discards its
            // output.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/radio-server/RadioServer.java", "8765")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Polls every 100 ms for up to 300 tries, about 30 seconds; if the server never
            // answers, the tests still run and fail where they reach it.
            for (int i = 0; i < 300 && !answers(); i++)
                Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.destroy();
    }

    private static boolean answers() {
        // Any failure to connect counts as not answering; the socket is closed at once.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8765)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void setUp() {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The broadcast manager outlives the test: what was registered with it goes. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Screens a test already destroyed through leave() are skipped.
        if (screen != null && !screen.isDestroyed())
            controller.pause().stop().destroy();
        // The services live in AppHost for the whole test, so they are destroyed here, after the
        // screen.
        for (Service service : host.services.values())
            service.onDestroy();
    }

    /**
     * Taps "Audio Player" on the launcher, starts the screen with the intent it sends and lets the
     * services answer; heard records the playlist manager's broadcasts, with the refresh spinner.
     */
    private void open() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView launcher = (ListView) main.findViewById(android.R.id.list);
        // Measuring unspecified and laying out at 480x800 makes the ListView create its rows, so
        // getChildAt(0) exists to be clicked.
        launcher.measure(0, 0);
        launcher.layout(0, 0, 480, 800);
        // The first launcher row is clicked, and the activity it starts is then built with that
        // very intent.
        launcher.performItemClick(launcher.getChildAt(0), 0, 0);
        controller = Robolectric.buildActivity(Audioplayer_1602534687_c46a7ca14d.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        heard.clear();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" })
            filter.addAction(AppHost.X + "Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps a second open() from registering the receiver twice and
        // recording every broadcast twice.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        host.run();
    }

    private void leave() throws Exception {
        // Back press, then the full pause-stop-destroy lifecycle, then host.run() so services
        // finish the work leaving started.
        screen.onBackPressed();
        controller.pause().stop().destroy();
        host.run();
    }

    private RecyclerView list() {
        View root = screen.getWindow().getDecorView();
        // RecyclerView creates child views only for rows that fit, so measuring at 480 by height
        // decides which rows titles() and row() can see.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> titles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(text(list.getChildAt(i), R.id.row_title));
        return titles;
    }

    private View row(String title) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(text(list.getChildAt(i), R.id.row_title)))
                return list.getChildAt(i);
        // Titles scrolled out of the laid-out window are not found either.
        throw new AssertionError(title + " not shown");
    }

    /** The row's status line: "Now playing" and the cache status. */
    private String status(String title) {
        return text(row(title), R.id.row_status);
    }

    /** The text of a view, or "" when it isn't shown. */
    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses the row and picks the entry of the context menu; with null it only lists them. */
    private List<String> rowMenu(String title, String pick) {
        // The long press opens the context menu as a platform AlertDialog, found as the latest
        // dialog.
        row(title).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView menu = ((android.app.AlertDialog) dialog).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString());
            if (entries.get(i).equals(pick)) {
                // Clicks by position with a null view; idling delivers the menu selection to the
                // screen.
                menu.performItemClick(null, i, i);
                AppHost.idle();
                return entries;
            }
        }
        // Reached only when pick matched no entry: passes for a null pick and otherwise fails with
        // the entries listed.
        assertNull(pick + " not in " + entries, pick);
        dialog.dismiss();
        return entries;
    }

    private void choose(String title, String entry) {
        rowMenu(title, entry);
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    private void select(int id) {
        // Runs the toolbar item's action as if tapped. Idling lets the screen's posted work
        // finish, but service work still needs host.run().
        menu().performIdentifierAction(id, 0);
        AppHost.idle();
    }

    private boolean spinning() {
        MenuItem refresh = menu().findItem(R.id.refresh);
        // Spinning is read from whether the refresh item has an action view set.
        return refresh != null && refresh.getActionView() != null;
    }

    private String sent() {
        // Each share must have started an ACTION_SEND of plain text; its text extra is returned
        // for comparison.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The rows the track-info dialog shows: title, artist, album, year, stream status, description. */
    private List<String> info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> rows = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
            if (text(dialog.getWindow().getDecorView(), id).length() > 0)
                rows.add(text(dialog.getWindow().getDecorView(), id));
        return rows;
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void expandsAndSavesThePlaylistWithTheSpinnerLoadsItNextTimeAndRefreshExpandsAgain() throws Exception {
        open();
        assertEquals(TRACKS, titles());
        // First open: there is no saved playlist, so the screen reports NOT_LOADED while spinning,
        // then expands the playlist and saves it to the screen's JSON file in filesDir.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED spinning", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(spinning());
        assertTrue(new File(app.getFilesDir(), "Audioplayer_1602534687_c46a7ca14d_playlist.json").exists());

        leave();
        open();
        assertEquals(TRACKS, titles());
        // The second open loads the saved file and saves again, with no expansion.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);

        select(R.id.refresh);
        // The spinner is on right after refresh is selected and off once the services have
        // finished expanding.
        assertTrue(spinning());
        host.run();
        assertFalse(spinning());
        assertTrue(heard.toString(), heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(TRACKS, titles());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsAndRowMenuActOnPlayback() throws Exception {
        open();
        AudioService service = host.service(AudioService.class);
        row("Tone A").performClick();
        host.run();
        assertEquals("Tone A", shown(R.id.track_title));
        // AppHost makes every source last 60 s, so the total reads 1:00 and the seek bar's max is
        // 60000.
        assertEquals("1:00", shown(R.id.time_total));
        assertEquals("Now playing", status("Tone A"));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Advancing the clock three seconds lets the position updates run: progress passes 2000 ms
        // and the time shows 0:02.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 2000);
        assertEquals("0:02", shown(R.id.time_current));

        // fromUser true makes the change a seek: 30000 ms becomes 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHost.idle();
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals("0:30", shown(R.id.time_current));

        tap(R.id.pause);
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: invisible, visible after 500 ms, then invisible
        // again after another 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After resuming, the time stays visible.
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(R.id.next);
        assertEquals("Tone E", shown(R.id.track_title));
        assertEquals("Now playing", status("Tone E"));
        tap(R.id.prev);
        assertEquals("Tone A", shown(R.id.track_title));
        // Stop lives in the toolbar menu, unlike the other controls, so it goes through select.
        select(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        assertEquals("", shown(R.id.track_title));
        assertEquals("0:00", shown(R.id.time_current));

        // The row menu offers Play, Pause, Resume, Restart and Stop according to the playback
        // state, and each entry is found by its title.
        choose("Web chime", "Play");
        host.run();
        assertEquals("Web chime", service.getCurrentItem().title);
        choose("Web chime", "Pause");
        host.run();
        assertTrue(service.isPaused());
        choose("Web chime", "Resume");
        host.run();
        assertTrue(service.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        choose("Web chime", "Restart");
        // The seek to 0 from Restart is checked without host.run(), so it has taken effect
        // directly.
        assertEquals(0, service.getCurrentPosition() / 1000);
        choose("Web chime", "Stop");
        host.run();
        assertTrue(service.isStopped());

        // Makes the live stream's data source throw IOException, so trying to play it shows the
        // error title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("refused"));
        row("Live radio").performClick();
        host.run();
        assertEquals("Unable to play Live radio", shown(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuSurviveReopening() throws Exception {
        open();
        AudioService service = host.service(AudioService.class);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each shuffle tap toggles between SHUFFLE and SEQUENTIAL and shows a toast.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaylist().playbackOrder);
        String[] toasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with one toast per
        // step.
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }

        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        leave();
        open();
        // After leaving and reopening, both modes come back with the playlist, and the menu's
        // checked items match them.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().playbackOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARowSendsTheListeningToText() throws Exception {
        open();
        select(R.id.share);
        // Before anything plays, the share text uses a fixed title instead of a track.
        assertEquals("Listening to Audio, Photos and Web", sent());
        row("Web chime").performClick();
        host.run();
        select(R.id.share);
        assertEquals("Listening to Web chime " + WEB, sent());
        select(R.id.stop);
        host.run();
        select(R.id.share);
        // The last played track is still shared after stopping.
        assertEquals("Listening to Web chime " + WEB, sent());
        choose("Tone E", "Share");
        // A row's share uses that row's track, with no URL for a bundled tone.
        assertEquals("Listening to Tone E", sent());
    }

    /**
     * Robolectric prepares a managed dialog only when it creates it, so each track's info is asked
     * for on a freshly opened screen.
     */
    private List<String> trackInfo(String title) throws Exception {
        open();
        choose(title, "Track info");
        List<String> rows = info();
        leave();
        return rows;
    }

    @Test
    public void trackInfoShowsTheRowsEachKindOfTrackHasOrSaysNoneCanBeHad() throws Exception {
        DataSource web = DataSource.toDataSource(WEB);
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Bundled tones show only a title and a description; the web track adds the artist, album
        // and year registered with ShadowMediaMetadataRetriever.
        assertEquals(Arrays.asList("Tone A", "A bundled half-second tone at 440 Hz."), trackInfo("Tone A"));
        assertEquals(Arrays.asList("Web chime", "The Bells", "Chimes", "2020", "A short chime played from the web."), trackInfo("Web chime"));
        List<String> live = trackInfo("Live radio");
        // The live track's title row holds the title, a blank line and the server's song; its
        // status row holds the listener counts and the bitrate.
        assertEquals("Live radio\n\nStand-in Radio - 440 Hz Tone", live.get(0));
        assertTrue(live.get(1), live.get(1).startsWith("Stream is online\nListeners: "));
        assertTrue(live.get(1), live.get(1).endsWith("\nMax listeners: 32\nBitrate: 128 kbps"));

        // The info comes in just as the screen is recreated: the new one has nothing left to show.
        open();
        List<Runnable> held = new ArrayList<>();
        // Holding AsyncTask work lets the test run the info fetch by hand and deliver its result
        // on the main looper just before the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose("Live radio", "Track info");
        held.get(0).run();
        shadowOf(getMainLooper()).runOneTask();
        controller.recreate();
        screen = controller.get();
        // Robolectric restores no managed dialogs: the platform creates and prepares them again.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listPositionModesAndTrackInfoSurviveRecreationAndUpReturnsToTheLauncher() throws Exception {
        open();
        tap(R.id.indicator_repeat);
        choose("Tone E", "Track info");
        // A 350-pixel-high window shows only a few rows, so after scrolling to position 3 that row
        // is the first one fully visible.
        height = 350;
        list().scrollToPosition(3);
        assertEquals(3, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // Recreation must keep the scroll position, the single-track repeat mode set by one tap,
        // and Tone E's track info.
        controller.recreate();
        screen = controller.get();
        screen.showDialog(2);
        host.run();
        assertEquals(Arrays.asList("Tone E", "A bundled half-second tone at 659 Hz."), info());
        assertEquals(3, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());

        ok();
        // Up returns to the launcher by starting MainActivity and finishing this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private void grantWriteSettings(boolean granted) {
        // Sets the app-op behind the change-system-settings grant for this app's uid: allowed, or
        // errored to refuse it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneAsksForTheSettingsGrantAndTheStoragePermissionThenSetsIt() throws Exception {
        // Both grants are missing at the start. The settings grant is asked for first, through an
        // explanation dialog and then the MANAGE_WRITE_SETTINGS screen for this package.
        grantWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        choose("Tone A", "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow the app to change system settings to set sounds.", text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        grantWriteSettings(true);
        // Returning from settings with the grant now given moves on to the storage permission
        // request, code 1.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // Once storage is granted, host.run() lets the started work finish, so the default
        // ringtone Uri is set.
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        choose("Tone E", "Set as alarm sound");
        // With both grants held, the alarm sound is set without any further questions.
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose("Tone E", "Set as notification sound");
        // With storage denied again, the notification sound asks anew, now with request code 2,
        // and the denial leaves it unset.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamsAndMissingStorageAreRefusedAndTheRingtoneNeedsTelephony() throws Exception {
        grantWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        choose("Live radio", "Set as notification sound");
        // Live streams are refused with a toast.
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose("Tone A", "Set as alarm sound");
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a service.
        assertNull(shadowOf(app).getNextStartedService());

        assertTrue(rowMenu("Tone A", null).contains("Set as ringtone"));
        // Once the phone type is none, the row menu no longer offers Set as ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenu("Tone A", null).contains("Set as ringtone"));
    }

    @Test
    public void downloadDeleteDownloadAndPlayAndCancelFromTheRowMenuShowTheCacheStatus() throws Exception {
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService service = host.service(AudioService.class);
        // A live stream offers no Download entry.
        assertFalse(rowMenu("Live radio", null).contains("Download"));
        choose("Web chime", "Download");
        // The row reads Downloading… as soon as the request is made, before host.run() performs
        // it, and Offline once the file is cached.
        assertEquals("Downloading…", status("Web chime"));
        host.run();
        assertEquals("Offline", status("Web chime"));
        File file = new File(cache.getFilePath(WEB));
        assertTrue(file.exists());

        choose("Web chime", "Delete download");
        host.run();
        assertEquals("", status("Web chime"));
        assertFalse(file.exists());

        choose("Web chime", "Download and play");
        host.run();
        assertEquals("Web chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Download and play plays the cached file instead of streaming it, and the status line
        // joins both states with a middle dot.
        assertFalse(service.isStreaming());
        assertEquals("Now playing · Offline", status("Web chime"));

        choose("Episode 1", "Download");
        choose("Episode 1", "Cancel download");
        // The cancel comes before host.run(), so the download never completes: the status is empty
        // again and Download is offered again.
        host.run();
        assertEquals("", status("Episode 1"));
        assertTrue(rowMenu("Episode 1", null).contains("Download"));
    }
}
