/*
 * Runs playlist loading, expanding and saving as queued work on the service's background thread,
 * and reports each outcome as a local broadcast. onHandleIntent sends each request to
 * loadPlaylist, an inline expand step or savePlaylist. Each of these records progress through
 * setStatus, which sets the instance field and also persists the status name, so the static checks
 * such as isLoadingOrExpanding can read it without a service instance. The static currentPlaylist
 * passes work between steps: a successful load or expand replaces it, and expand and save read it,
 * so a load or setCurrentPlaylist must come first. Cancel intents skip the queue in onStartCommand
 * and raise flags that the worker thread checks.
 */
package net.mivorio.dev260045.app790927;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio229903_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name in this class begins with this string, and getActionPrefix
     * returns it.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.action.SAVE";

    /**
     * Extra keys use a different prefix from the actions, so the action prefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID" ;

    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status name is stored under this file and key, and loadStatus reads it back from any
     * context, even when no service instance exists.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app790927.Radio229903.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty; load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread. playlistFile holds whichever loader ran last, for
     * a load or a save, so a cancel reaches the current one.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never reset, so every later load or expand handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets a max age of 0, which switches off the staleness test in loadPlaylist, so the file's
     * age never makes the result STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio229903_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file stale or hits an error. If
     * the loader is cancelled the status is left as LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // The clock is read before loading, so age is measured from when the load started.
            // Example: with a max age of 86,400,000 ms, a file stamped 90,000,000 ms earlier has
            // an age above the limit, so the status is STALE and the result is null. A timestamp
            // later than now gives a negative age and is also STALE.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled loader falls through with no status change and a null result, and the
            // caller then detects the cancellation itself.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long fileAge = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // This is the only path that returns a playlist, and AudioService hears of it
                    // before the caller broadcasts it.
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (!playlistFile.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e1) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored string must be a
     * PlaylistStatus name, as setStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Uses commit rather than apply, so the write finishes before this returns and a loadStatus
     * call right after it sees the new value. The field copy serves this instance's broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Obtained in onCreate, which runs before any onHandleIntent call, so every send below finds
     * it set.
     */
    private LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the instance field, so they report whatever the
     * last instance wrote, even after that instance has ended.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio229903_PlaylistManager() {
        super("Radio229903_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is cancelled, by
        // marking the loader's state.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load,
                // including an empty filename, which turns straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even if a playlist came back: the result is dropped,
                    // currentPlaylist stays as it was, and an error broadcast carries
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the send, so a receiver that calls
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without being cancelled;
                        // EXTRA_STATUS then gives the cause, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist workingPlaylist = currentPlaylist;
                Playlist result = null;
                if (workingPlaylist != null) {
                    final String workingPlaylistId = workingPlaylist.id;
                    // Each id must name a string array resource; a missing extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // still passes this test, because "".equals(null) is false, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only a cancel that arrived before this point stops the build here; after the
                    // build, only the builder's own cancelled state is checked.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        return;
                    } else if (workingPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's description, author,
                                // image URL and category. Only its tracks are rebuilt.
                                playlistBuilder.description = workingPlaylist.description;
                                playlistBuilder.imageUrl = workingPlaylist.imageUrl;
                                playlistBuilder.category = workingPlaylist.category;
                                playlistBuilder.author = workingPlaylist.author;
                                result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder takes priority over any result it produced.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylistId);
                    } else if (result != null) {
                        // AudioService and currentPlaylist are both updated before the broadcast
                        // goes out. Any requested save runs after it, so receivers first see
                        // PLAYLIST_EXPANDED and then a PLAYLIST_SAVED or ERROR broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, workingPlaylistId);
                    }
                } else {
                    // With no current playlist nothing is built, and the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING if it is null.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Every failure and cancellation ends here. The ERROR broadcast always carries the current
     * status name, and carries the filename and id only when they are given, so receivers tell the
     * cases apart by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PREFIX + "ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before any file
        // is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The saver replaces playlistFile, so a cancel in onStartCommand marks it cancelled, while
        // onDestroy leaves it alone because the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            intent2.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent2);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it waits in the worker
        // queue, so a cancel can reach work that is already running. The intent is still passed to
        // super and queued, and onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
