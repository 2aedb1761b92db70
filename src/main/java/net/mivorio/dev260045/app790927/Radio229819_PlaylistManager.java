package net.mivorio.dev260045.app790927;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app790927.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app790927.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service to load, expand and save playlists.
 */
public class Radio229819_PlaylistManager extends IntentService {

    /**
     * ACTION_PREFIX also names the shared-preferences file that holds the status, so changing it
     * makes readStatus lose the stored value. Actions and broadcasts use this prefix, while extras
     * use EXTRA_PREFIX, which has no "Radio229819" part.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app790927.Radio229819.PlaylistManager";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790927.PlaylistManager";

    /** Playlist load actions, arguments etc. */
    static final String ACTION_PLAYLIST_LOAD         = ACTION_PREFIX + ".action.LOAD";
    public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * The max age is a long in milliseconds. Zero or less turns off the staleness check in
     * loadPlaylist. A LOAD intent without this extra gets one day.
     */
    public static final String EXTRA_PLAYLIST_MAX_AGE  = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /** The playlist has been loaded. Extras: filename and playlist ID. */
    public static final String ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    /** Couldn't load the playlist. */
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    /** Something went wrong; the status extra tells what. */
    static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /** Send one of these if we know which playlist resulted in e.g. a loading error. */
    static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /** Playlist expand actions, arguments etc. */
    static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    static final String EXTRA_PLAYLIST_DIR_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static final String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /** The playlist has been expanded. */
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /** Playlist save actions, arguments etc. */
    static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + ".action.SAVE";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    /** Playlist cancel action. */
    static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /** The single current playlist. */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread. Nothing in this class sets cancelled back to false
     * once a cancel arrives.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;

    /** Broadcaster object service uses to tell the Activity that the state has changed. */
    private LocalBroadcastManager broadcaster;

