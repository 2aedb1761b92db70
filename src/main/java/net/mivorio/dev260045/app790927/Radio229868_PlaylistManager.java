/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current playlist lives in the static
 * sharedPlaylist. A successful load or expand replaces it, and expand and save read it, so an
 * expand or save needs an earlier load. Each step writes a PlaylistStatus to private
 * SharedPreferences with a synchronous commit, which lets other components poll it through the
 * static is… helpers. A cancel intent is caught in onStartCommand on the main thread and flags the
 * running loader or builder held in the volatile fields.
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

public class Radio229868_PlaylistManager extends IntentService {
	static private final String	ACTION_TAG							= "net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.";
	static private final String	BROADCAST_TAG						= "net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.";
	static private final String	SHARED_PREFS_TAG					= "net.mivorio.dev260045.app790927.Radio229868.PlaylistManager";

	static public final String	BROADCAST_PLAYLIST_LOADED			= BROADCAST_TAG + "PLAYLIST_LOADED";
	static public final String	BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_TAG + "PLAYLIST_NOT_LOADED";
	static public final String	BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_TAG + "PLAYLIST_EXPANDED";
	static public final String	BROADCAST_PLAYLIST_SAVED			= BROADCAST_TAG + "PLAYLIST_SAVED";
	static public final String	BROADCAST_ERROR						= BROADCAST_TAG + "ERROR";

	static public final String	EXTRA_FILENAME						= "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME";
	static public final String	EXTRA_STATUS						= "net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS";
	static public final String	EXTRA_PLAYLIST_ID					= "net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID";
	static public final String	EXTRA_MAX_AGE_MILLISECS				= "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String	EXTRA_FILES_RES_ID					= "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID";
	static public final String	EXTRA_TITLES_RES_ID					= "net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID";
	static public final String	EXTRA_DETAILS_RES_ID				= "net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String	EXTRA_MEDIA_TYPES_RES_ID			= "net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String	EXTRA_SAVE_AFTER_EXPANDING			= "net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static private final String	ACTION_LOAD							= ACTION_TAG + "action.LOAD";
	static private final String	ACTION_CANCEL						= ACTION_TAG + "action.CANCEL";
	static private final String	ACTION_SAVE							= ACTION_TAG + "action.SAVE";
	static private final String	ACTION_EXPAND						= ACTION_TAG + "action.EXPAND";

