/*
 * Exercises the audio cache end to end. setUp starts a loopback HttpServer on a free port and a
 * created AudioCacheService, and registers one local receiver that records every AudioCache and
 * FileDownloader broadcast. Each test asks the service for downloads, deletes or cancels, runs the
 * queued service starts by hand, then checks the broadcasts heard, the CacheItem state and the
 * files on disk. The HTTP handler shares volatile fields with the test thread to report the Accept
 * header and to deliver a cancel mid-request.
 */
package com.ixlerel.dev864390.app963326;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The audio cache driven through AudioCacheService as the audio screen drives it. Robolectric only
 * records started services, so runStarted() plays the system's part; the audio comes from a local
 * HTTP server (*.mp3 is audio, a name with "error" answers 500, anything else is an HTML page).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String X = "com.ixlerel.dev864390.app963326.";
    /**
     * 3000 random bytes seeded with 1 in setUp, so every run serves the same content and the file
     * comparisons are exact.
     */
    private final byte[] audio = new byte[3000];
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Written by the server thread and read by the test; volatile makes the handler's writes
     * visible across threads.
     */
    private volatile String accept;
    private volatile FileDownloader fetching;
    /**
     * When set, the handler delivers this cancel to fetching before sending any response bytes, so
     * it arrives while the download is in flight.
     */
    private volatile Intent cancelWhileFetching;
    /**
     * The download notification as it stood at the last PROGRESS broadcast, read after the
     * download to check its progress extras.
     */
    private Notification progress;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "extra.STATUS");
            // Stores, for example, AudioCache.broadcast.STATUS_CHANGE QUEUED: the action without
            // the X prefix, plus the status extra when there is one.
            heard.add(intent.getAction().substring(X.length()) + (status != null ? " " + status : ""));
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runnable::run makes AsyncTask background work run inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new Random(1).nextBytes(audio);
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() for base; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean mp3 = path.endsWith(".mp3");
            byte[] body = mp3 ? audio : "<html></html>".getBytes();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (cancelWhileFetching != null) {
                // Runs on the server's thread while the downloader is still waiting for this
                // response.
                fetching.onStartCommand(cancelWhileFetching, 0, 2);
            }
            exchange.getResponseHeaders().set("Content-Type", mp3 ? "audio/mpeg" : "text/html; charset=utf-8");
            // Passing body.length fixes Content-Length to the exact size; any path containing
            // error gets 500, even for .mp3.
            exchange.sendResponseHeaders(path.contains("error") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/files/";
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE" }) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED" }) {
            filter.addAction(X + "FileDownloader.broadcast." + action);
        }
        // CATEGORY_DEFAULT is added so that broadcasts carrying that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys the latest service: the one from setUp, or the replacement a test created.
        controller.destroy();
        server.stop(0);
    }

    /** Runs each service started so far with its intent (IntentServices on this thread), delivering broadcasts between. */
    private void runStarted() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Idles the main looper after each intent, so one service's broadcasts and posted results
        // are delivered before the next runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // The cache service is the instance under test and gets onStartCommand. Every other
            // started class is treated as an IntentService: it gets a fresh instance whose
            // onHandleIntent runs right here.
            if (type == AudioCacheService.class)
                cache.onStartCommand(intent, 0, 1);
            else
                handle.invoke(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get(), intent);
        }
    }

    private void assertHeard(String... broadcasts) {
        // containsAll ignores order and extra broadcasts; the failure message lists everything
        // heard.
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList(broadcasts)));
    }

    @Test
    public void downloadsAWebAudioFileIntoTheCacheAndPlaysIt() throws Exception {
        String uri = base + "song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent wraps a PLAY broadcast, which is checked at the end to be the first
        // broadcast the app sent.
        assertTrue(cache.download(uri, false, true, play));
        // Started as well as bound while the download runs, so leaving the screen does not end it.
        assertEquals(AudioCacheService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStarted();
        assertTrue(shadowOf(cache).isStoppedBySelf());
        assertEquals("audio/*", accept);
        assertHeard("AudioCache.broadcast.STATUS_CHANGE QUEUED", "AudioCache.broadcast.STATUS_CHANGE DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.STATUS_CHANGE DOWNLOADED", "AudioCache.broadcast.DOWNLOADED");
        // Progress max and current both equal the 3000-byte body, so the last notification showed
        // the download complete.
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        File file = new File(cache.getFilePath(item.fileName));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URI answers ALREADY_IN_CACHE and starts no service.
        assertTrue(cache.requestDownload(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", heard.get(heard.size() - 1));
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped()); // no download started, no notification left up
    }

    @Test
    public void aServerErrorOrAnHtmlPageEndsInError() throws Exception {
        for (String name : new String[] { "error.mp3", "page.html" }) {
            // The same service serves both rounds, so heard is cleared to check each round's ERROR
            // on its own.
            heard.clear();
            String uri = base + name;
            cache.requestDownload(uri);
            runStarted();
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
            assertHeard("AudioCache.broadcast.ERROR");
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancellingAQueuedOrRunningDownloadEndsInCancelled() throws Exception {
        for (boolean running : new boolean[] { false, true }) {
            String uri = base + (running ? "running.mp3" : "queued.mp3");
            cache.requestDownload(uri);
            shadowOf(app).getNextStartedService(); // the cache service's own start
            // The second started intent is the FileDownloader job for this URI.
            Intent download = shadowOf(app).getNextStartedService();
            cache.requestCancelDownload(uri);
            // The cancel also goes out as a started-service intent; it is captured here instead of
            // run.
            Intent cancel = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            // Queued case: the cancel reaches the downloader before onHandleIntent begins. Running
            // case: the HTTP handler delivers it mid-request.
            if (running) {
                fetching = downloader;
                cancelWhileFetching = cancel;
            } else {
                downloader.onStartCommand(cancel, 0, 2);
            }
            // onHandleIntent is protected, so this package can call it directly.
            downloader.onHandleIntent(download);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(new File(cache.getTempPath(uri)).exists());
        }
    }

    @Test
    public void deleteFromCacheRemovesTheFileAndResetsTheItem() throws Exception {
        String uri = base + "song.mp3";
        cache.requestDownload(uri);
        runStarted();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        // true reports that something was deleted; the DELETED broadcast arrives only after the
        // main looper idles.
        assertTrue(cache.deleteFromCache(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Deleting resets the item to READY instead of removing it, so getCacheItem still returns
        // it.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
        assertHeard("AudioCache.broadcast.DELETED");
    }

    @Test
    public void theMapIsSavedToItsFileAndANewInstanceLoadsItBack() throws Exception {
        String uri = base + "song.mp3";
        // Pointing the cache at saved.dat before downloading makes the download's map land in that
        // file.
        cache.setCurrentFile("saved.dat");
        cache.requestDownload(uri);
        runStarted();
        assertTrue(app.getFileStreamPath("saved.dat").exists());
        cache.setValue(uri, 42);
        // SAVE_CACHE is delivered as a start command to write value 42 into the file.
        controller.withIntent(new Intent(X + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        runStarted();
        controller.destroy();
        // Resets the static entry for saved.dat so the next instance starts without the first
        // instance's map.
        AudioCacheService.putCacheMap("saved.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.setCurrentFile("saved.dat");
        // runStarted also idles the main looper, so whatever setCurrentFile started has completed
        // before the checks.
        runStarted();
        assertTrue(cache.isCached(uri));
        assertEquals(42, cache.getCacheItem(uri).value);
    }

    @Test
    public void mergeAndDeleteTakesInTheScreensOldCacheFile() throws Exception {
        // Writes a separate map file holding old.mp3 as cached.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setCached(base + "old.mp3", true);
        old.writeFile(app, "screen_cache.dat");
        cache.setCurrentFile("audio_cache.dat");
        cache.requestDownload(base + "song.mp3");
        // Called before runStarted, so the merge and the pending download both finish in the same
        // run. Afterwards both entries are cached, the old file is gone and the merged map is on
        // disk.
        cache.mergeAndDelete("screen_cache.dat");
        runStarted();
        assertTrue(cache.isCached(base + "old.mp3"));
        assertTrue(cache.isCached(base + "song.mp3"));
        assertFalse(app.getFileStreamPath("screen_cache.dat").exists());
        assertTrue(AudioCacheMap.readFile(app, "audio_cache.dat").isCached(base + "old.mp3"));
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsWrittenIntoThatFile() throws Exception {
        String uri = base + "song.mp3";
        cache.setCurrentFile("first.dat");
        cache.requestDownload(uri);
        // The current file changes while the download is queued: the finished item is recorded in
        // first.dat, the file current when it was requested, and not in second.dat.
        cache.setCurrentFile("second.dat");
        runStarted();
        assertFalse(cache.isCached(uri));
        assertHeard("AudioCache.broadcast.DOWNLOADED");
        assertTrue(AudioCacheMap.readFile(app, "first.dat").isCached(uri));
    }

    @Test
    public void fileDownloaderOnItsOwnDownloadsIntoAFolderOrReportsMissingParameters() throws Exception {
        // Only FROM_URI and TO_PATH are passed; the saved file's name, song.mp3, matches the URI's
        // last segment.
        File folder = app.getDir("downloads", Context.MODE_PRIVATE);
        Intent download = new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", base + "song.mp3")
                .putExtra(X + "extra.TO_PATH", folder.getPath());
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        downloader.onHandleIntent(download);
        // This second intent lacks TO_PATH and yields the final ERROR broadcast.
        downloader.onHandleIntent(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", base + "song.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        // Exact list equality: the one-shot download sends a single PROGRESS, and these are the
        // only broadcasts recorded.
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR"), heard);
        assertArrayEquals(audio, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }
}
