/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, for the LOAD, EXPAND and SAVE actions. Each step records a PlaylistStatus in a private
 * SharedPreferences file, so the static getStatus helpers can read it from any context. Results go
 * out as local broadcasts. The playlist in use sits in the static currentPlaylist: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. A CANCEL intent is caught in onStartCommand on the main
 * thread, before it is queued, so it can stop the loader or builder that is running.
 */
package net.mivorio.dev260045.app790927;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio230286_PlaylistManager extends IntentService {
    /**
     * Static and shared by every instance, and read by EXPAND and SAVE. It only changes after a
     * load or expansion succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds whichever loader ran last, for a load or a save, so that onStartCommand and onDestroy
     * can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by LOAD and EXPAND.
     * Nothing shown clears it once it is set.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError reports it, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio230286_PlaylistManager() {
        super("Radio230286_PlaylistManager");
    }

    /**
     * Returns the prefix that every action and broadcast name in this class begins with.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.";

    }

    /**
     * Creates an "Load Playlist" Intent.
     *
     * @param context  Used to construct the intent.
     * @param filename The file containing the master list of tracks.
     * @return The Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.action.LOAD", null,
                context, Radio230286_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
        // A max age of zero turns off the staleness check in loadPlaylist, so a file of any age
        // loads. The one-day default in onHandleIntent applies only when this extra is missing.
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Determine if the {@link Radio230286_PlaylistManager} service is currently loading the master
     * playlist or sub-playlist.
     *
     * @param context The context.
     * @return True if the manager is currently loading or expanding a Playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while SAVING or EXPANDING. The EXPAND action moves to SAVING when it saves after
     * expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current status of the {@link Radio230286_PlaylistManager}.
     *
     * @return The {@link PlaylistStatus} of the {@link Radio230286_PlaylistManager},
     * <code>PlaylistStatus.UNKNOWN</code> if the status is unknown, or the status is
     * not present in the SharedPreferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads back the status written by setStatus, so a caller can check progress without
        // binding to the service. The key is absent until the first setStatus call, and then
        // UNKNOWN is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one setStatus writes to.
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "net.mivorio.dev260045.app790927.Radio230286.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Loads the playlist.
     *
     * @param filename           The file containing the master list of tracks.
     * @param maxAgeMilliseconds If the file is older than this # of milliseconds, the playlist is
     *                           marked stale and not loaded.
     * @return The in-memory representation of the master playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Stays null unless the file loads, is not cancelled and passes the age check. Only in
        // that case is FRESH set and AudioService told.
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timeDiff = now - loader.timestamp;
                    // Example: with a max age of 86400000 and a timestamp 172800000 ms before now,
                    // timeDiff is larger than the limit, so the status becomes STALE and null is
                    // returned. A negative timeDiff, meaning a timestamp in the future, is also
                    // treated as stale.
                    if (maxAgeMilliseconds > 0 && (timeDiff < 0 || timeDiff > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Needs a non-null playlist and a non-empty filename. Otherwise it goes straight to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. While the status is SAVING, onDestroy leaves it
            // running instead of cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // The early return skips the error path below. The only ways to reach that path
                // are bad arguments or an IOException from save.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the {@link Radio230286_PlaylistManager}.
     *
     * @param newStatus The new status of the {@link Radio230286_PlaylistManager}.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so a broadcastError that follows in the same thread reports
        // this status.
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "net.mivorio.dev260045.app790927.Radio230286.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error to the rest of the application, so components which use the
     * {@link Radio230286_PlaylistManager} can react in the appropriate way to failures.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so callers call setStatus before this to report the
        // right failure.
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the currently loaded {@link Playlist}.
     *
     * @return The current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE will use next. It does not change the persisted
     * status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        // IntentService calls onCreate before onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted, so the file is not left half written. A running
        // builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist mainPlaylist = null;
            final String action = intent.getAction();
            // LOAD sets LOADING first, so isLoadingOrExpanding reports true for the whole time the
            // file is being read.
            if ("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(
                        "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    mainPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation wins even if a playlist was loaded: the result is dropped and
                    // no PLAYLIST_LOADED broadcast is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (mainPlaylist != null) {
                        if (mainPlaylist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = mainPlaylist;
                            loadIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
                            loadIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", mainPlaylist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, so a receiver can tell why nothing loaded.
                        broadcastIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is not loaded at all and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on whatever playlist LOAD or setCurrentPlaylist left. With no
                // playlist it ends in ERROR_EXPANDING with no playlist id.
                final Playlist masterPlaylist = currentPlaylist;
                if (masterPlaylist != null) {
                    String masterPlaylistId = masterPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing. Each id is passed
                    // to getStringArray below.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");
                    // A null filename makes this test true, because "".equals(null) is false. With
                    // the flag set, savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                        return;
                    } else {
                        if (masterPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expanded playlist keeps the master's id, title, description,
                                // image, author and category. Only its tracks come from resources.
                                builder = new Playlist.PlaylistBuilder(masterPlaylist.id, masterPlaylist.title);
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    builder.description = masterPlaylist.description;
                                    builder.imageUrl = masterPlaylist.imageUrl;
                                    builder.author = masterPlaylist.author;
                                    builder.category = masterPlaylist.category;
                                    // The four arrays are handed to addTracks in this order:
                                    // files, titles, descriptions, track types.
                                    mainPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The builder can be cancelled from the main thread while build runs, so this
                    // is checked after the build and before the result is used.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    } else if (mainPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(mainPlaylist);
                        if (mainPlaylist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one before receivers hear
                            // of it. It also becomes the playlist a later SAVE writes.
                            currentPlaylist = mainPlaylist;
                            loadIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", mainPlaylist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(mainPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on valid input. If the current playlist is null,
                // the outcome is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. A cancel can
        // therefore reach work that onHandleIntent is still doing.
        if (intent != null && "net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Once cancelling is done the service stops itself. The loader and builder find out
            // through their own cancelled state.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
