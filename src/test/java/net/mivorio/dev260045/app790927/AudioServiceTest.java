/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with action intents.
 * Each result is checked three ways: the service's getters, the last matching local broadcast, and
 * the Playlist's own playbackState and current index. Shadow media players report a 60-second
 * duration and finish preparing only after PREPARE_MILLIS of main-looper time, so a test calls
 * prepare() to move from Preparing to Playing. An AudioCacheService is registered for binding
 * before AudioService is created. Each player's shadow is recorded in creation order, so a test
 * can fire completion or error on the newest one.
 */
package net.mivorio.dev260045.app790927;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action, extra and broadcast names are all built by appending to this package prefix, e.g. P
     * + "audio.action.PLAY".
     */
    private static final String P = "net.mivorio.dev260045.app790927.";
    /**
     * Serves both as the shadow players' preparation time and as the looper time prepare()
     * advances, so one prepare() is exactly enough for a player to become prepared.
     */
    private static final int PREPARE_MILLIS = 500;
    /**
     * Folder given to playlists whose asset tracks must resolve; the asset test shows that an
     * empty folder makes the same asset fail.
     */
    private static final String FOLDER = "Radio229770/radio_playlist_790927_260045_229770";

    /**
     * Every local broadcast received since setUp, oldest first; last() scans it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The last entry is always the player created most recently, which is the current track's
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Application app;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source gets a 60000 ms duration and a PREPARE_MILLIS preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, PREPARE_MILLIS));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT); // as the stations register theirs
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes a bind to AudioCacheService return this instance's binder, so selectFile on it
        // later changes what AudioService sees as cached.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Runs whatever the service posted to the main looper while being created.
        idle();
    }

    /**
     * Tracks are titled T0, T1, ... in order and share one type; descriptions are an array of n
     * nulls.
     */
    private static Playlist playlist(String id, String folder, String type, String... uris) {
        int n = uris.length;
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            titles[i] = "T" + i;
            types[i] = type;
        }
        return new Playlist.PlaylistBuilder(id, folder).addTracks(uris, titles, new String[n], types).build();
    }

    private static Playlist remote(String id) {
        return playlist(id, FOLDER, "remote", "http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3");
    }

    /**
     * A negative index leaves the TRACK_INDEX extra out, which is how PAUSE, NEXT, PREVIOUS and
     * STOP are sent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // Called directly rather than through startService, so the action runs at once; the
        // broadcasts it sends still wait for idle().
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs what is due on the main looper (LocalBroadcastManager delivers from there). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the players finish preparing. */
    private static void prepare() {
        // idleFor moves the looper clock forward by PREPARE_MILLIS and runs what comes due,
        // including the players' prepared callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARE_MILLIS));
    }

    /** The extra of the last broadcast with this action, or null. */
    private String last(String action, String extra) {
        // Newest first, so an action broadcast several times gives its latest value;
        // String.valueOf turns a missing extra into the text "null".
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return String.valueOf(broadcasts.get(i).getExtras().get(P + "extra." + extra));
            }
        }
        return null;
    }

    private void assertState(AudioService.PlaybackState expected, Playlist p, int index) {
        // Broadcasts are delivered from the main looper, so they must be drained before the last
        // STATE_CHANGED is read.
        idle();
        assertEquals(expected, service.getState());
        // The broadcast carries the state as its enum name.
        assertEquals(expected.name(), last("STATE_CHANGED", "STATE"));
        assertEquals(expected, p.playbackState);
        assertEquals(index, p.getCurrentIndex());
    }

    @Test
    public void intentsDrivePlaybackAndBroadcasts() {
        Playlist p = remote(P + "Radio229770");
        service.setPlaylist(p);
        send("PLAY", 1);
        // PLAY on a fresh service goes straight to Preparing at the requested index; Playing is
        // reached only after prepare().
        assertState(AudioService.PlaybackState.Preparing, p, 1);
        assertEquals("T1", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("0", last("STATE_CHANGED", "PLAYER_TYPE"));
        prepare();
        assertState(AudioService.PlaybackState.Playing, p, 1);
        assertEquals("0", last("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(0, service.getPosition());
        // The foreground notification's content intent must open the class named by the playlist
        // id, with fromNotification set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Radio229770", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        assertState(AudioService.PlaybackState.Paused, p, 1);
        // PLAY on the same index while paused resumes; the single entry in players shows no new
        // player was built.
        send("PLAY", 1); // resumes the same player
        assertState(AudioService.PlaybackState.Playing, p, 1);
        assertEquals(1, players.size());

        send("NEXT", -1);
        assertState(AudioService.PlaybackState.Preparing, p, 2);
        assertEquals("T2", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // Two PREVIOUS steps from index 2 reach 0, and the third wraps around to the last index,
        // 2.
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertState(AudioService.PlaybackState.Preparing, p, 0);
        send("PREVIOUS", -1);
        assertState(AudioService.PlaybackState.Preparing, p, 2);

        send("STOP", -1);
        assertState(AudioService.PlaybackState.Stopped, p, 2);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // While stopped, NEXT wraps index 2 to 0 and the state stays Stopped.
        send("NEXT", -1); // stopped: only the index moves
        assertState(AudioService.PlaybackState.Stopped, p, 0);
    }

    /** Plays the last track of p, lets it end, and returns the index the service went on with. */
    private int completeLast(Playlist p) {
        send("PLAY", 2);
        prepare();
        players.get(players.size() - 1).invokeCompletionListener();
        return p.getCurrentIndex();
    }

    @Test
    public void completionFollowsRepeatAndShuffleModes() {
        Playlist p = remote(P + "Radio229770");
        service.setPlaylist(p);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, finishing the last track keeps index 2 and ends in Stopped.
        assertEquals(2, completeLast(p));
        assertState(AudioService.PlaybackState.Stopped, p, 2);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int before = players.size();
        assertEquals(2, completeLast(p));
        assertState(AudioService.PlaybackState.Preparing, p, 2);
        // One new player comes from the PLAY in completeLast and one from the restart after
        // completion.
        assertEquals(before + 2, players.size()); // started again on a new player

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last index, 2, to 0.
        assertEquals(0, completeLast(p));
        assertState(AudioService.PlaybackState.Preparing, p, 0);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle is set on the playlist itself, and the service reports it back through
        // getShuffleMode.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        int next = completeLast(p);
        // Only checks that the next index differs from the finished one, so it holds for any index
        // shuffle picks.
        assertNotEquals(2, next);
        assertState(AudioService.PlaybackState.Preparing, p, next);
    }

    @Test
    public void assetPlaysFromPlaylistFolderAndFailuresStopWithError() {
        Playlist asset = playlist(P + "Radio229770", FOLDER, "asset", "jingle.mp3");
        service.setPlaylist(asset);
        send("PLAY", 0);
        prepare();
        assertState(AudioService.PlaybackState.Playing, asset, 0);
        // An asset does not count as streaming, unlike the live track below.
        assertFalse(service.isStreaming());

        // without the folder the asset does not exist
        Playlist bare = playlist(P + "Radio229784", "", "asset", "jingle.mp3");
        service.setPlaylist(bare);
        // Setting a new playlist records Stopped on the one it replaces.
        assertEquals(AudioService.PlaybackState.Stopped, asset.playbackState);
        send("PLAY", 0);
        // No prepare() is run, so the failure shows up during the PLAY itself.
        assertState(AudioService.PlaybackState.Stopped, bare, 0);
        idle();
        // The error text names the failing track by its title, T0.
        assertTrue(last("ERROR", "ERROR_MESSAGE").contains("T0"));

        Playlist live = playlist(P + "Radio229791", "", "live", "http://localhost/stream");
        service.setPlaylist(live);
        send("PLAY", 0);
        prepare();
        assertTrue(service.isStreaming());
        // Cleared so the state and error checked next can only come from the error callback.
        broadcasts.clear();
        // Raised on the newest player, which belongs to the live track; the extra value -1004 must
        // then appear in the error text.
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        assertState(AudioService.PlaybackState.Stopped, live, 0);
        assertTrue(last("ERROR", "ERROR_MESSAGE").contains("-1004"));

        // a downloaded remote track plays from its cached copy
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://localhost/b.mp3", "/cache/b.mp3");
        map.setState("http://localhost/b.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.putCacheMap("test_cache.json", map);
        cache.selectFile("test_cache.json");
        Playlist cached = remote(P + "Radio229805");
        service.setPlaylist(cached);
        send("PLAY", 1);
        // Checked without prepare(), since a player's data source is set before it prepares.
        assertEquals(DataSource.toDataSource("/cache/b.mp3"), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void deferredPlayLoadsItsPlaylistThenPlays() throws Exception {
        Playlist current = remote(P + "Radio229770");
        service.setPlaylist(current);
        // The load intent targets the other station's playlist manager and is wrapped in an
        // immutable PendingIntent for the service to start.
        Intent load = new Intent(P + "Radio229784.PlaylistManager.action.LOAD").setClassName(app, P + "Radio229784_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY")
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Radio229784")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        // Cleared so the next started service can only be one launched by this PLAY.
        shadowOf(app).clearStartedServices();
        // The PLAY names a playlist other than the current one, so the service starts the load
        // intent, keeps its current playlist and stays stopped.
        service.onStartCommand(play, 0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(load.getAction(), started.getAction());
        assertSame(current, service.getPlaylist());
        assertTrue(service.isStopped());

        Playlist other = remote(P + "Radio229791");
        Playlist loaded = remote(P + "Radio229784");
        // onPlaylistLoaded is static and is called from a separate thread, as a manager's worker
        // would call it; the playlist with the wrong id must be passed over and the matching one
        // played at the requested index 1.
        for (Playlist p : new Playlist[] {other, loaded}) {
            Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(p));
            worker.start();
            worker.join();
            // Idled after each call so anything posted to the main looper runs before the next
            // playlist arrives.
            idle();
        }
        assertSame(loaded, service.getPlaylist());
        assertState(AudioService.PlaybackState.Preparing, loaded, 1);
        assertFalse(shadowOf(service).isStoppedBySelf()); // no screen is bound: a stop would end this playback
    }
}
