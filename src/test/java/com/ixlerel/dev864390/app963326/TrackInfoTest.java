/*
 * Tests the three background tasks that read track data: TrackInfoLoader for a bundled file
 * descriptor, RemoteTrackInfoLoader for a web URL, and TrackResolver for a live stream's status
 * page. Tags come from Robolectric's ShadowMediaMetadataRetriever, which answers with whatever was
 * registered for a DataSource, so each test registers tags under the same descriptor or URL it
 * later hands to the task. Status pages come from a loopback HttpServer that answers /7.html.
 * Every task reports into a Recorder, and finish() must run before the assertions so the result
 * callback has been delivered.
 */
package com.ixlerel.dev864390.app963326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * This is the numeric loopback address the status server binds to, so the stream URLs built
     * from it reach that server.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    private HttpServer server;

    /** Records what a task reports: track infos, results and "code url" for errors. */
    static class Recorder implements TrackInfoListener, TrackResolver.Callback {
        final List<Object> reports = new ArrayList<>();

        public void onTrackInfo(TrackInfo trackInfo) {
            reports.add(trackInfo);
        }

        public void onResult(TrackResult result) {
            reports.add(result);
        }

        public void onError(String streamUrl, int code) {
            reports.add(code + " " + streamUrl);
        }
    }

    @After
    public void stopServer() {
        // Null when the test never served a status page.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for the task's background work, then lets the main looper hand on its result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Fails with TimeoutException after 10 seconds, and with ExecutionException if the
        // background work threw.
        task.get(10, TimeUnit.SECONDS);
        // The task's result callback is posted to the main looper, so the Recorder stays empty
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A status server whose /7.html answers the given code and page; returns the stream URL. */
    private String serveStatus(int code, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body length is sent as the content length, so the client reads exactly the page.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only /7.html is served, never /stream, so these tests depend on the resolver asking for
        // the status page on the host and port of this URL.
        return "http://" + HOST + ":" + server.getAddress().getPort() + "/stream";
    }

    private static AssetFileDescriptor track() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes do not matter, because the shadow retriever answers from registered tags;
            // the file only has to give a real descriptor.
            out.write(new byte[64]);
        }
        // An offset of 0 and a length of 64 cover the whole file, and source() builds its key from
        // these same three values.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    private static DataSource source(AssetFileDescriptor fd) {
        // The registered tags or exceptions are found only if the loader sets the retriever's
        // source from this descriptor, offset and length.
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    private static void addTags(DataSource source, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(Recorder recorder, String album, String artist, String year) {
        // Exactly one report is expected, so a second callback fails the test just as a missing
        // one does.
        assertEquals(1, recorder.reports.size());
        TrackInfo info = (TrackInfo) recorder.reports.get(0);
        assertEquals(album, info.album);
        assertEquals(artist, info.artist);
        assertEquals(year, info.year);
    }

    @Test
    public void bundledTrackGivesTheTagsItsFileHolds() throws Exception {
        AssetFileDescriptor fd = track();
        addTags(source(fd), "First Album", "The Band", "1999");
        Recorder recorder = new Recorder();
        TrackInfoLoader loader = new TrackInfoLoader(recorder);
        loader.execute(fd);
        finish(loader);
        assertTags(recorder, "First Album", "The Band", "1999");
    }

    @Test
    public void webTrackGivesTheTagsOfTheRemoteFile() throws Exception {
        // Nothing needs to listen on this port, because the shadow retriever returns the tags
        // registered for the URL without connecting.
        String url = "http://localhost:8765/files/track.mp3";
        addTags(DataSource.toDataSource(url), "Web Album", "Web Artist", "2021");
        Recorder recorder = new Recorder();
        RemoteTrackInfoLoader loader = new RemoteTrackInfoLoader(recorder);
        loader.execute(url);
        finish(loader);
        assertTags(recorder, "Web Album", "Web Artist", "2021");
    }

    @Test
    public void unreadableTrackGivesNull() throws Exception {
        AssetFileDescriptor fd = track();
        // Registering an exception makes setting this data source throw, which stands for a file
        // that is not audio.
        ShadowMediaMetadataRetriever.addException(source(fd), new IllegalArgumentException("not audio"));
        String url = "http://localhost:8765/files/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("not found"));
        Recorder recorder = new Recorder();
        TrackInfoLoader loader = new TrackInfoLoader(recorder);
        loader.execute(fd);
        finish(loader);
        RemoteTrackInfoLoader remote = new RemoteTrackInfoLoader(recorder);
        remote.execute(url);
        finish(remote);
        // Each task must report exactly one null TrackInfo, and nothing else.
        assertEquals(Arrays.asList(null, null), recorder.reports);
    }

    @Test
    public void liveStreamStatusIsParsedFromTheServedStatusLine() throws Exception {
        // The fields are, in order: current listeners, status, peak, max, unique listeners and
        // bitrate. The title itself holds a comma, so everything after the sixth comma must be
        // kept as the title.
        String url = serveStatus(200, "<html><body>3,1,5,32,2,128,Some Band - A Song, Live</body></html>");
        Recorder recorder = new Recorder();
        TrackResolver resolver = new TrackResolver(recorder);
        resolver.execute(url);
        finish(resolver);
        assertEquals(1, recorder.reports.size());
        TrackResult result = (TrackResult) recorder.reports.get(0);
        assertEquals("Some Band - A Song, Live", result.getSongTitle());
        assertEquals(Arrays.asList(3, 1, 5, 32, 2, 128), Arrays.asList(result.currentListeners, result.streamStatus,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
    }

    private List<Object> resolve(String url) throws Exception {
        Recorder recorder = new Recorder();
        TrackResolver resolver = new TrackResolver(recorder);
        resolver.execute(url);
        finish(resolver);
        // Stops this server so the next serveStatus() call can start a fresh one in the same
        // field.
        stopServer();
        return recorder.reports;
    }

    @Test
    public void statusFailuresEndInOnErrorWithTheirCodeThenTheEmptyResult() throws Exception {
        String url = serveStatus(200, "<html><body>no status here</body></html>");
        assertEquals(Arrays.asList("-1 " + url, TrackResult.empty()), resolve(url));
        url = serveStatus(200, "<html><body>3,1,x,32,2,128,Song</body></html>");
        assertEquals(Arrays.asList("-1 " + url, TrackResult.empty()), resolve(url));
        url = serveStatus(404, "not found");
        assertEquals(Arrays.asList("-3 " + url, TrackResult.empty()), resolve(url));
        int closedPort;
        // Opening and closing a socket finds a local port that is then expected to refuse
        // connections.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        url = "http://" + HOST + ":" + closedPort + "/stream";
        assertEquals(Arrays.asList("-2 " + url, TrackResult.empty()), resolve(url));
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        String url = serveStatus(200, "<html><body>3,1,5,32,2,128,Song</body></html>");
        // Runs the background work inside execute(), so it has finished when the task is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Recorder recorder = new Recorder();
        TrackResolver resolver = new TrackResolver(recorder);
        resolver.execute(url);
        // The background work has already finished, but the result callback has not run yet.
        // AsyncTask then calls onCancelled instead of onPostExecute, so the Recorder must stay
        // empty.
        resolver.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.reports.isEmpty());
    }
}
