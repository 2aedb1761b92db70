/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes a
 * playlist to a file. The static lastPlaylist links these steps, because EXPAND and SAVE both work
 * on whatever the last successful load or expand stored there. Each step records its progress
 * through setStatus in both a field and shared preferences, so the static isLoading, isExpanding
 * and isSaving checks can read it from another component. Outcomes go out as local broadcasts,
 * while CANCEL is caught in onStartCommand on the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio229791_PlaylistManager extends IntentService {

	// Prefix shared by actions and broadcasts:

	private static final String PREFIX = "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.";

	// Name of the shared preferences holding the status:

	private static final String PREFS_NAME = "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager";

	// "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.action.LOAD"
	// "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.action.EXPAND"
	// "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.action.SAVE"
	// "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.action.CANCEL"

	private static final String ACTION_BASE = "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.action.";

	/**
	 * Intents carrying LOAD, EXPAND and SAVE are run one at a time in onHandleIntent; CANCEL is
	 * acted on in onStartCommand, and its queued copy does nothing in onHandleIntent.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	// "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.*"

	private static final String BROADCAST_BASE = "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	// Parameters for LOAD:

	private static final String EXTRA_BASE = "net.mivorio.dev260045.app790927.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	/**
	 * A value of zero or less accepts a playlist of any age; a LOAD intent without this extra uses
	 * one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	// Parameters for EXPAND:

	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	/**
	 * These ids, with EXTRA_FILES_RES_ID, name parallel string arrays that feed
	 * PlaylistBuilder.addTracks; a missing extra reads as 0, which getStringArray rejects with
	 * Resources.NotFoundException.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// Parameters for broadcasts:

	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * broadcastError and the NOT_LOADED broadcast read this field, so each path sets the status
	 * before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance while the process lives, and a later
	 * EXPAND or SAVE intent can find it.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcaster;

	public Radio229791_PlaylistManager() {
		super("Radio229791_PlaylistManager");
	}

	/**
	 * Builds an intent that makes this service load the given playlist file,
	 * whatever its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio229791_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero skips the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Public method to return the prefix of actions and broadcasts used
	 * 
	 * @return Prefix shared by this service's actions and broadcasts
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * name; without the preference the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/* (non-Javadoc)
	 * @see Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this, so it has to be set before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is left alone and the
		// save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// 1000 × 60 × 60 × 24 = 86,400,000 ms, the default age limit.
				final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;

				// Set first, so that even an invalid filename moves the status off its old value
				// before the error replaces it.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				if (filename == null || "".equals(filename)) {
					handleLoadError(filename);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancelled while loading:

				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// A cancel can arrive mid-load; this branch wins even if a playlist was
					// returned.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// On null, loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, or left
				// LOADING if the loader itself was cancelled.
				if (playlist != null) {
					handleLoadSuccess(filename, playlist);

				} else {
					// The status extra carries why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				String playlistId;

				// Only allow expansion if we have a playlist to expand:

				Playlist lastPlaylist = getLastPlaylist();

				// With no earlier load or expand there is nothing to copy metadata from, so the
				// error carries no playlist id.
				if (lastPlaylist == null) {
					handleExpandError(null);
					return;
				}

				playlistId = lastPlaylist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty name turns off the save; a null name leaves it on, and savePlaylist
				// then reports a save error.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				}

				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (lastPlaylist != null) {

					// Build the expanded playlist from the array resources:

					Resources resources = getResources();

					if (resources != null) {

						// The new builder keeps the id and title of the last playlist, so the
						// expanded list replaces it under the same id.
						expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.title);

						if (expander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = lastPlaylist.description;
							expander.imageUrl = lastPlaylist.imageUrl;
							expander.author = lastPlaylist.author;
							expander.category = lastPlaylist.category;
							// Metadata is copied from the last playlist; only the tracks come from
							// the resources.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// onStartCommand may cancel the builder while build runs on this thread.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					// handleExpandSuccess stores the expanded playlist as lastPlaylist, so a later
					// SAVE writes the expanded list.
					handleExpandSuccess(lastPlaylist, playlist);

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

				} else {
					// Failed to expand the list: broadcast the error:
					handleExpandError(playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Save the last expanded playlist:

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// If nothing was loaded or expanded, savePlaylist gets null and reports
				// ERROR_SAVING.
				savePlaylist(getLastPlaylist(), filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			// Handled here because onHandleIntent runs queued intents in order, so a cancel there
			// would wait until the running load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		// Stored in the field so that onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		long now = 0L;
		try {
			// The clock is read before load, so load time is not counted in the age.
			now = System.currentTimeMillis();
			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with the one-day limit of 86,400,000 ms and a timestamp two hours old,
				// age is 7,200,000, within the limit, so FRESH; a timestamp in the future gives a
				// negative age and STALE.
				long age = now - loader.timestamp;

				// A max age of zero or less accepts a playlist of any age:
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to the audio service:
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			} else if (!loader.isCancelled()) {
				// A cancelled loader leaves the status at LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException, since FileNotFoundException is a subclass of it, so a
			// missing file is told apart from a failed read.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// The loader now wraps the playlist being written; onDestroy sees SAVING and leaves it
			// uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		handleSaveError(filename);
		return;
	}

	/**
	 * The field is set first, since broadcasts read it; commit writes the preference at once, so
	 * readStatus in another component sees the new value straight after.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Package-level setter, so code outside this service can also set the playlist that EXPAND and
	 * SAVE use.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Return the last loaded or expanded playlist.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	private void handleLoadSuccess(String filename, Playlist playlist) {

		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Recording the playlist here is what makes a later EXPAND or SAVE possible.
			setLastPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void handleLoadError(String filename) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
	}

	private void handleExpandSuccess(Playlist source, Playlist playlist) {

		// AudioService is told before the broadcast goes out.
		setStatus(PlaylistStatus.EXPANDED);
		// AudioService receives the expanded playlist.
		AudioService.onPlaylistExpanded(playlist);

		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setLastPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void handleExpandError(String playlistId) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
	}

	/**
	 * The status extra reflects whatever the caller set just before; text, when given, goes under
	 * the filename key.
	 */
	private void broadcastError(String text, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (text != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, text);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void handleSaveError(String filename) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