	/**
	 * Static, so the playlist outlives this service instance and is reached through the static
	 * getter and setter.
	 */
	static private Playlist							sharedPlaylist		= null;
	private LocalBroadcastManager					broadcaster			= null;
	/**
	 * Set by a cancel and never cleared here, so once it is set, every later load or expand
	 * handled by this instance reports a cancelled status.
	 */
	private volatile boolean						cancelled			= false;
	/**
	 * Volatile because the worker thread assigns these fields and the main thread reads them in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader	playlistStore		= null;
	private volatile Playlist.PlaylistBuilder	playlistExpander	= null;
	private volatile PlaylistStatus					status				= PlaylistStatus.UNKNOWN;

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. On cancel no
	 * status is set here; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;

		// The loader is kept in the field so that a cancel arriving on the main thread can change
		// its state while load runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
            try {
                // Read the stored playlist file
                long readStartMillis = System.currentTimeMillis();
                playlistStore.load(this, path);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long fileAgeMillis = readStartMillis - playlistStore.timestamp;
					// A maxAgeMillis of 0 or less turns off the age check, as createLoadIntent
					// does. With the 86,400,000 ms default and a timestamp 90,000,000 ms before
					// the read, the age exceeds the limit and the result is STALE. A timestamp
					// later than readStartMillis gives a negative age, which is also STALE.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				errorStatus = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// The exception statuses are written after the catch blocks, so both exceptions share
			// one setStatus call.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio229868_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		// A max age of zero means the file is loaded however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public static String getActionPrefix() {
	    // Cuts the constant at "action.CANCEL", which leaves the value of ACTION_TAG, the prefix
	    // shared by all four actions.
	    return(ACTION_CANCEL.substring(0, ACTION_CANCEL.indexOf("action.CANCEL")));
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String nameStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(nameStatus);
			}
		}

		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call from another component sees the new
		// value before any broadcast that follows goes out.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(Radio229868_PlaylistManager.BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the caller set just before, so callers must call setStatus first.
		playlistIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(playlistIntent);
	}

	public Radio229868_PlaylistManager() {
		super("Radio229868_PlaylistManager");
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running so the file being written is not cut short. A pending
		// or running load has its state set to CANCELLED directly.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			// Tell the loader it has to cancel
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, files older than 24 hours (86,400,000 ms) count as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60L * 60L * 1000L);
				
				// A null or empty path fails at once with ERROR_LOADING and an error broadcast,
				// and no load is attempted.
				if (path != null && !"".equals(path)) {
					playlist = loadPlaylist(path, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
					return;
				}

				// Cancellation takes precedence over any result, so even a loaded playlist is
				// dropped once a cancel has arrived. The expander check can also match a builder
				// left over from an earlier expand in this same instance.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(path, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(Radio229868_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getSharedPlaylist
						// find the new playlist.
						Radio229868_PlaylistManager.setSharedPlaylist(playlist);
						playlistIntent.putExtra(EXTRA_FILENAME, path);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						 broadcaster.sendBroadcast(playlistIntent);
					}
				} else {
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(Radio229868_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					playlistIntent.putExtra(EXTRA_STATUS, this.status.name());
					playlistIntent.putExtra(EXTRA_FILENAME, path);
					 broadcaster.sendBroadcast(playlistIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String fileName;
				String playlistID = null;
				// Expanding builds on the playlist left by an earlier load or expand. Without one,
				// the request ends with ERROR_EXPANDING and an error broadcast that carries no
				// filename or id.
				Playlist initialPlaylist = sharedPlaylist;
				if (initialPlaylist != null) {
					playlistID = initialPlaylist.id;
					// Callers must supply all four string-array resource ids, because the four
					// arrays are passed together to addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int detailsResId = intent.getIntExtra(EXTRA_DETAILS_RES_ID, 0);
					int mediaTypesResId = intent.getIntExtra(EXTRA_MEDIA_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the save flag set still
					// attempts a save, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					} else {
						if (initialPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new builder takes its id and title from the current
								// playlist, and author, description, image URL and category are
								// copied onto it before tracks are added.
								playlistExpander = new Playlist.PlaylistBuilder(initialPlaylist.id, initialPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] details = resources.getStringArray(detailsResId);
									String[] mediaTypes = resources.getStringArray(mediaTypesResId);

									playlistExpander.author = initialPlaylist.author;
									playlistExpander.description = initialPlaylist.description;
									playlistExpander.imageUrl = initialPlaylist.imageUrl;
									playlistExpander.category = initialPlaylist.category;
									playlist = playlistExpander.addTracks(files, titles, details, mediaTypes).build();
								}
							}
						}
					}

					// A cancel during the build yields CANCELLED_EXPANDING even if build returned
					// a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent playlistIntent = new Intent();
							playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio229868_PlaylistManager.setSharedPlaylist(playlist);
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistIntent);
						}

						// The save runs on the same worker thread after the expanded broadcast,
						// moving the status through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after its own checks. A null shared playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it, then sends
	 * BROADCAST_PLAYLIST_SAVED. A bad argument or an IOException instead sets ERROR_SAVING and
	 * sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so onDestroy sees status SAVING and leaves this loader alone.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistIntent = new Intent();
			playlistIntent.setAction(Radio229868_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(playlistIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw, since success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Tell the loader and the expander they have to cancel
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping also runs onDestroy, which repeats the cancel checks. The cancel intent
				// is still passed to super and queued, and onHandleIntent does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
