package net.mivorio.dev260045.app790927;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Records what a task hands to its listener (on the main looper). */
    private static final class Recorder implements RemoteInfoTask.CompletionListener {
        final List<String> errors = new ArrayList<>();
        /**
         * Only onTrackInfo sets this flag, so run() waits for the final result and not for an
         * error report.
         */
        boolean done;
        TrackInfo2 info;

        @Override
        public void onError(String url, int code) {
            errors.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            this.info = info;
            done = true;
        }
    }

    /** Runs the task through execute(): the work on a background thread, the result posted to the main looper. */
    @SafeVarargs
    private static <P> Recorder run(TrackInfoTask<P> task, Recorder recorder, P... params) throws InterruptedException {
        // execute() returns at once, so the result has to be collected by polling below.
        task.execute(params);
        long deadline = System.currentTimeMillis() + 15000;
        while (!recorder.done && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // Robolectric holds back messages posted to the main looper, so the posted listener
            // call runs only when the looper is idled here. Sleeping first gives the background
            // work time to post.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop gives up after 15 seconds, so a task that never reports fails here instead of
        // hanging the test.
        assertTrue("listener called", recorder.done);
        return recorder;
    }

    private static HttpURLConnection listen(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Reading one byte waits until the server has written stream data. StationServer.stream()
        // counts the listener before it sends headers, so the connection is already counted in
        // /7.html.
        c.getInputStream().read();
        return c;
    }

    @Test
    public void remoteInfoParsesTheStatusLineOfTheStreamsServer() throws Exception {
        StationServer server = StationServer.start(0);
        String stream = "http://localhost:" + server.getPort() + "/Radio229770/stream";
        HttpURLConnection first = null;
        HttpURLConnection second = null;
        try {
            server.setSongTitle("Artist, Song & Co");
            // Opening two listeners before the query is what makes the current and peak counts
            // equal 2.
            first = listen(stream);
            second = listen(stream);
            Recorder r = new Recorder();
            TrackInfo2 info = run(new RemoteInfoTask(r), r, stream).info;
            assertEquals("[]", r.errors.toString());
            // Both listeners connect from the loopback address, so the server counts two current
            // listeners but only one unique client.
            assertEquals(2, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(2, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            // after the sixth comma, HTML-unescaped
            assertEquals("Artist, Song & Co", info.getSongTitle());
        } finally {
            if (first != null) first.disconnect();
            if (second != null) second.disconnect();
            server.stop();
        }
    }

    @Test
    public void remoteInfoFailuresReportUrlAndCodeThenNull() throws Exception {
        // A server that answers any path with 200 and an HTML page that holds no comma-separated
        // status line.
        HttpServer icecast = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        icecast.createContext("/", ex -> {
            byte[] body = "<html><body><h1>Icecast2 Status</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        icecast.start();
        HttpServer none = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        none.createContext("/", ex -> {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        none.start();
        HttpServer gone = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 picks a free port; stopping the server right away leaves that port with no
        // listener.
        int gonePort = gone.getAddress().getPort();
        gone.stop(0);
        try {
            String[][] cases = {
                    {"http://localhost:" + icecast.getAddress().getPort() + "/live", "-1"},  // not a status line
                    {"http://localhost:" + none.getAddress().getPort() + "/live", "-3"},     // no 7.html
                    {"http://localhost:" + gonePort + "/live", "-2"},                       // nothing listens
            };
            for (String[] c : cases) {
                Recorder r = new Recorder();
                // On every failure the task reports the error first and then delivers a null
                // TrackInfo2, which is what ends the wait in run().
                assertNull(run(new RemoteInfoTask(r), r, c[0]).info);
                assertEquals("[" + c[0] + " " + c[1] + "]", r.errors.toString());
            }
        } finally {
            icecast.stop(0);
            none.stop(0);
        }
    }

    @Test
    public void assetInfoReadsTheTagsOfTheAssetsDataSource() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Radio229770/radio_playlist_790927_260045_229770/jingle.mp3");
        // The shadow retriever returns metadata only for a matching data source, so it is built
        // from the same descriptor, offset and length that the task receives.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Station");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idents");
        // no year tag: the year comes from the date
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190704T000000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        Recorder r = new Recorder();
        // The AssetFileDescriptor itself is the task's parameter.
        TrackInfo2 info = run(new AssetInfoTask(r), r, afd).info;
        assertNotNull(info);
        assertEquals("Jingle", info.getSongTitle());
        assertEquals("Station", info.artist);
        assertEquals("Idents", info.album);
        // With no year tag set, the expected year is the first four characters of the date value,
        // "2019" from "20190704T000000".
        assertEquals("2019", info.year);
        // The bitrate tag is in bits per second, so 128000 is expected as 128.
        assertEquals(128, info.bitrate);
    }

    @Test
    public void streamInfoReportsAnUnreadableFileAsNull() throws Exception {
        String url = "http://localhost:8790/Radio229770/track.mp3";
        // The exception is registered for the URL with an empty header map. When the task sets
        // that data source, the shadow throws, so no server has to run on port 8790.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not readable"));
        Recorder r = new Recorder();
        // A file that cannot be read gives a null result rather than an exception reaching the
        // test.
        assertNull(run(new StreamInfoTask(r), r, url).info);
    }
}
