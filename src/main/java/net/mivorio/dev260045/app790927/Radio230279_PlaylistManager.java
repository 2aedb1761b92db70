/*
 * Runs playlist work one intent at a time on the service's worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND rebuilds the current playlist from four string-array
 * resources through a PlaylistBuilder. SAVE writes the current playlist. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so the static status helpers can query
 * progress from other components. The loaded or expanded playlist is kept in a static field shared
 * across intents, and onStartCommand delivers cancellation on the main thread while a worker
 * intent may still be running.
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

public class Radio230279_PlaylistManager extends IntentService {
  /**
   * Broadcast actions sent through the LocalBroadcastManager; every intent built here also adds
   * CATEGORY_DEFAULT.
   */
  static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ERROR = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.ERROR";
 
  static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS";
  /**
   * Holds the same string as EXTRA_FILENAME, so both constants address one extra; the code reads
   * and writes it through this name.
   */
  static final String EXTRA_FILenAME = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME";
  static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME";
  static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 
  /**
   * Maximum playlist age in milliseconds for LOAD; a value of zero or less accepts any age.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String ACTION_LOAD = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.action.CANCEL";
 
  static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 
  /**
   * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
   * reads them on the worker thread.
   */
  private volatile boolean cancelRequested;
  /**
   * Set for both loading and saving, so cancel and onDestroy act on whichever operation created it
   * last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager localBroadcastManager;
  private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Static, so it outlives a single service instance and is how EXPAND and SAVE find the playlist
   * an earlier LOAD produced.
   */
  private static Playlist currentPlaylist;
	/**
	 * Mirrored into shared preferences by setStatus; broadcasts report this field's value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio230279_PlaylistManager() {
    super("Radio230279_PlaylistManager");
  }
 
  /**
   * Sets the maximum age to 0, so the load accepts a saved playlist regardless of its timestamp.
   */
  static Intent createLoadIntent(Context context, String file) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio230279_PlaylistManager.class);
    intent.putExtra(EXTRA_FILenAME, file);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }
  
  public static String getActionPrefix() {
    return "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.";
  }

  /**
   * Returns the playlist only when loading succeeds and the file is fresh; otherwise it returns
   * null. It sets NOT_FOUND, STALE or ERROR_LOADING first, and leaves the status untouched on
   * cancel. Example: a timestamp of 1000, a current time of 5000 and a maximum of 3000 give
   * loadedAgo 4000, which is above 3000, so the result is STALE. A timestamp in the future gives a
   * negative age, which is also STALE unless the maximum is zero or less.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    PlaylistStatus sts;
    Playlist pl = null;
    try {
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
        // Taken before load, so the time spent reading the file does not count toward its age.
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          // A failure that is not a cancel is stored as ERROR_LOADING, and null is returned.
          if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        long loadedAgo = currentTimeMillis - loader.timestamp;
        // a non-positive maximum age accepts a saved playlist of any age
        if (maxAgeMillis <= 0 || (loadedAgo >= 0 && loadedAgo <= maxAgeMillis)) {
          pl = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);        
        } else {
          pl = null; // file is too old
          setStatus(PlaylistStatus.STALE);
          return pl;
        }
        // Reached only for a fresh playlist; the stale branch returns before this point.
        AudioService.onPlaylistLoaded(pl);
      }
    } catch (FileNotFoundException e) {
      sts = PlaylistStatus.NOT_FOUND;
      setStatus(sts);
    } catch (IOException e) {
      e.printStackTrace();
      sts = PlaylistStatus.ERROR_LOADING;
      setStatus(sts);
    }
    return pl;
  }
  
  /**
   * Reads the status from preferences, so it works from any component; UNKNOWN is returned when
   * nothing has been stored. Enum.valueOf throws if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper c) {
    PlaylistStatus ps = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      ps = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return ps;
  }

  /**
   * Carries the current status name, so receivers can tell a cancel from a load, expand or save
   * failure; the filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(Radio230279_PlaylistManager.ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Radio230279_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(Radio230279_PlaylistManager.EXTRA_FILenAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    localBroadcastManager.sendBroadcast(intent);
  }
  
	static void setCurrentPlaylist(Playlist pl) {
		Radio230279_PlaylistManager.currentPlaylist = pl;
	}

  /**
   * A null playlist or a null or empty filename counts as an error. On success the status moves
   * from SAVING to SAVED and PLAYLIST_SAVED is sent; an IOException leaves ERROR_SAVING plus an
   * ERROR broadcast.
   */
  private void savePlaylist(Playlist pl, String filenAme) {
    boolean err = false;
    if (pl != null && filenAme != null && !"".equals(filenAme)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel or onDestroy during the save sees this loader.
      loader = new Playlist.PlaylistLoader(pl);
      if (loader != null) {
        try {
          loader.save(this, filenAme);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(Radio230279_PlaylistManager.PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(Radio230279_PlaylistManager.EXTRA_FILenAME, filenAme);
          localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
          err = true;
        }
 
      }
    } else {
      err = true;
    }
    if(err) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filenAme, null);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before onHandleIntent runs, because every result path sends a broadcast through
    // it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Marks a running or pending loader as cancelled unless the status is SAVING, in which case
    // the loader doing a save is left alone.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    Resources res;
    int audio, iTitles, iDescrs, trkTypes;
    String filenAme;
    long max_age_milliseconds;
    if (intent != null) {
      final String action = intent.getAction();
      if (Radio230279_PlaylistManager.ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filenAme= intent.getStringExtra(Radio230279_PlaylistManager.EXTRA_FILenAME);
        // Defaults to 86400000 ms when the extra is absent; createLoadIntent always supplies 0.
        max_age_milliseconds = intent.getLongExtra(Radio230279_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filenAme == null || "".equals(filenAme)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filenAme, null);
          return;
        }
        final Playlist pl = loadPlaylist(filenAme, max_age_milliseconds);
        // Any cancel signal outranks the load result and is reported as an ERROR broadcast with
        // CANCELLED_LOADING.
        if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filenAme, null);
        } else if (pl != null) {
          if (pl != null) {
            Intent msgIntent = new Intent();
            msgIntent.setAction(PLAYLIST_LOADED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getCurrentPlaylist
						// see the new playlist.
						Radio230279_PlaylistManager.setCurrentPlaylist(pl);
                        msgIntent.putExtra(Radio230279_PlaylistManager.EXTRA_FILenAME, filenAme);
            msgIntent.putExtra(Radio230279_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
            localBroadcastManager.sendBroadcast(msgIntent);
          }
        } else {
          // A null result without a cancel means NOT_FOUND, STALE or ERROR_LOADING, which the
          // status extra carries.
          Intent msgIntent = new Intent();
          msgIntent.setAction(PLAYLIST_NOT_LOADED);
          msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
          msgIntent.putExtra(Radio230279_PlaylistManager.EXTRA_STATUS, status.name());
          msgIntent.putExtra(Radio230279_PlaylistManager.EXTRA_FILenAME, filenAme);
          localBroadcastManager.sendBroadcast(msgIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final boolean save;
        String[] titles, filenames, descrs, trackTypes;
        final Playlist pl;
        // Expansion starts from the current playlist; without one the result is ERROR_EXPANDING
        // with no id.
        Playlist thePlaylist = pl = Radio230279_PlaylistManager.getCurrentPlaylist();
        if (thePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // kept for the error broadcasts after thePlaylist has been cleared
        String pid = thePlaylist.id;
        // Each id must name a string-array resource; a missing extra yields 0.
        iTitles = intent.getIntExtra(Radio230279_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        iDescrs = intent.getIntExtra(Radio230279_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        audio = intent.getIntExtra(Radio230279_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        trkTypes = intent.getIntExtra(Radio230279_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        filenAme= intent.getStringExtra(Radio230279_PlaylistManager.EXTRA_FILenAME);
        // A save happens only when the flag is set and the filename is not empty; a null filename
        // still passes here and makes savePlaylist report ERROR_SAVING.
        save = !"".equals(filenAme) && intent.getBooleanExtra(Radio230279_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelRequested) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, thePlaylist.id);
          return;
        } else if ((res = getResources()) != null) {
          {
            // The builder receives the id, title and copied metadata of the current playlist, then
            // the four parallel arrays of new tracks.
            expander = new Playlist.PlaylistBuilder(thePlaylist.id, thePlaylist.title);
            if (expander != null) {
              titles = res.getStringArray(iTitles);
              descrs = res.getStringArray(iDescrs);
              filenames= res.getStringArray(audio);
              trackTypes = res.getStringArray(trkTypes);
              expander.author = thePlaylist.author;
              expander.imageUrl = thePlaylist.imageUrl;
              expander.category = thePlaylist.category;
              expander.description = thePlaylist.description;
              thePlaylist = expander
                      .addTracks(filenames, titles, descrs, trackTypes)
                      .build();
            } else {
              thePlaylist = null;
            }
          }
        } else {
          thePlaylist = null;
        }
        // Checked after the build, so a cancel that arrives during addTracks discards the result.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pid);
        } else if (thePlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is notified before the current playlist is replaced and the broadcast is
          // sent.
          AudioService.onPlaylistExpanded(thePlaylist);
          
          Intent msgIntent;
          if (thePlaylist != null) {
            msgIntent = new Intent();
            msgIntent.setAction(Radio230279_PlaylistManager.PLAYLIST_EXPANDED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
           	Radio230279_PlaylistManager.setCurrentPlaylist(thePlaylist);
            msgIntent.putExtra(Radio230279_PlaylistManager.EXTRA_PLAYLIST_ID, thePlaylist.id);
            localBroadcastManager.sendBroadcast(msgIntent);
          }
          // The save runs after PLAYLIST_EXPANDED has been sent, so a save failure changes the
          // final status to ERROR_SAVING without retracting that broadcast.
          if (save) {
            savePlaylist(thePlaylist, filenAme);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, pid);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Writes whatever is current; if no playlist has been loaded, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(Radio230279_PlaylistManager.getCurrentPlaylist()
                , intent.getStringExtra(Radio230279_PlaylistManager.EXTRA_FILenAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Uses commit rather than apply, so the preference is written before this returns and readStatus
   * sees it at once.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    final SharedPreferences prefs = getSharedPreferences(Radio230279_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if(edit != null) {
        edit.putString(STATUS_KEY, value.name());
        edit.commit();
      }
    }
  }
 
	static Playlist getCurrentPlaylist() {
		return Radio230279_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they need only a context, not
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return Radio230279_PlaylistManager.readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = Radio230279_PlaylistManager.readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * SAVING and EXPANDING count as busy; LOADING does not.
	 */
	static boolean isBusy(ContextWrapper c) {
		PlaylistStatus status = Radio230279_PlaylistManager.readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Radio230279_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) { 
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
