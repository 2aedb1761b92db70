/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader, rejects it if it is too old, and publishes it in the static
 * sharedPlaylist. EXPAND builds a new playlist from four resource string arrays plus
 * sharedPlaylist's metadata, then can save it. SAVE writes sharedPlaylist to a file. Every step
 * records a PlaylistStatus in a field and in SharedPreferences, and CANCEL is handled on the main
 * thread by flagging the loader or builder the worker is using.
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

public class Radio229805_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it, so EXPAND needs a prior LOAD or setSharedPlaylist().
	 */
	private static Playlist sharedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand() and onDestroy() read
	 * and cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * The status is also stored in SharedPreferences, so that other components can read it
	 * statically through readStatus() and tell whether the PlaylistManager is busy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL request and not reset in this class, so LOAD and EXPAND intents handled
	 * later by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by loading and saving; savePlaylist() replaces it, so a cancel or onDestroy() acts on
	 * whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Without the max-age extra, onHandleIntent() falls back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent i = new Intent("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.action.LOAD", null,
				context, Radio229805_PlaylistManager.class);
		i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // A max age of 0 disables the staleness check.
		return i;
	}
	
	public Radio229805_PlaylistManager()
	{
		super("Radio229805_PlaylistManager");
	}
	
	/**
	 * Matches the action and broadcast strings used below, such as
	 * "...PlaylistManager.action.LOAD", but not the extras, whose keys lack the "Radio229805."
	 * segment.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.";
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast below goes through this manager, so only in-process receivers registered
		// with LocalBroadcastManager get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress keeps running when the service is destroyed; only a pending or
		// running load is marked cancelled.
		if( status != PlaylistStatus.SAVING )
		{
			if( loader != null && (loader.isPending() ||
					loader.isRunning()) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( expander != null && (expander.isRunning() || expander.isPending()) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * A cancel request stops any running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		if( intent != null )
		{
			// onStartCommand() runs on the main thread before the intent is queued, so a CANCEL
			// can reach a load or expansion that is already blocking the worker thread.
			if( "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
			{
				cancelled = true;
				if( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( expander != null )
				{
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent() then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.action.LOAD".equals(action) )
			{
				// LOADING is written before the filename is checked, so even a bad request briefly
				// shows as LOADING to readStatus().
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");
				long lastExpandedMillis = intent.getLongExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty filename ends with ERROR_LOADING and an ERROR broadcast, and
				// no file is opened.
				if( filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, lastExpandedMillis);
				// A cancel may arrive while loadPlaylist() runs; if any of the three flags is set,
				// the result is discarded as CANCELLED_LOADING, even when a playlist was read.
				if( cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if( playlist != null )
				{
					if( playlist != null )
					{
						// The shared playlist is set together with the PLAYLIST_LOADED broadcast.
						Intent broadcast = new Intent();
	
						broadcast.setAction("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
						// The status stays FRESH, as set by loadPlaylist(); this broadcast carries
						// the filename and id but no status.
						sharedPlaylist = playlist;
						broadcast.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				else
				{
					// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes out
					// in the broadcast.
					Intent broadcast = new Intent();
					
					broadcast.setAction("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			else if( "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.action.EXPAND".equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist original = sharedPlaylist;  // May be null.
				if( original == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null);
					return;
				}
				final String playlistId = original.id;
				// All four array IDs must be supplied; 0 is what getIntExtra returns when an extra
				// is absent.
				final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");
				final Playlist expanded;
				// An empty filename disables the save, but a null filename passes this test and
				// later ends in ERROR_SAVING inside savePlaylist().
				final boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// Covers a CANCEL received before this expansion started.
				if( cancelled )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( (String) null, original.id);
					expanded = null;
					return;
				}
				else if( original == null )
				{
					expanded = null;
				}
				else
				{
					final Resources res = getResources();
					if( res == null )
					{
						expanded = null;
					}
					else
					{
						// Stored in the field before expanding, so CANCEL or onDestroy can cancel
						// it while addTracks() runs.
						expander = new Playlist.PlaylistBuilder(original.id, original.title);
						if( expander == null )
						{
							expanded = null;
						}
						else
						{
							// Pass to PlaylistBuilder for expanding...
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The id and title go to the builder's constructor and these four
							// fields are copied, so the expanded playlist keeps the original's
							// metadata.
							expander.author = original.author;
							expander.category = original.category;
							expander.description = original.description;
							expander.imageUrl = original.imageUrl;
							
							// Builds a new Playlist from the resource arrays.
							expanded = expander.addTracks
									(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after addTracks() because a cancel can arrive mid-expansion. A partial
				// result is dropped.
				if( expander != null && expander.isCancelled() )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( (String) null, playlistId);
					return;
				}
				if( expanded != null )
				{
					// AudioService is told of the new playlist before the broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);	
					AudioService.onPlaylistExpanded(expanded);
					if( expanded != null )
					{
						// The shared playlist is set together with the PLAYLIST_EXPANDED broadcast.
						Intent broadcast = new Intent();
	
						broadcast.setAction("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
						sharedPlaylist = expanded;
						broadcast.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the EXPANDED broadcast and moves the status on to SAVING
					// and then SAVED or ERROR_SAVING, so readStatus() shows EXPANDED only briefly.
					if( saveAfterExpanding )
					{
						savePlaylist(expanded, filename);
					}
				}
				else
				{
					// Reached when getResources() or the builder gave null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( (String) null, playlistId);
				}
				return;
			}
			else if( "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.action.SAVE".equals(action) )
			{
				// Saves whatever sharedPlaylist holds at this moment; if it is null,
				// savePlaylist() reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME"));
				return;
			}
			else if( "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.action.CANCEL".equals(action) )
			{
				// Cancelling is handled in onStartCommand().
				return;
			}
		}
	}
	
	/**
	 * Loads a Playlist from a file.
	 * @param filename path of the playlist file
	 * @param lastExpandedMillis maximum age of the saved playlist; 0 or less disables the check
	 * @return the loaded Playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(final String filename, final long lastExpandedMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				// The clock is read before load(). Example: with max age 86400000 and a timestamp
				// 3 hours earlier, age is 10800000, so the playlist is fresh. A timestamp in the
				// future gives a negative age and counts as stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Both cancellation and failure are reported as ERROR_LOADING here;
				// onHandleIntent() then turns a cancellation into CANCELLED_LOADING.
				if( loader.isCancelled() || loader.hasFailed() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				final long age = now - loader.timestamp;
				if( lastExpandedMillis > 0L &&
						(age < 0L || age > lastExpandedMillis) )
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The Playlist is built only after the age check passes, so a stale file never
				// reaches AudioService.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist); 
			}
			catch( final FileNotFoundException e )
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( final IOException e )
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Checks its input, writes through a PlaylistLoader that wraps the playlist, and ends with
	 * either PLAYLIST_SAVED and SAVED, or ERROR and ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if( playlist == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field, so onDestroy() sees the saver; it leaves the saver alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if( loader == null )
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			
			broadcast.setAction("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcast.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
			
			broadcastManager.sendBroadcast(broadcast);
			return;
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		// Reached only after save() threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The broadcast carries the current status name; filename and playlist id are added only when
	 * they are non-null, so receivers must handle either extra being absent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS", status.name());
		if( filename != null )
		{
			broadcast.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
		}
		if( playlistId != null )
		{
			broadcast.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the new status is visible to
		// readStatus() once this method returns.
		final SharedPreferences prefs = getSharedPreferences
				("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager", 0);
		if( prefs != null )
		{
			final SharedPreferences.Editor ed = prefs.edit();
			if( ed != null )
			{
				String name = "STATUS";
				ed.putString(name, status.name());
				ed.commit();
			}
		}
	}
	
	static boolean isExpanding(final ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written; otherwise it parses the name that setStatus()
	 * stored with name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences
				("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager", 0);
		if( prefs != null && prefs.contains("STATUS") )
		{
			status = PlaylistStatus.valueOf
					(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Other components in the package read the most recently loaded or expanded playlist here.
	 */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/*default*/static void setSharedPlaylist(final Playlist sharedPlaylist)
	{
		Radio229805_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
}