    /** The last known status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Saves the status to shared preferences and adjusts the current playlist status. */
    private void changeStatus(PlaylistStatus newStatus) {
        // The field is set before the preference write, so a broadcast built right after this call
        // carries the same status.
        status = newStatus;
        // Save status to shared prefs so it can be read from other components.
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("STATUS", newStatus.name());
            // commit writes synchronously, so other components reading the status see it as soon
            // as this returns.
            editor.commit();
        }
    }

    /** Broadcasts an error with the current status and whatever is known about the playlist. */
    private void broadcastError(String playlistName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the last status set, such as NOT_FOUND or CANCELLED_LOADING.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (playlistName != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /** Loads a playlist based on the filename. */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newCurrent = null;
        loader = new PlaylistLoader();
        if (loader == null)
            return null;
        try {
            long startedAt = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // The loading was cancelled or failed.
                // Leave it up to the activity to decide what to do.
                if (loader.hasFailed()) {
                    changeStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Age is measured from when this load started, not when it finished. A timestamp in
            // the future gives a negative age, which also counts as stale. For example, with a max
            // age of 86400000, a playlist stamped 90000000 ms before the start is stale.
            long age = startedAt - loader.timestamp;
            if (maxAgeMillisecs > 0 && (age <  0 || age > maxAgeMillisecs)) {
                // A stale playlist is not returned, so the caller broadcasts NOT_LOADED with
                // status STALE.
                changeStatus(PlaylistStatus.STALE);
                return null;
            }
            newCurrent = loader.getPlaylist(this);
            changeStatus(PlaylistStatus.FRESH);
            // Let the audio service know about the loaded playlist.
            AudioService.onPlaylistLoaded(newCurrent);
        } catch (FileNotFoundException e) {
            // A missing file is not logged. Any other I/O error is logged and reported as
            // ERROR_LOADING. Both cases return null.
            changeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            changeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newCurrent;
    }

    /**
     * Creates an intent that instructs this service to load a playlist.
     * @param context The context the intent is created for.
     * @param filename The filename of the playlist to load.
     * @return A ready-made intent with correct flags, component and extras.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
                Radio229819_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // A max age of 0 disables the staleness check. Playlists loaded through this intent are
        // never rejected as stale, unlike a LOAD intent without the extra.
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0l);
        return intent;
    }

    /**
     * Getter for the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Setter for the current playlist.
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio229819_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Convenience method. Used to access the playlist status from the
     * activity/fragments which use this service. Retrieves the status
     * from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return currentStatus;
    }

    /** Returns whether we are currently expanding a playlist, based on last known status. */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Returns whether we are currently loading or expanding a playlist,
     * based on last known status. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Returns whether we are currently saving or expanding a playlist,
     * based on last known status. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* Service boilerplate */

    public Radio229819_PlaylistManager() {
        super("Radio229819_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcast manager used for status broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a load that is still running, unless we are saving,
        // and an expansion that is still running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancelling only sets the state. The loader has to notice it and stop.
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // IntentService handles one intent at a time on its worker thread, so load, expand and
        // save never overlap within this service.
        if (ACTION_PLAYLIST_LOAD .equals(action)) {
            changeStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            // Defaults to one day.
            final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, 86400000L);
            // A null or empty filename is reported as ERROR_LOADING without creating a loader.
            if (filename == null || "".equals(filename)) {
                changeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // Do the actual loading of the playlist.
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancelled?
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and must not be reported as NOT_LOADED. A cancelled
                    // expander counts here too.
                    changeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // Not loaded. Send the activity a notification with the status.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Fresh playlist. Notify activity and store playlist in memory.
                    if (playlist != null) {
                        // currentPlaylist changes only on success. A failed or stale load keeps
                        // the previous playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Make the loaded playlist the current one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }

        } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
            changeStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            String originalPlaylistId = null;
            // Always expand the current playlist. Keep its ID for the broadcasts.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist != null) {
                // Expansion always starts from the current playlist. With none loaded, it fails
                // with ERROR_EXPANDING and no ID.
                originalPlaylistId = originalPlaylist.id;
                // Expand the current playlist.
                int filesRes = intent.getIntExtra(EXTRA_PLAYLIST_DIR_RES_ID, 0);
                // Each resource ID must name a string array. 0, the value used when an extra is
                // absent, names no resource.
                int titlesRes = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                int descRes = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null filename passes this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    changeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder gets the original ID and title. Description, author, image
                        // and category are copied over below.
                        expander = new PlaylistBuilder(
                                originalPlaylist.id,
                                originalPlaylist.title);
                        if (expander != null) {
                            String[] tracks = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descRes);
                            String[] trackTypes = resources.getStringArray(trackTypesRes);
                            expander.description = originalPlaylist.description;
                            expander.author = originalPlaylist.author;
                            expander.imageUrl = originalPlaylist.imageUrl;
                            expander.category = originalPlaylist.category;
                            expandedPlaylist = expander
                                    .addTracks(tracks, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // This runs first, so a cancel from onStartCommand or onDestroy is reported even
                // if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    changeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    // The audio service is told about the expanded playlist before currentPlaylist
                    // is replaced.
                    changeStatus(PlaylistStatus.EXPANDED);
                    // Let the audio service know the playlist has been expanded.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Save the currently-expanded playlist as our current playlist.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Make the expanded playlist the current one.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Save it if required.
                    // Saving broadcasts a different response.
                    if (saveAfter) {
                        // This runs on the same worker thread, so the SAVED or error broadcast
                        // always follows the EXPANDED one.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    changeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else {
                changeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
            changeStatus(PlaylistStatus.SAVING);
            // This saves whatever is current when the intent is handled, which may be the result
            // of an earlier EXPAND.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /** Saves the current playlist in a file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails with ERROR_SAVING before any file is
        // touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            changeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        changeStatus(PlaylistStatus.SAVING);

        // Use the loader as the writer object.
        loader = new PlaylistLoader(playlist);
        // Because loader is replaced, a later cancel or onDestroy acts on this writer, not on the
        // last load.
        if (loader != null) {
            try {
                loader.save(this, filename);
                changeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                changeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On cancel, try to stop loading/expanding
            // by signaling to the loader/expander.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches a load
                // or expand already running on the worker thread. The CANCEL intent itself is
                // still queued and handled as a no-op.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy follows and cancels the loader and expander once more.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Returns the prefix used to bind the PlaylistManager events. */
    public static String getActionPrefix() {
        // The trailing dot lets receivers match all actions and broadcasts by prefix.
        return ACTION_PREFIX + ".";
    }
}
