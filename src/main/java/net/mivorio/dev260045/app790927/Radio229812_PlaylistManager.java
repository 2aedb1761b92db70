/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome through local broadcasts. Every state change goes to
 * both the in-memory status field and a private SharedPreferences entry, so other components can
 * check progress through the static getStatus helpers without binding. The loaded or expanded
 * playlist is kept in a static field that outlives any single service instance and is also handed
 * to AudioService. Cancel intents skip the queue: onStartCommand sets the cancelled flag and
 * cancels the active loader or builder, and onHandleIntent checks these after each long step.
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

public class Radio229812_PlaylistManager extends IntentService {

	/**
	 * Serves as the SharedPreferences file name and as the prefix of every action and broadcast
	 * string below.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager";
	
	/**
	 * setStatus stores the enum's name under this key, and getStatus turns it back into an enum
	 * with valueOf.
	 */
	private static final String STATUS_PREF_KEY = "STATUS";

	public static final String PLAYLIST_LOADED_BROADCAST = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_EXPANDED_BROADCAST = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	
	public static final String PLAYLIST_SAVED_BROADCAST = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	
	public static final String ERROR_BROADCAST = PREFS_NAME + ".broadcast.ERROR";

	public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";

	public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	
	public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	
	public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";

	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day; it applies only when a load intent has no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Written by setStatus on the worker thread and read in onDestroy on the main thread, which is
	 * why it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by onStartCommand and read by the worker; nothing resets it, so later
	 * load or expand intents handled by this instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it survives across service instances; load and expand replace it, and save reads
	 * it.
	 */
	private static Playlist currentPlaylist; 

	/**
	 * The loader and builder in use are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder expander;

	public Radio229812_PlaylistManager() {
		super("Radio229812_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without any age limit.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent ret = new Intent(ACTION_LOAD, null, context, Radio229812_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * Returns PREFS_NAME followed by a dot, which is the string every action and broadcast
	 * constant begins with.
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Returns a playlist only when the load finished, was not cancelled and passed the age check,
	 * and in that case sets FRESH and notifies AudioService; otherwise returns null with status
	 * NOT_FOUND, STALE or ERROR_LOADING, or unchanged after a cancel. The caller is the one that
	 * stores the result in currentPlaylist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return ret;
		try {
			// The clock is read before loading, so age is measured from the start of the load
			// rather than its end.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()) return ret;
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return ret;
			}
			else {
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
				// maxAge and the result is STALE; a timestamp in the future gives a negative age
				// and also counts as stale.
				final long age = now - loader.timestamp;
				// A non-positive max age disables the staleness check
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else {
					ret = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);
					return ret;
				}
			}
		}
		catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return ret;
	}

	/**
	 * Reads the value persisted by setStatus, so it works from any component with a context even
	 * when the service is not running; it returns UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(Radio229812_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY))
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	/**
	 * Includes the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * status goes SAVING, then SAVED plus PLAYLIST_SAVED_BROADCAST, or ERROR_SAVING plus an error
	 * broadcast on IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Storing the saving loader in the shared field exposes it to onDestroy, which leaves it
		// alone while the status is SAVING, and to onStartCommand, which does mark it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted status, so they report the last step recorded, not whether a worker
	 * is currently running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// Marks a pending or running load as cancelled unless a save is in progress, and cancels
		// an active builder, so work still on the worker thread can see the cancellation.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null 
				&& (expander.isRunning() || expander.isPending())) 
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Worker method when intent is sent to this service
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load path: status goes to LOADING, then to whatever loadPlaylist records; an empty
			// or missing filename fails before any file access.
			setStatus(PlaylistStatus.LOADING);
			final Intent broadcastIntent = new Intent();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra the one-day default applies; createLoadIntent passes 0, which
			// turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load, so a cancel that arrives mid-load ends as
			// CANCELLED_LOADING with no loaded broadcast, even if loadPlaylist already set FRESH.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) { 
				if (playlist != null) {
					broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist changes only on a successful, uncancelled load.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			// Expand path: builds a new playlist from the current one's metadata plus tracks taken
			// from four string-array resources whose ids come in the intent; with no current
			// playlist it fails with ERROR_EXPANDING and no id.
			String playlistId = null;
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			final Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				// Each id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for 0, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist is still
				// called and rejects it with ERROR_SAVING.
				final boolean savingAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The builder receives the current id and title in its constructor and
							// the other metadata here, then takes the four arrays in files,
							// titles, descriptions, track-types order.
							final Playlist.PlaylistBuilder builder = expander;
							builder.description = currentPlaylist.description;
							builder.author = currentPlaylist.author;
							builder.imageUrl = currentPlaylist.imageUrl;
							builder.category = currentPlaylist.category;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during building is caught here, so no EXPANDED broadcast follows a
				// cancelled build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// Order: status, AudioService, then the static playlist is replaced and
					// broadcast, then the optional save, which moves the status on to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)  {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (savingAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is currently held, so saving with nothing loaded fails with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Do nothing - just handled in onStartCommand
		}

	}

	/**
	 * Handles the CANCEL action right away instead of queueing it.
	 * 
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent joins the queue, so a cancel takes effect
		// while a long load or build is still running; the cancel intent still goes to super and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
