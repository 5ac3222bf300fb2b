/*
 * Stand-in for the radio (Shoutcast) server that the audio player's live-stream tracks point at;
 * the live one can't be had here. Serves, on this machine's loopback address:
 *   GET /stream        a live stream: a 440 Hz tone as WAV (8 kHz, 16-bit mono = BITRATE kbit/s),
 *                      sent in real time until the client goes; each open stream is a listener
 *   GET /7.html        the Shoutcast status line "current,status,peak,max,unique,bitrate,song title",
 *                      computed from the listeners it serves (unique = distinct client addresses)
 *   GET /files/<name>  plain files from stubs/radio-server/files/ (web audio tracks, podcast feed)
 * Start it from the repository root (JDK 17): java stubs/radio-server/RadioServer.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class RadioServer {
    static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final String TITLE = "Stand-in Radio - 440 Hz Tone";
    static final Path FILES = Paths.get("stubs", "radio-server", "files");
    static final int SAMPLE_RATE = BITRATE * 1000 / 16;

    /** Open streams per client address. */
    static final Map<String, Integer> listeners = new HashMap<>();
    static int current;
    static int peak;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stream", RadioServer::stream);
        server.createContext("/7.html", RadioServer::status);
        server.createContext("/files/", RadioServer::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in radio server on http://localhost:" + port + "/ (stream, 7.html, files/)");
    }

    static synchronized boolean join(String address) {
        if (current >= MAX_LISTENERS) {
            return false;
        }
        listeners.merge(address, 1, Integer::sum);
        peak = Math.max(peak, ++current);
        return true;
    }

    static synchronized void leave(String address) {
        listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
        current--;
    }

    static void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!join(address)) {
            send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            out.write(header.array());
            ByteBuffer chunk = ByteBuffer.allocate(SAMPLE_RATE / 5).order(ByteOrder.LITTLE_ENDIAN);
            for (long sample = 0; ; ) {
                chunk.clear();
                while (chunk.hasRemaining()) {
                    chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / SAMPLE_RATE)));
                }
                out.write(chunk.array());
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException clientGone) {
            // the listener went away
        } finally {
            leave(address);
        }
    }

    static void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (RadioServer.class) {
            // The status field is always 1 and the title is always TITLE, whereas a Shoutcast
            // server reports whether a source is connected and the title of what that source is
            // playing.
            line = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + "," + TITLE;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange exchange) throws IOException {
        Path path = FILES.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!path.startsWith(FILES) || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(path);
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(path));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
