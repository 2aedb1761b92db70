/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the
 * work by the intent's action string. Every step records a PlaylistStatus twice: in the volatile
 * status field, and in SharedPreferences under "STATUS" so that the static isLoading, isSaving and
 * isExpanding checks can read it from other components. The loaded playlist is kept in the static
 * currentPlaylist, and expand and save both start from it, so a load or setCurrentPlaylist must
 * come first. Results are sent as local broadcasts. A cancel request is caught in onStartCommand
 * on the main thread, which sets flags that the worker checks after each stage.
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

public class Radio229896_PlaylistManager extends IntentService {

	/**
	 * Action strings that onHandleIntent compares against; createLoadIntent is the only factory
	 * here that builds one of these intents.
	 */
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.";
	/**
	 * Public so that receivers can register for these broadcast actions.
	 */
	public static final String PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate; every result and error is sent through it, so broadcasts stay inside
	 * the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which an IntentService loses once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Radio229896_PlaylistManager() {
		super("Radio229896_PlaylistManager");
	}
    /**
     * A maximum age of 0 turns off the age check in loadPlaylist; without this extra,
     * onHandleIntent uses 24 hours.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio229896_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The trailing dot is dropped when this is used as the SharedPreferences file name.
	 */
	public static String getPrefix() {
		return "net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.";
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here too, because an expand can be followed by a save of its result.
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on stale, missing or unreadable files. When the loader reports cancelled after
	 * the header, it returns without changing the status; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Despite its name, this holds the current time taken before the load; the age is
				// measured from it back to the loader's timestamp.
				final long lastModified = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// A positive maximum age rejects playlists that are too old or dated in the future.
				final long ageMillis = lastModified - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// ageMillis exceeds the limit, so the result is STALE and null.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					newStatus = PlaylistStatus.STALE;
					setStatus(newStatus);
					return null;
				}
				playlist = loader.getPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
				setStatus(newStatus);
				// AudioService receives the playlist here, before onHandleIntent publishes it as
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two catch blocks reach this line; every path through the try block has
			// already returned.
			setStatus(newStatus);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which stage failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPrefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without trying
		// to write anything.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds this saving loader; because status is SAVING, onDestroy does
		// not mark it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load returns and overrides any result, so a
				// loaded playlist is discarded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else
				if (playlist != null) {
					setCurrentPlaylist(playlist);
					final Intent intent2 = new Intent();
					intent2.setAction(PLAYLIST_LOADED_ACTION);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, getCurrentPlaylist().id);
					localBroadcastManager.sendBroadcast(intent2);
				} else {
					final Intent intent2 = new Intent();
					intent2.setAction(PLAYLIST_NOT_LOADED_ACTION);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// In this branch the status is STALE, NOT_FOUND or ERROR_LOADING, which tells
					// receivers why nothing was loaded.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent2);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist unexpandedPlaylist = getCurrentPlaylist();
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String playlistId = unexpandedPlaylist.id;
				Playlist playlist = null;
				// These string-array resources are read together and handed to addTracks.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfter = false;
				// A save is requested only with a non-empty filename; a null filename gets through
				// here and is then rejected by savePlaylist.
				if (!"".equals(filename)) {
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					if (unexpandedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the id and title of the unexpanded playlist, and
							// the lines below copy its other metadata.
							expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.description = unexpandedPlaylist.description;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.author = unexpandedPlaylist.author;
								expander.category = unexpandedPlaylist.category;
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel that arrives while the tracks are being built wins over a built
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						setCurrentPlaylist(playlist);
						final Intent intent2 = new Intent();
						intent2.setAction(PLAYLIST_EXPANDED_ACTION);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_PLAYLIST_ID, getCurrentPlaylist().id);
						localBroadcastManager.sendBroadcast(intent2);
					}
					// The save writes the expanded playlist, so the status moves from EXPANDED
					// through SAVING to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before savePlaylist validates its arguments, which may change it to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else {
			ACTION_CANCEL.equals(action);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while the worker may be busy; it flags the active loader
		// and expander so the worker notices the cancel, then stops the service. The intent still
		// goes to super, so it is queued like any other.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
