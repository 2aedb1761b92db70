/*
 * Stand-in for the stations' streaming server (SHOUTcast-style), used by this app in development and tests.
 * It is not the real server: a small plain-JDK HTTP server on the loopback interface that serves, for any
 * station RadioNNN, its playlist files (.pls/.m3u), an endless stream made of the station's sample mp3, the
 * SHOUTcast v1 status page /7.html computed from its own open connections, and the sample file to download.
 * The sample file is src/main/assets/RadioNNN/radio_playlist_790927_260045_NNN/jingle.mp3, relative to the
 * working directory (the repo root).
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationServer {

    /** Default port of the station arrays' base URL http://localhost:8790/. */
    public static final int DEFAULT_PORT = 8790;
    private static final Pattern STATION_PATH = Pattern.compile("/(Radio([0-9]+))/(live\\.pls|live\\.m3u|stream|track\\.mp3)");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");
    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 32;
    private static final int CHUNK = 4096;
    private static final long PAUSE_MILLIS = 50;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Set<HttpExchange> openStreams = ConcurrentHashMap.newKeySet();
    private final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private volatile boolean running = true;
    private volatile String songTitle;
    private volatile String lastStation;

    private StationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StationServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on localhost; port 0 picks any free port. */
    public static StationServer start(int port) throws IOException {
        StationServer s = new StationServer(port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server and ends the open streams. */
    public void stop() {
        running = false;
        for (HttpExchange ex : openStreams) {
            ex.close();
        }
        executor.shutdownNow();
        server.stop(0);
    }

    /** Sets the song title reported by /7.html (null: derived from the last station streamed). */
    public void setSongTitle(String title) {
        songTitle = title;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", "Method not allowed\n");
                return;
            }
            if (path.equals("/7.html")) {
                send(ex, 200, "text/html", "<html><body>" + status() + "</body></html>");
                return;
            }
            Matcher m = STATION_PATH.matcher(path);
            Path sample = m.matches() ? sampleFile(m.group(2)) : null;
            if (sample == null || !Files.isRegularFile(sample) || Files.size(sample) == 0) {
                send(ex, 404, "text/plain", "Not found\n");
                return;
            }
            String station = m.group(1);
            String stream = "http://localhost:" + getPort() + "/" + station + "/stream";
            switch (m.group(3)) {
                case "live.pls":
                    send(ex, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1="
                            + station + " live\nLength1=-1\nVersion=2\n");
                    break;
                case "live.m3u":
                    send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + station + " live\n" + stream + "\n");
                    break;
                case "stream":
                    stream(ex, station, Files.readAllBytes(sample));
                    break;
                default:
                    track(ex, Files.readAllBytes(sample));
            }
        } finally {
            ex.close();
        }
    }

    private static Path sampleFile(String digits) {
        return Path.of("src", "main", "assets", "Radio" + digits, "radio_playlist_790927_260045_" + digits, "jingle.mp3");
    }

    /** The SHOUTcast v1 line: current,status,peak,max,unique,bitrate,songtitle. */
    private String status() {
        String title = songTitle;
        if (title == null) {
            title = lastStation == null ? "" : lastStation + " live";
        }
        // The status field here is always 1 and the bitrate always 128, whatever the open streams
        // are doing; a SHOUTcast v1 server reports STREAMSTATUS 0 when no source is connected, and
        // the bitrate of the actual source.
        return current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + uniqueClients.size() + ","
                + BITRATE + "," + escapeHtml(title);
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Writes the sample over and over until the client goes away or the server stops. */
    private void stream(HttpExchange ex, String station, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        // Only icy-br and icy-name are set, and the body is plain mp3 with no interleaved ICY
        // metadata, even when the client sends Icy-MetaData: 1; a SHOUTcast server would answer
        // that with an icy-metaint header and insert song-title blocks into the audio.
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        ex.getResponseHeaders().set("icy-name", station + " live");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        lastStation = station;
        uniqueClients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        openStreams.add(ex);
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        try {
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            while (running) {
                // The audio is the sample file repeated, paced by a fixed sleep per 4096-byte
                // chunk rather than by the stream's bitrate, so the delivery rate differs from a
                // real 128 kbit/s broadcast.
                for (int off = 0; off < data.length && running; off += CHUNK) {
                    out.write(data, off, Math.min(CHUNK, data.length - off));
                    out.flush();
                    Thread.sleep(PAUSE_MILLIS);
                }
            }
        } catch (IOException | InterruptedException e) {
            // client disconnected or server stopping: the stream ends
        } finally {
            openStreams.remove(ex);
            current.decrementAndGet();
        }
    }

    /** Sends the sample file, honouring a simple "Range: bytes=N-[M]" request. */
    private void track(HttpExchange ex, byte[] data) throws IOException {
        int from = 0;
        int to = data.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : RANGE.matcher(range.trim());
        if (r != null && r.matches()) {
            long start = Long.parseLong(r.group(1));
            if (start >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", "Range not satisfiable\n");
                return;
            }
            from = (int) start;
            if (!r.group(2).isEmpty()) {
                to = (int) Math.min(Long.parseLong(r.group(2)), to);
            }
            if (to < from) {
                from = 0;
                to = data.length - 1;
            } else {
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        send(ex, code, "audio/mpeg", data, from, to - from + 1);
    }

    private void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        send(ex, code, type + (type.startsWith("text/") ? "; charset=utf-8" : ""), bytes, 0, bytes.length);
    }

    private void send(HttpExchange ex, int code, String type, byte[] data, int off, int len) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, off, len);
        }
    }

    /** Runs the server until killed: {@code java stationserver.StationServer [port]} (default 8790). */
    public static void main(String[] args) throws IOException {
        StationServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Station server stand-in on http://localhost:" + s.getPort() + "/");
    }
}
