/*
 * Integration tests that drive AudioCacheService against a local StationServer. startAcs delivers
 * intents straight to the service. nextStarted takes the next service intent the application
 * recorded and checks which class it names. runDownloader and runHelper then run that intent
 * synchronously in FileDownloader or in the loader, saver or updater. After each step the main
 * looper is drained, so posted work and local broadcasts arrive before the assertions. The
 * recorder keeps every local broadcast of the listed actions in order, and last returns the newest
 * one of a given action.
 */
package net.mivorio.dev260045.app790927;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * AudioCacheService with FileDownloader and the loader, saver and updater, driven as the app drives
 * them: started intents are taken from the application and handed to the service they name.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * P prefixes every action and service name, and EXTRA prefixes every extra key, matching what
     * the service and its helpers send.
     */
    private static final String P = "net.mivorio.dev260045.app790927.";
    private static final String EXTRA = P + "extra.";

    private Application app;
    private StationServer server;
    private String trackUri;
    private ServiceController<AudioCacheService> acsController;
    private AudioCacheService acs;
    /**
     * These are destroy calls for every helper service a test created. tearDown runs them after
     * the cache service itself is destroyed.
     */
    private final List<Runnable> helpers = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Both singletons are static and would outlive the application of an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        app = RuntimeEnvironment.getApplication();
        server = StationServer.start(0);
        // The first test expects this path to return the bytes of the bundled jingle.mp3 asset.
        trackUri = "http://localhost:" + server.getPort() + "/Radio229770/track.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheSaver.broadcast.SAVED", "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        // An intent only matches a filter that lists all of its categories, so adding the default
        // category lets broadcasts that carry it reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The service is only created here. Each test delivers its start commands itself through
        // startAcs.
        acsController = Robolectric.buildService(AudioCacheService.class).create();
        acs = acsController.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        acsController.destroy();
        for (Runnable destroy : helpers) {
            destroy.run();
        }
        server.stop();
    }

    @Test
    public void downloadFetchesTrackIntoCacheAndDeleteRemovesIt() throws Exception {
        startAcs(download(trackUri));
        runDownloader(nextStarted(FileDownloader.class));

        String path = acs.getItemPath(trackUri);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Radio229770/radio_playlist_790927_260045_229770/jingle.mp3")),
                Files.readAllBytes(Paths.get(path)));
        assertTrue(acs.isInCache(trackUri));
        assertTrue(acs.getItem(trackUri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(trackUri).state);
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // After the only download in the batch ends, the service has left the foreground.
        assertTrue(shadowOf(acs).isForegroundStopped());

        startAcs(new Intent(P + "AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", trackUri));
        // The delete completes later on the main looper, so the test polls until DELETED is
        // broadcast.
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(acs.isInCache(trackUri));
        // Deleting keeps the entry and puts it back to READY.
        assertEquals(CacheItem.CacheState.READY, acs.getItem(trackUri).state);
    }

    /** Requests that start no download leave neither a raised count nor the foreground behind. */
    @Test
    public void downloadOfCachedTrackOrWhileOfflineStartsNothing() throws Exception {
        startAcs(download(trackUri));
        runDownloader(nextStarted(FileDownloader.class));

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network makes the device look offline. enqueueDownload then returns false
        // and starts no downloader.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(acs.enqueueDownload("http://localhost:" + server.getPort() + "/Radio229784/track.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // With the network restored, asking again for a track that is already cached starts no
        // service and broadcasts ALREADY_IN_CACHE with the cached path.
        connectivity.setActiveNetworkInfo(network);
        startAcs(download(trackUri));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(acs.getItemPath(trackUri), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, acs.getItem(trackUri).state);
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void failedDownloadReportsItsErrorMessage() throws Exception {
        String missing = "http://localhost:" + server.getPort() + "/Radio000000/track.mp3";
        startAcs(download(missing));
        runDownloader(nextStarted(FileDownloader.class));

        String message = last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        // The message is also passed as the assertion text, so a failure shows what was actually
        // reported.
        assertTrue(message, message.startsWith("HTTP 404"));
        assertEquals(message, last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, acs.getItem(missing).state);
        assertFalse(acs.isInCache(missing));
        // The failed download leaves no file at the entry's path.
        assertFalse(new File(acs.getItemPath(missing)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    /**
     * A cancel reaches FileDownloader while it runs a download (held by the server); the download
     * queued behind it must still complete, and the cancel itself must not be run as a download.
     */
    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // This second server holds every response until release is counted down, so the first
        // download stays in progress while the cancel is sent.
        HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        held.createContext("/", exchange -> {
            requested.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The body is a declared 1000 bytes of zeros; it is only sent after release.
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        held.start();
        String heldUri = "http://localhost:" + held.getAddress().getPort() + "/Radio229770/track.mp3";
        try {
            startAcs(download(heldUri));
            startAcs(download(trackUri));
            IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class).create();
            helpers.add(controller::destroy);
            FileDownloader downloader = controller.get();
            // The downloader gets start ids 1 and 2: the held download, then the download of the
            // normal track queued behind it.
            downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 1);
            downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
            // The request reached the server: the download is under way and waits for its body.
            assertTrue(requested.await(20, TimeUnit.SECONDS));
            // The test waits for the DOWNLOADING state so that the cancel reaches a running
            // download and not a queued one.
            await(() -> acs.getItem(heldUri).state == CacheItem.CacheState.DOWNLOADING);

            acs.cancelDownload(heldUri);
            // cancelDownload started the third FileDownloader intent. Delivering it must not stop
            // the downloader, because the queued download has not run yet.
            downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 3);
            assertFalse(shadowOf(downloader).isStoppedBySelf());
            release.countDown();
            // stopSelf with start id 3 means that the last delivered intent has been handled.
            await(() -> shadowOf(downloader).getStopSelfId() == 3);
        } finally {
            // Counting down again in finally means a failed assertion cannot leave the server
            // thread waiting up to 20 seconds before the server is stopped.
            release.countDown();
            held.stop(0);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(last("FileDownloader.broadcast.ERROR"));
        assertEquals(heldUri, last("FileDownloader.broadcast.CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getItem(heldUri).state);
        assertFalse(new File(acs.getItemPath(heldUri)).exists());
        // The cancelled download leaves neither its final file nor its ".part" file.
        assertFalse(new File(acs.getItemPath(heldUri) + ".part").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(trackUri).state);
        assertTrue(new File(acs.getItemPath(trackUri)).exists());
    }

    /**
     * The selected cache file is saved when another is selected; a download requested for it that
     * ends later goes into that file through the updater; merging the file brings the download in.
     */
    @Test
    public void savingUpdatingAndMergingCacheFiles() throws Exception {
        acs.selectFile("audio_cache.dat");
        runHelper(AudioCacheLoader.class);
        // No cache file has been saved yet, so loading the first selected file reports
        // FILE_NOT_FOUND.
        assertNotNull(last("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));

        startAcs(download(trackUri));
        Intent fileDownload = nextStarted(FileDownloader.class);
        // Selecting another file while the download is pending makes the service save the first
        // file (the saver) and load the new one (the loader).
        acs.selectFile("Radio229770_cache.dat");
        runHelper(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        runHelper(AudioCacheLoader.class);

        runDownloader(fileDownload);
        // The download ends while the other file is selected, so the current map has no entry for
        // it. The updater writes the result into audio_cache.dat instead.
        assertFalse(acs.hasItem(trackUri));
        runHelper(AudioCacheUpdater.class);
        Intent updated = last("AudioCacheUpdater.broadcast.SAVED");
        assertEquals(trackUri, updated.getStringExtra(EXTRA + "KEY"));
        assertEquals(trackUri, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        acs.mergeFromFile("audio_cache.dat");
        Intent merge;
        while (!(merge = shadowOf(app).getNextStartedService()).getComponent().getClassName().endsWith("AudioCacheLoader")) {
            // skip a save that the end of the download batch may have started
        }
        // Merging runs the loader on the saved file; its LOADED broadcast names that file.
        runHelper(AudioCacheLoader.class, merge);
        assertEquals("audio_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(acs.isInCache(trackUri));
        // After the merge, the entry's path is the one the updater wrote.
        assertEquals(updated.getStringExtra(EXTRA + "PATH"), acs.getItemPath(trackUri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(trackUri).state);
        // The merged file is removed afterwards, not necessarily before the broadcast, so the test
        // polls for it.
        await(() -> !app.getFileStreamPath("audio_cache.dat").exists());
    }

    /** A download asked for before the screen selects its cache file stays tracked and ends the batch. */
    @Test
    public void aDownloadAskedForBeforeAFileIsSelectedIsKept() throws Exception {
        // The download is requested before any cache file is selected. Loading the file afterwards
        // must not drop the entry.
        startAcs(download(trackUri));
        Intent fileDownload = nextStarted(FileDownloader.class);
        acs.selectFile("audio_cache.dat");
        runHelper(AudioCacheLoader.class);
        assertTrue(acs.hasItem(trackUri));
        runDownloader(fileDownload);
        assertTrue(acs.isInCache(trackUri));
        // The download still ends the batch, so the service leaves the foreground.
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    // --- helpers ---

    private static Intent download(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private void startAcs(Intent intent) {
        // Every start command uses start id 1.
        acs.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void runDownloader(Intent intent) {
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        helpers.add(controller::destroy);
        // onHandleIntent runs on the test thread, so the download has finished when this returns.
        controller.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runHelper(Class<? extends android.app.IntentService> cls) throws Exception {
        runHelper(cls, nextStarted(cls));
    }

    private <T extends android.app.IntentService> void runHelper(Class<T> cls, Intent intent) throws Exception {
        IntentServiceController<T> controller = Robolectric.buildIntentService(cls, intent).create();
        helpers.add(controller::destroy);
        // onHandleIntent is protected on IntentService, so it is called through reflection with
        // the started intent.
        ReflectionHelpers.callInstanceMethod(android.app.IntentService.class, controller.get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // The scan goes from the newest broadcast back, so repeated actions give their latest
        // intent; it returns null when none was recorded.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, draining the main looper each time, and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
