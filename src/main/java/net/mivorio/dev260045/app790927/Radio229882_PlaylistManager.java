/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a new playlist from the current one plus track arrays taken from
 * string-array resources. SAVE writes the current playlist to a file. The loaded or expanded
 * playlist is kept in a static field that other classes reach through getCurrentPlaylist, and
 * AudioService is told about it before the result broadcast goes out. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, which the static helpers read
 * back, and CANCEL is caught in onStartCommand on the calling thread so it need not wait in the
 * work queue.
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

public class Radio229882_PlaylistManager extends IntentService {
	private static final String PACKAGE = ".app790927";
	private static final String CLASS_NAME = ".Radio229882.PlaylistManager";
	private static final String INTENT_BASE = "net.mivorio.dev260045" + PACKAGE + CLASS_NAME;
	private static final String ACTION_BASE = INTENT_BASE + ".action.";
	/**
	 * Extras use their own prefix built on .PlaylistManager, unlike actions and broadcasts, so
	 * receivers must use the public constants rather than rebuild the strings.
	 */
	private static final String EXTRA_BASE = "net.mivorio.dev260045" + PACKAGE + ".PlaylistManager" + ".extra.";
	private static final String BROADCAST_BASE = INTENT_BASE + ".broadcast.";
	/**
	 * The persisted status lives under the key STATUS in a preferences file named after the intent
	 * prefix.
	 */
	private static final String SHARED_PREFS_NAME = INTENT_BASE;
	private static final String SHARED_PREFS_STATUS = "STATUS";
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	
	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance and is shared
	 * with the static accessors; it is written from the worker thread.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset in this instance, so later LOAD or EXPAND intents handled by
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio229882_PlaylistManager() {
		super("Radio229882_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Handled here because the worker thread may be busy with the very intent being
			// cancelled; the cancel intent is still queued by super.onStartCommand, and
			// onHandleIntent has no branch for it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is doing the write, so it is left alone and only the builder is
		// cancelled.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(); 
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours (86400000 ms); a value of 0 or less turns the age check
				// off, as createLoadIntent does.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(fileName != null && !"".equals(fileName)) {
					Playlist list = loadPlaylistFile(fileName, maxAgeMillis);
					// Cancellation wins over a result: even a loaded list is dropped and reported
					// as CANCELLED_LOADING through the error broadcast.
					if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(list != null) {
						if(list != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = list;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// With no cancellation, a null list means loadPlaylistFile set STALE,
						// NOT_FOUND or ERROR_LOADING, and the status extra tells receivers which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty file name; no load is tried.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static field once so the whole expansion works on one playlist even if
				// the field is replaced meanwhile.
				Playlist currentPlaylist1 = currentPlaylist;
				if(currentPlaylist1 != null) {
					String playlistId = currentPlaylist1.id;
					
					// Each resource ID defaults to 0 when its extra is absent.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRessourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRessourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylistAfterExpanding =
						!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A CANCEL that arrived before this point stops expansion before any builder
					// is made.
					if(cancelled)	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist1.id);
						return;
					}	else if(currentPlaylist1 != null) {
						Resources resources = getResources();
						if(resources != null) {
							// Stored in the field before use so a CANCEL on the main thread can
							// reach the builder while addTracks or build runs.
							this.builder = new Playlist.PlaylistBuilder(currentPlaylist1.id, currentPlaylist1.title);
							if(builder != null) {
								String[] newLocations = resources.getStringArray(filesResourceId);
								String[] newTitles = resources.getStringArray(titlesResourceId);
								String[] newDescriptions = resources.getStringArray(descriptionsRessourceId);
								String[] newTrackTypeCodes = resources.getStringArray(trackTypesRessourceId);
								Playlist.PlaylistBuilder currentBuilder = this.builder;
								// The new playlist keeps the current one's id, title, description,
								// category, author and image; only tracks are added.
								currentBuilder.description = currentPlaylist1.description;
								currentBuilder.category = currentPlaylist1.category;
								currentBuilder.author = currentPlaylist1.author;
								currentBuilder.imageUrl = currentPlaylist1.imageUrl;
								playlist = currentBuilder.addTracks(newLocations,
								                     newTitles,
								                     newDescriptions,
								                     newTrackTypeCodes)
												 .build();
							}
						}
					}
					// The builder can be cancelled from the main thread during build, so this is
					// checked before the result is used.
					if(builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the expanded playlist.
						// currentPlaylist is replaced with the expanded one below.
						AudioService.onPlaylistExpanded(playlist);
						
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on the same worker thread after the expanded broadcast and
						// sends its own saved or error broadcast.
						if(savePlaylistAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String newFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, newFileName);
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. In the cancelled case no status is set here, so the status stays LOADING. A
	 * failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylistFile(final String fileName, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long nnowMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = nnowMillis - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// the 86400000 ms default, a file saved 25 hours earlier has age 90000000 ms
					// and is STALE, while one saved 23 hours earlier is returned.
					if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller stores it as current
						// and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// A missing file gets NOT_FOUND rather than ERROR_LOADING, so receivers can tell
				// it apart from a read failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being written, and onDestroy leaves it alone
			// because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps the success path from reaching the error status below; an
				// IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so the status must be set before calling; each call site
		// here does so.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Updates the field and the stored copy together; commit writes before returning rather than
	 * in the background.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(sharedPrefs != null) {
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if(sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(SHARED_PREFS_STATUS, newStatus.name());
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Both ACTION_BASE and BROADCAST_BASE start with this prefix, so it matches every action and
	 * broadcast name but not the extras.
	 */
	public static String getActionPrefix() {
		return INTENT_BASE + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlisttt) {
		Radio229882_PlaylistManager.currentPlaylist = playlisttt;
	}
	
	/**
	 * Reads the persisted status rather than a running instance's field, so any context can call
	 * it; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus statuss = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_STATUS))
			statuss = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return statuss;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any existing file loads.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio229882_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0L);
		return intent;
	}
	
	/**
	 * These checks use the stored status, which keeps its last value after the service stops.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus statuss = readStatus(context);
		return statuss == PlaylistStatus.LOADING || statuss == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus statuss = readStatus(context);
		return statuss == PlaylistStatus.SAVING || statuss == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus statuss = readStatus(context);
		return statuss == PlaylistStatus.EXPANDING;
	}
}
