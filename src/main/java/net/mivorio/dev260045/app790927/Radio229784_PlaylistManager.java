/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader and can reject it as stale. An expand rebuilds the current playlist with
 * tracks from four string-array resources. A save writes the current or just-expanded playlist to
 * a file. The result is kept in the static currentPlaylist and handed to AudioService, and each
 * status change is written to private SharedPreferences so other components can poll it. A cancel
 * intent is handled in onStartCommand on the main thread by flagging volatile fields that the
 * worker checks between steps.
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

public class Radio229784_PlaylistManager extends IntentService {
	/**
	 * Returned by getActionPrefix; every action and broadcast name below starts with it, so a
	 * client can match them all by this prefix.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.";
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys; FILENAME names the file to load or save and is echoed back in the result
	 * broadcasts.
	 */
	private static final String FILENAME = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Default maximum age, 24 h × 3600 s × 1000 ms, used only when a load intent carries no
	 * MAX_AGE_MILLISECS extra.
	 */
	private static final long MILLISECS_1_DAY = 86400000L;

	/**
	 * Shared by every caller in the process; it is replaced after a successful load or expand, and
	 * read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;
	/**
	 * These volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
	 * worker thread running onHandleIntent, so a cancel becomes visible to the worker between
	 * steps.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * playlistLoader holds the loader of the latest load or save, and playlistExpander holds the
	 * builder of the latest expand.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Create loadIntent.
	 *
	 * @param context
	 * @param filename the name of the file containing the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio229784_PlaylistManager.class);
		loadIntent.putExtra(FILENAME, filename);
		// A max age of 0 switches off the staleness test in loadPlaylist, so a file of any age is
		// accepted.
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * @return the prefix of the action names used by this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio229784_PlaylistManager() {
		super(Radio229784_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent instead of waiting behind
		// it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				// The loader is cancelled by setting its state field directly, while the builder
				// is cancelled through cancel().
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Requests a stop; onDestroy then cancels whatever loader or expander is still in
			// progress.
			stopSelf();
		}
		// The cancel intent is still passed on, so it is also queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save already under way can finish
		// writing; only a load is cut off here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// A missing extra means a one-day limit, whereas createLoadIntent always sends 0,
				// which disables the check.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISECS_1_DAY);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that did load is
					// still discarded, currentPlaylist is left unchanged, and the outcome goes out
					// as CANCELLED_LOADING through the error broadcast.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Load was successful.
						// Tell whoever is interested that the playlist is ready.
						if (playlist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction(ACTION_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//
							// Store a reference to the Playlist we have loaded for others to use.
							//
							currentPlaylist = playlist;

							successIntent.putExtra(FILENAME, filename);
							successIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(successIntent);
						}
					} else {
						final Intent errorIntent = new Intent();
						errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						errorIntent.putExtra(STATUS, status.name());
						errorIntent.putExtra(FILENAME, filename);
						broadcaster.sendBroadcast(errorIntent);
					}
				} else {
					// A null or empty filename is rejected without touching the file system;
					// broadcastError leaves out the FILENAME extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//
				// Expand the current_playlist.
				//
				final Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					final String playlistId = playlist.id;
					//
					// set up the resources for the expanded playlist.
					//
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistName = intent.getStringExtra(FILENAME);
					// Saving needs the flag and a filename other than empty; a null filename
					// passes this test and is then rejected by savePlaylist, which reports
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(expandedPlaylistName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the current playlist's id and title and is
							// stored in the field so that onStartCommand or onDestroy can cancel
							// it while addTracks runs.
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								//
								// Copy the settings from the current playlist.
								//
								final Playlist.PlaylistBuilder expander = this.playlistExpander;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building because a cancel can land during addTracks; a
					// cancelled build is reported as CANCELLED_EXPANDING even if it returned a
					// playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//
							// Store a reference to the Playlist we have expanded for others to use.
							//
							currentPlaylist = expandedPlaylist;

							successIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(successIntent);
						}
						// The save runs after the EXPANDED broadcast, so listeners get EXPANDED
						// first and then SAVED or an error, with the shared status passing through
						// SAVING in between.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, expandedPlaylistName);
						}
					} else {
						// Reached when the build returned null or no Resources were available.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither an id nor a filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current in the process; if none has been loaded or
				// expanded yet, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String playlistName = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, playlistName);
			} else if (ACTION_CANCEL.equals(action)) {
				//
				// Nothing to do - the cancelled boolean is set and will terminate the action being performed.
				//
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; every other outcome returns
	 * null and leaves the reason in status: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
	 * the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String playlistName, final long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before loading so that onStartCommand and onDestroy can cancel this
		// loader mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				final long timeNowMillis = System.currentTimeMillis();
				playlistLoader.load(this, playlistName);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				final long ageMillis = timeNowMillis - playlistLoader.timestamp;
				// Example: with the one-day default, a file stamped 25 hours before the load gives
				// ageMillis 90000000, which is above 86400000, so it is STALE; a timestamp later
				// than now gives a negative age and is STALE as well; a maxAgeMillis of 0 or less
				// skips the test.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					//
					// The playlist is too old.
					//
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					//
					// Hand the loaded playlist to the audio service.
					//
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Set the PlaylistManager status accessible through other users of the client SharedPreferences.
	 *
	 * @param status the new current value of the status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// broadcastError reads this field, so callers set the status before broadcasting an error.
		this.status = status;

		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a client that calls getStatus after a broadcast
				// reads the status that was set before it.
				editor.commit();
			}
		}
	}

	/**
	 * Get the common PlaylistManager status through the client SharedPreferences.
	 *
	 * @return the status as the status Enum.
	 */
	static PlaylistStatus getStatus(final ContextWrapper clientContext) {
		// Stays UNKNOWN when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final android.content.SharedPreferences playlistManagerSharedPreferences = clientContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (playlistManagerSharedPreferences != null && playlistManagerSharedPreferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(playlistManagerSharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(final ContextWrapper clientContext) {
		final PlaylistStatus status = getStatus(clientContext);
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper clientContext) {
		final PlaylistStatus status = getStatus(clientContext);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper clientContext) {
		final PlaylistStatus status = getStatus(clientContext);
		// EXPANDING counts as saving here as well.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Any component in the process may read this or replace it through setCurrentPlaylist; the
	 * service overwrites it after its next successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, so onDestroy leaves this loader running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent successIntent = new Intent();
				successIntent.setAction(ACTION_PLAYLIST_SAVED);
				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				successIntent.putExtra(FILENAME, filename);
				broadcaster.sendBroadcast(successIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra is whatever setStatus last stored, and FILENAME and PLAYLIST_ID are
		// added only when non-null.
		errorIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
}
