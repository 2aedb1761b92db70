/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a file through a PlaylistLoader,
 * rejects it when it is older than the allowed age, and keeps the result in the static
 * _loadedPlaylist. EXPAND rebuilds that stored playlist from four string-array resources with a
 * PlaylistBuilder and can then save it, and SAVE writes it to a file. Every status change is
 * committed to shared preferences so readStatus and the is... helpers can query progress
 * synchronously. CANCEL is acted on in onStartCommand, on the calling thread, by flagging the
 * current loader and builder.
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

public class Radio229826_PlaylistManager extends IntentService {

    /**
     * Preferences file and key that hold the persisted PlaylistStatus name.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent; CANCEL also gets immediate handling in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts; failures send ERROR, except a LOAD that finishes uncancelled with no
     * playlist, which sends PLAYLIST_NOT_LOADED carrying the status.
     */
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys lack the Radio229826 segment, so they do not begin with getPrefix().
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy write or read these on the main thread while
     * onHandleIntent uses them on the worker thread; _loader and _builder are replaced per
     * request, so cancelling flags whichever one is current.
     */
    private volatile Playlist.PlaylistLoader _loader;
    /**
     * Only CANCEL sets this, and nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean _cancelled;
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder _builder;

    /**
     * Static so it outlives each service instance; EXPAND and SAVE read it, so one of them does
     * nothing useful until a LOAD succeeds or setLoadedPlaylist supplies a value.
     */
    private static Playlist _loadedPlaylist;

    /**
     * Set in onCreate and used by every broadcast.
     */
    private LocalBroadcastManager _broadcastManager;

    public Radio229826_PlaylistManager() {
        super("Radio229826_PlaylistManager");
    }

