/*
 * Tests every station's playlist manager, found by reflection as Radio<n>_PlaylistManager in this
 * package, one run per station. Intents go straight to onHandleIntent, so each one is handled on
 * the test thread. Results are read back three ways: the local broadcasts under the manager's own
 * prefix, the status the manager stores, and the manager's static playlist slot. The status reader
 * and the slot getter and setter are found by their signatures, since their names differ from one
 * manager to the next. setUp empties the slot and starts the server on port 8790; tearDown stops
 * it and unregisters the receiver, so the next run starts clean.
 */
package net.mivorio.dev260045.app790927;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stationserver.StationServer;

/**
 * Drives each of the 17 playlist managers with the intents the station screens send (LOAD, EXPAND with
 * save, SAVE, CANCEL) against the station-server stand-in on port 8790, and checks the broadcasts and the
 * status each manager stores.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras of every manager share this prefix, while actions and broadcasts use the per-station
     * prefix.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app790927.PlaylistManager.extra.";
    /**
     * Only these actions are registered, and assertBroadcasts compares the received actions in
     * order, so any other broadcast goes unseen.
     */
    private static final String[] BROADCASTS =
            {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    /**
     * Each number becomes one run named Radio<n>; that name also picks the manager class, the
     * saved file and the resource arrays.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        List<Object[]> list = new ArrayList<>();
        for (String n : new String[] {"229770", "229784", "229791", "229805", "229812", "229819", "229826",
                "229854", "229861", "229868", "229875", "229882", "229889", "229896", "229903", "230279", "230286"}) {
            list.add(new Object[] {"Radio" + n});
        }
        return list;
    }

    private final String station;
    private final String prefix;
    private final String file;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Class<?> manager;
    private Application app;
    private IntentService service;
    private StationServer server;

    public PlaylistManagerTest(String station) {
        this.station = station;
        this.prefix = "net.mivorio.dev260045.app790927." + station + ".PlaylistManager.";
        // Saved playlist file inside the app's files directory, e.g. Radio229770_playlist.json.
        this.file = station + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Loads <package>.Radio<n>_PlaylistManager; a station without that class fails in setUp
        // with ClassNotFoundException.
        manager = Class.forName(getClass().getPackage().getName() + "." + station + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        for (String b : BROADCASTS) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        @SuppressWarnings("unchecked")
        Class<IntentService> cls = (Class<IntentService>) manager;
        // buildIntentService().create() gives an instance whose intents are run by handle()
        // through onHandleIntent, not by the service's own worker.
        service = Robolectric.buildIntentService(cls).create().get();
        // The slot is static, so it is emptied here to keep one test's playlist out of the next.
        setSlot(null);
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandSavesAndLoadGivesItBack() throws Exception {
        Playlist seed = seed();
        // The folder comes from the station name: Radio229770 gives
        // Radio229770/radio_playlist_790927_260045_229770, as substring(5) drops "Radio".
        assertEquals(station + "/radio_playlist_790927_260045_" + station.substring(5), seed.folder);
        setSlot(seed);
        handle(expandIntent());
        // EXPAND with SAVE_AFTER_EXPANDING sends expanded, then saved, and nothing else.
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(seed.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), file).exists());
        Playlist expanded = slot();
        assertEquals(seed.id, expanded.id);
        assertEquals(seed.folder, expanded.folder);
        // The station's file array must include this server URL, and its track must come out typed
        // LIVE.
        String stream = "http://localhost:8790/" + station + "/stream";
        int live = expanded.indexOf(stream);
        assertTrue("no live item " + stream, live >= 0);
        assertEquals(AudioItem.MediaType.LIVE, expanded.getItem(live).type);

        // Emptying the slot and the received list makes the LOAD results come only from the saved
        // file.
        setSlot(null);
        received.clear();
        // Uses the manager's own static createLoadIntent rather than loadIntent(), so no max age
        // is put on the intent here.
        handle((Intent) staticMethod("createLoadIntent", Context.class, String.class).invoke(null, app, file));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals(seed.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A LOAD from the file reports FRESH, where expanding reported SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = slot();
        assertEquals(seed.id, loaded.id);
        assertEquals(seed.folder, loaded.folder);
        // Equal size and the same live index show that the round trip through the file keeps the
        // track order.
        assertEquals(expanded.size(), loaded.size());
        assertEquals(live, loaded.indexOf(stream));
    }

    @Test
    public void loadWithoutSavedFileIsNotLoaded() throws Exception {
        // No file exists, so the one-day max age (86400000 ms) never comes into play; the result
        // is NOT_FOUND and the slot stays empty.
        handle(loadIntent(86400000L));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertNull(slot());
    }

    @Test
    public void savedFileThatIsNoPlaylistIsALoadError() throws Exception {
        // Text that is not a playlist is written where the saved file would be.
        Files.write(new File(app.getFilesDir(), file).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        handle(loadIntent(0L));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // The unreadable content gives ERROR_LOADING, not NOT_FOUND.
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    /** A PLAY that waits for the station's playlist plays the expanded one. */
    @Test
    public void expandHandsTheExpandedPlaylistToAWaitingPlay() throws Exception {
        // AudioCacheService is made bindable before AudioService is created, as in
        // AudioServiceTest.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        Playlist seed = seed();
        setSlot(seed);
        // The PLAY names the seed's id and carries no load intent, so it waits for that playlist.
        audio.onStartCommand(new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY")
                .putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", 0)
                .putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", seed.id), 0, 1);
        handle(expandIntent());
        // Compared by reference: the service must hold the very object now in the slot.
        assertTrue(audio.getPlaylist() == slot());
        assertTrue(audio.getPlaylist().size() > 0);
        // Destroyed so this AudioService does not outlive the test.
        audio.onDestroy();
    }

    @Test
    public void savedFileOlderThanMaxAgeIsStale() throws Exception {
        setSlot(seed());
        // SAVE writes the slot's playlist to FILENAME and sends only PLAYLIST_SAVED.
        Intent save = new Intent(prefix + "action.SAVE", null, app, manager);
        save.putExtra(EXTRA + "FILENAME", file);
        handle(save);
        assertBroadcasts("PLAYLIST_SAVED");
        // The saved timestamp is moved back 2 × 86400000 ms, twice the 86400000 ms max age the
        // LOAD below allows, so the file counts as STALE.
        ageSavedFile(2 * 86400000L);
        setSlot(null);
        received.clear();
        handle(loadIntent(86400000L));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
        // A stale file leaves the slot empty.
        assertNull(slot());
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() throws Exception {
        // CANCEL goes through onStartCommand rather than handle(); both the LOAD and the EXPAND
        // handled after it report cancellation, so one cancel affects more than the next intent.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
        handle(loadIntent(0L));
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        Playlist seed = seed();
        setSlot(seed);
        received.clear();
        handle(expandIntent());
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled EXPAND leaves the seed object in the slot and writes no file, though saving
        // was requested.
        assertTrue(slot() == seed);
        assertFalse(new File(app.getFilesDir(), file).exists());
    }

    @Test
    public void playlistFileThatCannotBeFetchedIsAnExpandError() throws Exception {
        // With the server stopped, the playlist files EXPAND needs cannot be fetched.
        server.stop();
        setSlot(seed());
        handle(expandIntent());
        assertBroadcasts("ERROR");
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // A failed EXPAND writes no file, though saving was requested.
        assertFalse(new File(app.getFilesDir(), file).exists());
    }

    /** The stand-in on the arrays' port 8790; waits while another test run holds the port. */
    private static StationServer startServer() throws Exception {
        // Tries every 200 ms; after attempt 300 (300 sleeps, about 60 seconds) the BindException
        // is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return StationServer.start(8790);
            } catch (BindException e) {
                if (attempt == 300) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** The empty playlist a station screen hands its manager before EXPAND. */
    private Playlist seed() {
        // The fields set directly give a non-repeating, sequential, automatic playlist whose id is
        // <package>.Radio<n>.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = station + "/radio_playlist_790927_260045_" + station.substring(5);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getPackage().getName() + "." + station;
        return builder.build();
    }

    private Intent expandIntent() {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Gives Radio<n>_track_files, _track_titles, _track_descriptions, and _track_types,
            // since "track_" is cut from "track_types" after lowercasing.
            String array = station + "_track_" + part.toLowerCase().replace("track_", "");
            // getIdentifier returns 0 for a missing array, and that 0 is what the intent then
            // carries.
            intent.putExtra(EXTRA + part + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(long maxAgeMillis) {
        Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /** Runs one intent on the service as its worker thread would, then delivers the local broadcasts. */
    private void handle(Intent intent) throws Exception {
        // Looked up on the manager class and made accessible, since IntentService declares
        // onHandleIntent protected.
        Method m = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
        // Broadcasts sent while handling reach the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            // Strips the per-station prefix, so actions compare by their short names, e.g.
            // "PLAYLIST_SAVED".
            actions.add(i.getAction().substring((prefix + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    /** The manager's own status reader (its name differs per manager). */
    private PlaylistStatus status() throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            // The first static method returning PlaylistStatus is taken and called with the
            // application as its one argument.
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == PlaylistStatus.class) {
                m.setAccessible(true);
                return (PlaylistStatus) m.invoke(null, (ContextWrapper) app);
            }
        }
        throw new AssertionError("no status reader");
    }

    private Playlist slot() throws Exception {
        return (Playlist) slotAccessor(false).invoke(null);
    }

    private void setSlot(Playlist playlist) throws Exception {
        slotAccessor(true).invoke(null, playlist);
    }

    private Method slotAccessor(boolean setter) {
        for (Method m : manager.getDeclaredMethods()) {
            // The setter is a static method taking exactly one Playlist; the getter is a static
            // method with no parameters returning Playlist; the first match in getDeclaredMethods
            // order is used.
            if (Modifier.isStatic(m.getModifiers()) && (setter
                    ? Arrays.equals(m.getParameterTypes(), new Class<?>[] {Playlist.class})
                    : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no slot accessor");
    }

    private Method staticMethod(String name, Class<?>... params) throws Exception {
        // getDeclaredMethod finds only methods the manager class declares itself, not inherited
        // ones.
        Method m = manager.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    /** Moves the saved file's timestamp back by millis. */
    private void ageSavedFile(long millis) throws Exception {
        File saved = new File(app.getFilesDir(), file);
        // The saved file is JSON with a numeric timestamp; subtracting millis and writing it back
        // makes LOAD treat the save as that much older.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") - millis);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
