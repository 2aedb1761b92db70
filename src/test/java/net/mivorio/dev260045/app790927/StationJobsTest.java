/*
 * Runs each of the fifteen launcher stations through the jobs of its screen under Robolectric. It
 * uses the app's own AudioService and AudioCacheService, bound to the screen, and a StationServer
 * on port 8790. open launches a station through its launcher intent, and pump then drives the work
 * that follows. pump hands AudioService and AudioCacheService intents to the bound instances and
 * runs every other started service to completion, until nothing is left. events collects the
 * manager actions and the broadcasts in order. The tests act through clicks, options-menu items
 * and context-menu groups, then check service state, rows, files, toasts and broadcasts. setUp
 * first clears static state left over from earlier tests.
 */
package net.mivorio.dev260045.app790927;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * The jobs of a station screen, run through each station as the app joins it: launched by its launcher
 * intent, the real AudioService and AudioCacheService bound to it, the services it starts (its playlist
 * manager, the downloader, ...) run on its intents, and the station-server stand-in on port 8790.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

    /**
     * The name pattern puts each station's class into the test names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {Radio229770.class}, {Radio229784.class}, {Radio229791.class}, {Radio229805.class},
                {Radio229812.class}, {Radio229819.class}, {Radio229826.class}, {Radio229854.class},
                {Radio229861.class}, {Radio229868.class}, {Radio229882.class}, {Radio229896.class},
                {Radio229903.class}, {Radio230279.class}, {Radio230286.class}});
    }

    /**
     * The package prefix used to build action names, class names and the preference file name.
     */
    private static final String P = "net.mivorio.dev260045.app790927.";
    private final Class<? extends Activity> station;
    private final String name;
    private Application app;
    private StationServer server;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /** What the station's playlist manager was asked (LOAD, EXPAND, SAVE) and answered; SetRingtoneService's answer. */
    private final List<String> events = new ArrayList<>();
    /** Class names of the services started (as the device would start them). */
    private final List<String> started = new ArrayList<>();
    /**
     * Raised for each onStartCommand that pump or run delivers, so every start gets its own id.
     */
    private int startId;

    public StationJobsTest(Class<? extends Activity> station) {
        this.station = station;
        this.name = station.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton makes the receiver below register on a manager made for this
        // test's application, not one kept from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Clears every static Playlist field of this station's manager class.
        for (Field f : Class.forName(P + name + "_PlaylistManager").getDeclaredFields()) {
            if (f.getType() == Playlist.class && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null); // the manager's playlist, like the cache maps, outlives a test's application
            }
        }
        // Every media source reports a duration of 600000 ms and no preparation delay, so playback
        // starts at once and runs well past the few seconds the tests advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The port is fixed because the stations' resources name 8790 in their URIs; listen waits
        // while another run holds it.
        server = listen(() -> StationServer.start(8790));
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Trace: an action such as "...Radio229770.PlaylistManager.broadcast.PLAYLIST_SAVED" is
        // recorded as "PLAYLIST_SAVED", the part after the last dot.
        for (String a : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(P + name + ".PlaylistManager.broadcast.PLAYLIST_" + a);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // The filter also lists CATEGORY_DEFAULT, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // Each service is created once here, and its binder is registered for binds. The screen's
        // bindService calls then reach these same instances, and pump sends their start intents to
        // them too.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                cache.onBind(cacheIntent));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    @After
    public void tearDown() {
        server.stop();
        // controller stays null in a test that never opened a screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
    }

    @Test
    public void openLoadsNoSavedPlaylistThenExpandsSavesAndShowsTheRows() {
        open();
        // On a first opening no file is saved yet, so LOAD answers NOT_LOADED and EXPAND follows.
        // PLAYLIST_SAVED arrives without any SAVE request, so the save happens as part of the
        // expansion.
        assertEquals(Arrays.asList("LOAD", "PLAYLIST_NOT_LOADED", "EXPAND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                events);
        // The saved playlist file is named after the station.
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
        assertEquals(expectedRows(), rows());
        assertEquals(app.getString(id("string", name + "_activity_title")), activity.getTitle().toString());
    }

    @Test
    public void aSecondOpeningLoadsTheSavedPlaylist() {
        open();
        // The pump runs whatever the destroy started before events is cleared.
        controller.pause().stop().destroy();
        pump();
        events.clear();
        open();
        // A saved file is found this time: LOAD answers LOADED and a SAVE follows. Only these
        // first four events are fixed, and no expansion happens.
        assertEquals(Arrays.asList("LOAD", "PLAYLIST_LOADED", "SAVE", "PLAYLIST_SAVED"), events.subList(0, 4));
        assertFalse(events.contains("EXPAND"));
        assertEquals(expectedRows(), rows());
    }

    @Test
    public void aRowTapPlaysItAndTheControlsFollowTheService() {
        open();
        int asset = index(AudioItem.MediaType.ASSET);
        play(asset);
        assertEquals(item(asset).uri, audio.getCurrentItem().uri);
        assertEquals(item(asset).title, text(activity.findViewById(R.id.track_title)));
        assertShown(R.id.pause, R.id.play);
        assertEquals(View.VISIBLE, row(asset).findViewById(R.id.row_playing).getVisibility());
        // Advancing 3100 ms of main-looper time moves the elapsed-time label to "0:03".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(activity.findViewById(R.id.time_current)));
    }

    @Test
    public void pauseStopPreviousAndNext() {
        open();
        int asset = index(AudioItem.MediaType.ASSET);
        // Wraps to row 0 when the asset is the last row.
        int next = (asset + 1) % rows().size();
        play(asset);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertShown(R.id.play, R.id.pause);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        click(R.id.next);
        assertEquals(item(next).uri, audio.getCurrentItem().uri);
        assertEquals(item(next).title, text(activity.findViewById(R.id.track_title)));
        click(R.id.prev);
        assertEquals(item(asset).uri, audio.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertShown(R.id.play, R.id.pause);
        // Stopping resets the elapsed time to "0:00".
        assertEquals("0:00", text(activity.findViewById(R.id.time_current)));
    }

    /** The time label blinks as each screen's code says: 229770 and 229819 while playing, the others while paused. */
    @Test
    public void theTimeLabelBlinksAsTheScreenSays() {
        open();
        play(index(AudioItem.MediaType.ASSET));
        boolean whilePlaying = name.equals("Radio229770") || name.equals("Radio229819");
        assertEquals(whilePlaying, blinks());
        click(R.id.pause);
        assertEquals(!whilePlaying, blinks());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
        open();
        play(index(AudioItem.MediaType.ASSET));
        // Each step is an entry name, a preference key and the value expected afterwards. Names
        // starting with "indicator" are views to click; the others are options-menu items. Trace:
        // indicator_shuffle toggles SHUFFLE to SEQUENTIAL, and indicator_repeat cycles ONE_TRACK
        // to ALL_TRACKS to OFF and back to ONE_TRACK.
        String[][] steps = {{"shuffle_mode_on", "PLAYLIST_MODE", "SHUFFLE"},
                {"shuffle_mode_off", "PLAYLIST_MODE", "SEQUENTIAL"},
                {"repeat_mode_all", "REPEAT_MODE", "ALL_TRACKS"}, {"repeat_mode_single", "REPEAT_MODE", "ONE_TRACK"},
                {"repeat_mode_off", "REPEAT_MODE", "OFF"}, {"indicator_shuffle", "PLAYLIST_MODE", "SHUFFLE"},
                {"indicator_shuffle", "PLAYLIST_MODE", "SEQUENTIAL"}, {"repeat_mode_single", "REPEAT_MODE", "ONE_TRACK"},
                {"indicator_repeat", "REPEAT_MODE", "ALL_TRACKS"}, {"indicator_repeat", "REPEAT_MODE", "OFF"},
                {"indicator_repeat", "REPEAT_MODE", "ONE_TRACK"}};
        for (String[] step : steps) {
            if (step[0].startsWith("indicator")) {
                click(id("id", step[0]));
            } else {
                menu(id("id", step[0]));
            }
            // The mode must be both saved in the "AudioActivity" preferences and applied to the
            // service's playlist; the entry name serves as the failure message.
            assertEquals(step[0], step[2], app.getSharedPreferences(P + "AudioActivity", 0).getString(step[1], null));
            Playlist playing = audio.getPlaylist();
            Enum<?> mode = step[1].equals("REPEAT_MODE") ? playing.repeatMode : playing.shuffleMode;
            assertEquals(step[0], step[2], mode.name());
        }
        // The last step ends on ONE_TRACK, whose toast is repeating_current_song.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshFromTheMenuExpandsAgain() {
        open();
        events.clear();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        menu(R.id.refresh);
        // Refreshing runs EXPAND again without a LOAD, and saves the result.
        assertEquals(Arrays.asList("EXPAND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(expectedRows(), rows());
    }

    @Test
    public void stopAndGoToCurrentFromTheMenu() {
        open();
        play(index(AudioItem.MediaType.ASSET));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertShown(R.id.play, R.id.pause);
        menu(R.id.goto_current_track);
        // After a stop there is no current track, so going to it shows only a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheStreamTheAssetAndTheRemoteFile() {
        open();
        for (AudioItem.MediaType type : new AudioItem.MediaType[] {AudioItem.MediaType.LIVE, AudioItem.MediaType.ASSET,
                AudioItem.MediaType.REMOTE}) {
            AudioItem item = item(index(type));
            // Group 6 opens the track info. The lookup finishes asynchronously, so await keeps
            // pumping until the dialog shows.
            select(contextMenu(index(type)), 6);
            await(() -> trackInfoDialog() != null);
            Dialog dialog = trackInfoDialog();
            assertTrue(text(dialog.findViewById(R.id.title_text)).startsWith(item.title));
            assertEquals(item.description, text(dialog.findViewById(R.id.description_text)));
            if (type == AudioItem.MediaType.LIVE) {
                String online = app.getString(R.string.metadata_status_online);
                // The live stream's status line starts with the online status text.
                assertTrue(text(dialog.findViewById(R.id.shoutcast_text)).startsWith(online));
            }
            ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // Robolectric's showDialog prepares only a new dialog (a device prepares it on every show), and its
            // removeDialog does not dismiss: forgetting dialog 2 gives the next lookup a prepared one.
            activity.removeDialog(2);
        }
    }

    @Test
    public void cancellingTheTrackInfoProgressEndsTheLookup() throws Exception {
        open();
        // The paused executor holds the background lookup until runAll, so the progress dialog can
        // be cancelled while the lookup is still pending.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        activity.onContextItemSelected(item(6, index(AudioItem.MediaType.LIVE)));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        shadowOf(getMainLooper()).idle();
        // The lookup runs only after the cancel; the test then checks that it ends without showing
        // a track info dialog.
        lookups.runAll();
        shadowOf(getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertNull(trackInfoDialog());
    }

    @Test
    public void shareOfThePlayingTrackAndOfARow() {
        open();
        int asset = index(AudioItem.MediaType.ASSET);
        play(asset);
        menu(R.id.share);
        // Share from the options menu names the playing track in listening_to; share from a row
        // (group 4) contains that row's title.
        assertEquals(app.getString(R.string.listening_to, item(asset).title), shared());
        int remote = index(AudioItem.MediaType.REMOTE);
        select(contextMenu(remote), 4);
        assertTrue(shared().contains(item(remote).title));
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayFromTheContextMenu() {
        open();
        int remote = index(AudioItem.MediaType.REMOTE);
        String uri = item(remote).uri;
        // Group 12 downloads the row's file; once pumped the item is DOWNLOADED and its file
        // exists.
        select(12, remote);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());
        // Group 19 deletes it; the removal finishes asynchronously, hence the await. Group 11 then
        // downloads again and plays the remote item.
        select(19, remote);
        await(() -> !cache.isInCache(uri));
        assertFalse(file.exists());
        select(11, remote);
        assertTrue(cache.isInCache(uri));
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(remote).findViewById(R.id.row_playing).getVisibility());
    }

    /** The cache sync the screen starts once the cache service connects unpins a download whose file is gone. */
    @Test
    public void aRestartUnpinsADownloadWhoseFileIsGone() {
        open();
        int remote = index(AudioItem.MediaType.REMOTE);
        String uri = item(remote).uri;
        select(12, remote);
        assertTrue(cache.getItem(uri).cached);
        // The file is removed behind the cache's back. A restart starts the cache sync, which must
        // clear the cached flag.
        assertTrue(new File(cache.getItemPath(uri)).delete());
        controller.pause().stop().restart().resume();
        await(() -> !cache.getItem(uri).cached);
    }

    /** Offline, the cache syncs of two restarts keep a download whose file is still there. */
    @Test
    public void anOfflineRestartKeepsADownloadWhoseFileIsThere() {
        open();
        int remote = index(AudioItem.MediaType.REMOTE);
        String uri = item(remote).uri;
        select(12, remote);
        // A null active network makes the device offline, and running AsyncTasks inline finishes
        // each sync inside its restart.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int restart = 0; restart < 2; restart++) {
            controller.pause().stop().restart().resume();
            pump();
        }
        assertTrue(cache.getItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
    }

    /** The download is held by a server that stands in for a slow one, so the cancel finds it running. */
    @Test
    public void cancelFromTheContextMenuStopsTheRunningDownload() throws Exception {
        open();
        int remote = index(AudioItem.MediaType.REMOTE);
        String uri = item(remote).uri;
        // StationServer is stopped to free port 8790 for the slow server, which holds each
        // response until release counts down (20 seconds at most) and then sends 4 bytes.
        server.stop();
        CountDownLatch release = new CountDownLatch(1);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 8790);
        HttpServer slow = listen(() -> HttpServer.create(address, 0));
        slow.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                release.await(20, TimeUnit.SECONDS);
                exchange.sendResponseHeaders(200, 4);
                out.write(new byte[4]);
            } catch (Exception e) {
                exchange.close();
            }
        });
        slow.start();
        try {
            // Group 12 starts FileDownloader. Here it is handled by hand rather than by pump:
            // onStartCommand hands the intent to the service's worker thread, so the download runs
            // while the test goes on.
            activity.onContextItemSelected(item(12, remote));
            shadowOf(getMainLooper()).idle();
            IntentServiceController<FileDownloader> downloader =
                    Robolectric.buildIntentService(FileDownloader.class).create();
            downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            // Group 13 cancels, and its intent goes to the same downloader with start id 2.
            // Releasing the server then lets the first request end. stopSelf with id 2 shows that
            // both intents were handled.
            activity.onContextItemSelected(item(13, remote));
            shadowOf(getMainLooper()).idle();
            downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            release.countDown();
            await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
            downloader.destroy();
        } finally {
            release.countDown();
            slow.stop(0);
            // The usual server comes back for the checks, the later tests and tearDown.
            server = listen(() -> StationServer.start(8790));
        }
        pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isInCache(uri));
    }

    /**
     * The screen keeps its ringtone entries off; the service still sets an asset row with the intent
     * the screen would send.
     */
    @Test
    public void ringtoneEntriesStayOffAndTheServiceSetsTheSoundFromTheScreensIntent() {
        open();
        int asset = index(AudioItem.MediaType.ASSET);
        Menu menu = contextMenu(asset);
        for (int i = 0; i < menu.size(); i++) {
            // Every entry the screen adds has a group above 3, so groups 1 to 3 never appear in
            // its menu.
            assertTrue(menu.getItem(i).getGroupId() > 3);
        }
        // Selecting group 1 directly still starts no SetRingtoneService.
        select(1, asset);
        assertFalse(started.contains(SetRingtoneService.class.getName()));
        // MediaStoreStandIn answers the service's MediaStore calls for this part.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreStandIn());
        Playlist playlist = audio.getPlaylist(); // the screen's, handed to the service
        Intent intent = new Intent(activity, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item(asset))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        activity.startService(intent);
        // The pump runs the service through run, which sends RINGTONE_SET.
        pump();
        assertTrue(events.contains("RINGTONE_SET"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    // --- helpers ---

    /** A MediaStore as the device's behaves for the service: Robolectric's throws on deleting no rows. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert returns id 1 and every type is "audio/mpeg".
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] cols, String where, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Starts the station the way the launcher does, and lets its manager and services run. */
    private void open() {
        // Only activities declaring MAIN and LAUNCHER in the manifest are found; a station not
        // among them fails the test.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(station.getName())) {
                Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
                // setup takes the activity through create, start, resume and visible, then pump
                // runs what it started.
                controller = Robolectric.buildActivity(station, intent).setup();
                activity = controller.get();
                pump();
                return;
            }
        }
        fail(name + " is no launcher activity");
    }

    /** Runs, as the device would, the services started so far and those they start, until none is left. */
    private void pump() {
        // Each pass first idles the main looper so posted work can start services, then takes the
        // next started intent; the loop ends when none is left.
        for (Intent intent; ; ) {
            shadowOf(getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String cls = intent.getComponent().getClassName();
            started.add(cls);
            // A start of AudioService or AudioCacheService with no action or ".action.START" is
            // skipped. Any other action goes to the bound instance, so the state stays in one
            // object.
            boolean bound = cls.equals(AudioService.class.getName()) || cls.equals(AudioCacheService.class.getName());
            if (bound && (intent.getAction() == null || intent.getAction().endsWith(".action.START"))) {
                continue; // Robolectric lists a bind among the started services; it starts nothing
            } else if (cls.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (cls.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, ++startId);
            } else {
                // Each manager request is recorded by its action suffix, for example "LOAD".
                if (cls.endsWith("_PlaylistManager")) {
                    events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
                run(ReflectionHelpers.loadClass(getClass().getClassLoader(), cls), intent);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run(Class cls, Intent intent) {
        // An IntentService has its protected onHandleIntent called by reflection on the test
        // thread, so its work ends before pump continues. Any other service is created, started
        // with a new id and destroyed.
        if (IntentService.class.isAssignableFrom(cls)) {
            IntentServiceController<? extends IntentService> c = Robolectric.buildIntentService(cls, intent).create();
            ReflectionHelpers.callInstanceMethod(IntentService.class, c.get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            c.destroy();
        } else {
            Robolectric.buildService(cls, intent).create().startCommand(0, ++startId).destroy();
        }
    }

    private void play(int row) {
        row(row).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    /** The context menu the framework builds for a long-pressed row. */
    private Menu contextMenu(int row) {
        // Filling the menu through the row calls the screen's context-menu code, as a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        return menu;
    }

    /** Selects the context-menu entry of {@code group} that the menu shows. */
    private void select(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                pump();
                return;
            }
        }
        fail("no context-menu entry of group " + group);
    }

    /** Selects an entry of {@code group} for {@code row} that the screen handles but never adds to its menu. */
    private void select(int group, int row) {
        activity.onContextItemSelected(item(group, row));
        pump();
    }

    private static MenuItem item(int group, int row) {
        // The item id carries the row position and the group carries the action; select(int, int)
        // and the cancel test rely on this.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private String shared() {
        // The next started activity must be an ACTION_SEND, and its text is returned.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog trackInfoDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The track info is the showing support AlertDialog; a progress dialog does not count.
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out to 1080 by 1920 on every call makes view holders exist for the
        // visible rows; a row outside that area has none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private int index(AudioItem.MediaType type) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            View row = row(i);
            rows.add(text(row.findViewById(R.id.row_title)) + " | " + text(row.findViewById(R.id.row_description)));
        }
        return rows;
    }

    /** The rows the station's arrays give once each playlist entry is expanded into the stand-in's stream. */
    private List<String> expectedRows() {
        String[] titles = array("titles");
        String[] descriptions = array("descriptions");
        String[] types = array("types");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // A playlist-type entry is expected to show as the station name plus " live"; any
            // other entry shows its own title.
            rows.add((types[i].equals("playlist") ? name + " live" : titles[i]) + " | " + descriptions[i]);
        }
        return rows;
    }

    private String[] array(String kind) {
        return app.getResources().getStringArray(id("array", name + "_track_" + kind));
    }

    private int id(String type, String entry) {
        // getIdentifier returns 0 when there is no such resource.
        return app.getResources().getIdentifier(entry, type, app.getPackageName());
    }

    private boolean blinks() {
        View time = activity.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        // Samples the visibility at 0, 500, 1000 and 1500 ms; the label blinks when more than one
        // visibility was seen.
        for (int i = 0; i < 4; i++) {
            seen.add(time.getVisibility());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return seen.size() > 1;
    }

    private void assertShown(int shown, int hidden) {
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Port 8790 is shared with any other run of these tests on the machine: wait for it to be free. */
    private static <T> T listen(Callable<T> bind) throws Exception {
        // Retries every 50 ms for up to 600000 ms, ten minutes, while the port is taken. Only
        // BindException is retried; any other failure is thrown at once.
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(50)) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    private void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to 20 seconds. It pumps between checks so main-looper work and
        // started services keep moving.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }
}