    /**
     * Creates an intent that can be used to load a playlist.
     * @param packageContext The application context
     * @param filename The name of a local file containing the playlist
     * @return The intent
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // the age limit is above zero; without this extra, onHandleIntent would fall back to 24
        // hours.
        Intent result = new Intent(ACTION_LOAD, null, packageContext, Radio229826_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Gets the prefix of the actions and broadcasts of this manager.
     * @return The prefix
     */
    public static String getPrefix()
    {
        // Each action and broadcast constant above begins with this string.
        return "net.mivorio.dev260045.app790927.Radio229826.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the load finishes without cancellation or failure and passes
     * the age check. Every path except cancellation sets a status: FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; on cancellation the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
            try {

                // Taken before the load starts, so the file's age is measured against the request
                // time and not the time the read finished.
                long startLoadTimeMillis = System.currentTimeMillis();
                _loader.load(this, filename);

                // Returns null. A failure sets ERROR_LOADING; for a cancellation the caller's
                // cancellation check decides what gets reported.
                if (_loader.isCancelled() || _loader.hasFailed()) {
                    if (!_loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                    // Cancelled or errored
                    return result;
                }

                // Example: a load starting at 100,000,000 ms on a file stamped 13,600,000 gives an
                // age of 86,400,000, exactly 24 hours, which passes a 24-hour limit; one
                // millisecond more fails. A timestamp after the start time gives a negative age
                // and is also rejected.
                long ageMillis = startLoadTimeMillis - _loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                {
                    // Older than the cutoff! We won't use it.
                    setStatus(PlaylistStatus.STALE);
                    result = null;
                }
                else {
                    result = _loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is told only about fresh playlists, and before
                    // onHandleIntent checks for cancellation or broadcasts.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Updates the status of the play list manager. In the current
     * implementation, this state is persisted to local storage for synchronous
     * status checks elsewhere in the application.
     * @param status The status
     */
    private void setStatus(PlaylistStatus status) {

        // The in-memory copy is what broadcastError and the NOT_LOADED broadcast report.
        _status = status;

        // Save the status in preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise converts the stored name back with
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Load the status from preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }

        return result;
    }

    /**
     * Any path that does not reach the SAVED broadcast ends in ERROR_SAVING and an ERROR
     * broadcast, including a null playlist, a null or empty filename, and an IOException from the
     * save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Validate the playlist and file name...
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            _loader = new Playlist.PlaylistLoader(playlist);
            if (_loader != null) {
                try {
                    _loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    _broadcastManager.sendBroadcast(intent);
                    // Returning here keeps a successful save from falling through to the error
                    // report below.
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * These helpers read the persisted status and not _status, so other components can call them
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If we're being destroyed for some reason other than normal completion, we want to cancel all operations.
        // Saving is excluded from the loader cleanup.
        if (_status != PlaylistStatus.SAVING) {
            if (_loader != null && (_loader.isPending() || _loader.isRunning())) {
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (_builder != null && (_builder.isPending() || _builder.isRunning())) {
            _builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted before validation, so the is... helpers report it as soon as
            // the request starts.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Equals 86,400,000 ms and applies only when the intent carries no max-age extra.
            final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // Make sure we have something to load
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Start the load (this part may take a while)
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Check for cancellation
            if (_cancelled || (_loader != null && _loader.isCancelled()) || (_builder != null && _builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Success!

                if (playlist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so receivers can fetch the playlist through
                    // getLoadedPlaylist; the broadcast carries only its id.
                    _loadedPlaylist = playlist;
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    _broadcastManager.sendBroadcast(outIntent);
                }
            }
            else {
                // Nothing loaded
                Intent outIntent = new Intent();
                outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Usually STALE, NOT_FOUND or ERROR_LOADING, telling receivers why nothing was
                // loaded.
                outIntent.putExtra(EXTRA_STATUS, _status.name());
                outIntent.putExtra(EXTRA_FILENAME, filename);
                _broadcastManager.sendBroadcast(outIntent);
            }

        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the last stored playlist, not from anything in the
            // intent.
            Playlist sourcePlaylist = _loadedPlaylist;
            if (sourcePlaylist == null) {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String sourcePlaylistId = sourcePlaylist.id;
            // Each array id defaults to 0, so the caller has to supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs both the flag and a filename that is not empty.
            boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;

            // This part can take a while...
            if (_cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expanded playlist keeps the source's id, title, author, category,
                    // description and image URL, and takes its tracks from the four arrays.
                    _builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                    if (_builder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = _builder;
                        builder.author = sourcePlaylist.author;
                        builder.category = sourcePlaylist.category;
                        builder.description = sourcePlaylist.description;
                        builder.imageUrl = sourcePlaylist.imageUrl;

                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A builder cancelled during build wins over a built playlist and reports
            // CANCELLED_EXPANDING.
            if (_builder != null && _builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
            else if (playlist != null) {
                // Success!
                setStatus(PlaylistStatus.EXPANDED);

                // Apply to the audio service...
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the stored playlist means a later SAVE writes the expanded
                    // version.
                    _loadedPlaylist = playlist;
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    _broadcastManager.sendBroadcast(intent2);
                }

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                // Nothing loaded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }

        }
        else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // When no playlist has been loaded, savePlaylist reports ERROR_SAVING.
            savePlaylist(_loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do because the onStartCommand implementation was handling the item directly.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs before the intent is queued, so CANCEL takes effect while the worker
        // is still busy with an earlier request; the intent is still passed on and reaches
        // onHandleIntent, where it does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {

            _cancelled = true;

            if (_loader != null) {
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (_builder != null) {
                _builder.cancel();
            }

            // stopSelf() with no start id stops the service regardless of other queued requests,
            // and onDestroy then repeats the cancellation.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status is always included; filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent2 = new Intent();
        intent2.setAction(ACTION_ERROR);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null) {
            intent2.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        _broadcastManager.sendBroadcast(intent2);
    }

    static Playlist getLoadedPlaylist() {
        return _loadedPlaylist;
    }

    /**
     * Lets another component set the playlist that EXPAND and SAVE act on without going through
     * LOAD.
     */
    static void setLoadedPlaylist(Playlist value) {
        _loadedPlaylist = value;
    }
}
