/*
 * Loads, expands and saves one shared playlist on a single queued worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions to
 * loadPlaylist and savePlaylist. The result is kept in the static lastPlaylist, so a later EXPAND
 * or SAVE works on what the last LOAD produced. Each step writes its PlaylistStatus to a field and
 * to private SharedPreferences, where the static getStatus helpers can read it from any component.
 * CANCEL is caught in onStartCommand on the calling thread, which flags the current loader and
 * builder and stops the service.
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

public class Radio229875_PlaylistManager extends IntentService {

	public Radio229875_PlaylistManager() {
		super("Radio229875_PlaylistManager");
	}


	/**
	 * Mirrors the value last written by setStatus; broadcasts report this copy, not the stored
	 * preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reused for both loading and saving: loadPlaylist and savePlaylist each replace it, and
	 * cancellation reaches whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL in onStartCommand and not cleared here, so later LOAD and EXPAND
	 * intents handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue empties;
	 * EXPAND and SAVE both read it.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;



	/**
	 * Common prefix for action and broadcast names; with its trailing dot stripped it also names
	 * the preferences file.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app790927.Radio229875.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, or UNKNOWN if none was stored; a stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {

			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts here and in isSaving, so during an expand both report true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Radio229875_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio229875_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", file);
		intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 means don't
		// check date of saved file
		return intent;
	}

	/**
	 * Carries the current status name, which tells an error apart from a cancellation; a null file
	 * or id is left out of the intent.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent activityIntent = new Intent();
		activityIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
		activityIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS", status.name());
		if (file != null)
			activityIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", file);
		if (playlistId != null)
			activityIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(activityIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader whose status is SAVING is left running, so its save is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so getStatus called from another thread sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String file = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");
				// Without this extra, files older than 86400000 ms (one day) count as stale;
				// createLoadIntent passes 0 instead.
				final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
				else {
					playlist = loadPlaylist(file, maxAge);
					// Checked after loadPlaylist returns, so a cancel during the load turns even a
					// loaded playlist into CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
					else {
						if (playlist != null) {
							Intent activityIntent = new Intent();
							activityIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							activityIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", file);
							activityIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(activityIntent);
						}
						else
						{
							// A null playlist means the file was not found, was stale or failed to
							// load, and the status extra says which, for example STALE.
							Intent activityIntent = new Intent();
							activityIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
							activityIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS", status.name());
							activityIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", file);
							broadcastManager.sendBroadcast(activityIntent);
						}
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on the playlist kept by an earlier LOAD or by setLastPlaylist;
				// without one it fails at once.
				Playlist playlist = lastPlaylist;
				Playlist oldPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else {
					oldPlaylist = playlist;
				}
				Resources resources;
				// Each id names a string array resource; an absent extra gives 0, which
				// getStringArray rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String file = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");
				// A null file passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(file)
						&& intent.getBooleanExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else {
					if (oldPlaylist != null) {
						resources = getResources();

						if (resources != null) {
							// The new builder keeps the old id and title and copies author, image
							// URL, description and category, then appends tracks from the four
							// parallel arrays.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.author = oldPlaylist.author;
								builder.imageUrl = oldPlaylist.imageUrl;
								builder.description = oldPlaylist.description;
								builder.category = oldPlaylist.category;
								newPlaylist = builder.addTracks(
												files,
												titles,
												descriptions,
												trackTypes).build();
							}
						}
					}
				}
				// A cancel delivered during addTracks or build wins over any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told with the new playlist, before lastPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent activityIntent = new Intent();
						activityIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = newPlaylist;
						activityIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(activityIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, file);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylist.id);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String file = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");
				// A null lastPlaylist or an empty name ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(lastPlaylist, file);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	private Playlist loadPlaylist(String file, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the load, so age is measured from when loading began.
				// Example: with maxAge 86400000 and a file timestamp 90000000 ms before now, age
				// is 90000000 and the result is STALE; a timestamp after now gives a negative age,
				// also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, file);
				// A cancelled load returns null without changing status; onHandleIntent then
				// reports the cancellation.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Check if the file is stale
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// lastPlaylist.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ignored) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Only success returns early; every other path, including an IOException, falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String file) {
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in the shared loader field, so a CANCEL can reach it while onDestroy skips it
			// because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				Intent activityIntent = new Intent();
				activityIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
				activityIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", file);
				broadcastManager.sendBroadcast(activityIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
		// intent is still being handled on the worker thread; super still queues the CANCEL
		// intent, which onHandleIntent then ignores.
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
