package net.mivorio.dev260045.app790927;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app790927.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app790927.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Each
 * step's status is stored in shared preferences so other components can read it through readStatus
 * without binding to the service.
 */
public class Radio229861_PlaylistManager extends IntentService
{
	/**
	 * setStatus and readStatus must use this same file name and key, or readers will only ever see
	 * UNKNOWN.
	 */
	static final String PREFS_NAME = "net.mivorio.dev260045.app790927.Radio229861.PlaylistManager";
	static final String PREFS_STATUS_KEY = "STATUS";
	
	/* Relative action names */
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";
	
	/* Intent extra name constants */
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/* Broadcast action names */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	
	/* Android services for sending local broadcasts intents */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* Playlist instance data */
	private static Playlist currentPlaylist;

    // Builder will expand the playlist
    volatile private PlaylistBuilder builder;
    // Loader will load or save the playlist.
    volatile private PlaylistLoader loader;
	
	/**
	 * Get prefix to add to action constants else they will not be found as some of them are dynamic.
	 * This prefix can be added when referencing the constants externally (eg from another package)
	 * @return The prefix to add in front of the relative action string. 
	 */
	public static String getActionPrefix()
	{
		// Every action and broadcast name is this prefix plus a relative name. Senders and
		// receivers must build names the same way or intents will not match.
		return "net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.";
	}
	
	/**
     * Creates an intent that starts the LOAD command of the PlaylistManager.
     *
     * @param context The calling context.
     * @param file The name of the playlist file to be loaded.
     * 
     * @return Intent, ready to be used as a parameter to Context.startService().
     */
	static Intent createLoadIntent(Context context, String file)
    {
        // The action is prefixed so that onHandleIntent's prefixed comparison matches it.
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio229861_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, file);
        
        // A max age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio229861_PlaylistManager()
    {
        super("Radio229861_PlaylistManager");
    }
	
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
            // The loader is left running while status is SAVING, so an in-progress save is not
            // marked cancelled; a pending or running load is.
            if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
            {
                    // Cancel the loader if it's still working
                    loader.state = PlaylistLoader.LoaderState.CANCELLED; 
            }
            
            if(builder != null && (builder.isPending() || builder.isRunning()))
            {
            	builder.cancel();
            }
            
            super.onDestroy();
    }
    
    /** 
     * {@inheritDoc} 
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            /* Handle LOAD and EXPAND actions */
            if ((getActionPrefix() + ACTION_LOAD).equals(action))
            {
            	/* Load */
                
            	setStatus(PlaylistStatus.LOADING);
                
                // Defaults to 1 day
                final long MAX_AGE_DEFAULT =  24 * 60 * 60 * 1000;
                
            	final String filename  = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It
            	// applies only when the extra is absent; createLoadIntent always sends 0.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT );
            	
            	/* Cancel if we have an invalid filename */
                if (filename == null || "".equals(filename))
                {
                    // An empty or null filename fails before any file access, and the error
                    // broadcast then carries no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                    
                    return;
                }
            	
                /* Do the actual loading */
                Playlist loadedPlaylist = loadPlaylistFile(filename, maxAge);
                
                /* We complete the load intent ASAP if cancelled */
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                {
                    // Cancellation is checked after the load attempt, so a playlist that was read
                    // is discarded and currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    
                    broadcastError(filename, null);
                    
                    return;
                }   
                
                /* If the playlist couldn't be loaded or it's stale then print an error */
                if (loadedPlaylist == null)
                {
                	// The status extra tells receivers why nothing loaded; loadPlaylistFile will
                	// have set it to a value such as NOT_FOUND, STALE or ERROR_LOADING.
                	Intent broadcastIntent = new Intent();
                	
                	broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	
                	broadcastManager.sendBroadcast(broadcastIntent);
                	
                    return;
                }
                
                /* We have a loaded and fresh playlist to work with */
                if (loadedPlaylist != null)
                {   
                    // Save loaded playlist as current one
                    currentPlaylist = loadedPlaylist;

                    /* Now broadcast that we have a new loaded playlist */
                    if (loadedPlaylist != null)
                    {
                    	Intent broadcastIntent = new Intent();
                    	
                    	broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    	// Status stays FRESH, as set by loadPlaylistFile.
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    	broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND).equals(action))
            {
            	/* Expand */
            	
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on the static currentPlaylist, so a LOAD or setCurrentPlaylist
                // must already have supplied one in this process.
                final Playlist loadedPlaylist = currentPlaylist;
                
            	// If there's no loaded playlist, return
                if (loadedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    
                    return;
                }
                
            	// The id is captured before expansion so every later error broadcast can still
            	// name the playlist.
            	final String loadedPlaylistId = loadedPlaylist.id;
                
            	// The resource ids default to 0, which is not a valid resource. getStringArray
            	// would then throw Resources.NotFoundException, so callers must supply all four.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename disables saving. A null filename still reads the extra and
            	// then leads savePlaylist to report ERROR_SAVING.
            	final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
            	
            	Playlist expandedPlaylist = null;
            	
              	/* Cancel if we have requested cancellation */
            	if (cancelled)
            	{
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, loadedPlaylist.id);

                    return;
            	}
                else if (loadedPlaylist != null)
                {
                	final Resources resources = getResources();
                        
                    if (resources != null)
                    {
                    	// Kept in a field so onStartCommand and onDestroy can cancel it from the
                    	// main thread while addTracks runs.
                    	builder = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);

                    	// Only seek to create playlist if builder was created/init ok
                    	if (builder != null)
                    	{
                    		final String[] files = resources.getStringArray(filesResId);
                    		final String[] titles = resources.getStringArray(titlesResId);
                    		final String[] descriptions = resources.getStringArray(descriptionsResId);

                    		final String[] trackTypes = resources.getStringArray(trackTypesResId);

                    		builder.title = loadedPlaylist.title;
                    		builder.author = loadedPlaylist.author;
                    		builder.description = loadedPlaylist.description;
                    		builder.imageUrl = loadedPlaylist.imageUrl;

                    		expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    	}
                    }
                }	
            	
            	/* Terminate if it's been requested */
            	if (builder != null && builder.isCancelled())
            	{
                    // A cancelled builder wins even if build() returned a playlist;
                    // currentPlaylist is then not replaced.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, loadedPlaylistId);
            	}
            	else if(expandedPlaylist != null)
            	{
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    /* Broadcast the expanded playlist */
                    if (expandedPlaylist != null)
                    {
                         // Replacing currentPlaylist means a later SAVE writes the expanded
                         // playlist, not the one that was loaded.
                         currentPlaylist = expandedPlaylist;
                         Intent broadcastIntent = new Intent();
                        	
                        broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
                    // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVED or the saving error.
                    if (saveAfterExpanding)
                    	savePlaylist(expandedPlaylist, filename);
            	}
            	else 
            	{
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   
                   broadcastError(null, loadedPlaylistId);
            	}
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(action))
            {
            	// Saves whatever currentPlaylist holds. A null playlist or a null or empty
            	// filename ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(action))
            {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Succeeds only with a non-null playlist and a non-empty filename. It then sets SAVED and
     * broadcasts PLAYLIST_SAVED. Every other path, including an IOException, sets ERROR_SAVING and
     * broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	Playlist loadedPlaylist = playlist;
    	
    	if (loadedPlaylist != null && filename != null && !"".equals(filename))
    	{
        	setStatus(PlaylistStatus.SAVING);
    		
        	// Stored in the field so onDestroy can see it; a save in progress is not cancelled
        	// there because status is SAVING.
        	loader = new PlaylistLoader(loadedPlaylist);

        	if (loader != null)
        	{
        		try 
        		{
        			loader.save(this, filename);

        			setStatus(PlaylistStatus.SAVED);

        			/* Broadcast saved notification */
        			Intent intent = new Intent();

        			intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        			intent.addCategory(Intent.CATEGORY_DEFAULT);

        			intent.putExtra(EXTRA_FILENAME, filename);

        			broadcastManager.sendBroadcast(intent);

        			/* All done, no more work to do */
        			return;
        		}
        		catch (IOException e) 
        		{
        			// Print the stack trace and continue to signal error
        			e.printStackTrace();
        		}
                        
             }
        }    	

        // If we get here it's an error, signal it and return
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename, null);

        return;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null)
           if ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) 
        	{
        		cancelled = true;
        		
        	   if (loader != null)           	   
        	   {
        		   loader.state = PlaylistLoader.LoaderState.CANCELLED;
        	   } 

        	   if (builder != null)
        	   {
        		   builder.cancel();
        	   }

        	   stopSelf();
        	}

        // Every intent, CANCEL included, is passed to IntentService so it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * Loads the playlist file if it is not older than the given maximum age.
     * @param filename The playlist file to load.
     * @param maxAgeMillis The maximum age; zero or less disables the check.
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;
        
        loader = new PlaylistLoader();

        if (loader != null)
        {
            try 
            {
                // Taken before open, so the age is measured from when this load began.
                long curTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                /* Cancel if we have requested cancellation */
                if (loader.isCancelled() || loader.hasFailed())
                {
                	// Returns null. A failure sets ERROR_LOADING; a cancel leaves status for the
                	// caller's cancellation check to report.
                	if (!loader.isCancelled())
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	return loadedPlaylist;
                }

                long lastModifiedTimeMillis = loader.timestamp;
                // Example: modified 2 hours ago gives 7,200,000 ms, which is within a one-day
                // limit of 86,400,000 ms. A negative age, meaning a modification time later than
                // now, counts as stale unless the check is disabled.
                long timeSinceUpdateMillis = (curTimeMillis - lastModifiedTimeMillis);

                if (maxAgeMillis <= 0 || (timeSinceUpdateMillis >= 0 && timeSinceUpdateMillis <= maxAgeMillis))
                {
                    /* We have a fresh enough playlist, load it fully into memory */
                    loadedPlaylist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    
                    /* Let the audio service know about the loaded playlist */
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                else
                {
                    /* We have a stale playlist */
                    setStatus(PlaylistStatus.STALE);
                }
            } 
            catch (FileNotFoundException e) 
            {
                /* No local playlist file */
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) 
            {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // to report NOT_FOUND rather than ERROR_LOADING.
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null unless a fresh playlist was loaded
        return loadedPlaylist;
    }
    
    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
        
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);
        
        return;
    }
    
    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	SharedPreferences settings = getSharedPreferences(Radio229861_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
    	
    	if (settings != null)
    	{
    		SharedPreferences.Editor prefsEditor = settings.edit();
    		
    		if (prefsEditor != null)
    		{
    			prefsEditor.putString(Radio229861_PlaylistManager.PREFS_STATUS_KEY, status.name());
    			prefsEditor.commit();
    		}
    	}
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name no longer matches a constant, so renaming a PlaylistStatus constant breaks
     * previously saved values.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(Radio229861_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

    	if (settings != null)
    	{
    		if (settings.contains(Radio229861_PlaylistManager.PREFS_STATUS_KEY))
    			status = PlaylistStatus.valueOf(settings.getString(Radio229861_PlaylistManager.PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}

    	return status;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus stat = readStatus(context);

    	if (stat == PlaylistStatus.EXPANDING)
    		return true;

    	return false;
    }

    /**
     * EXPANDING also counts as busy loading.
     */
    static boolean isBusyLoading(ContextWrapper context)
    {
    	PlaylistStatus stat = readStatus(context);
    	
    	if (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING)
    		return true;
    	
    	return false;
    }
    
    /**
     * EXPANDING counts as busy saving because an expand can end with a save.
     */
    static boolean isBusySaving(ContextWrapper context)
    {
    	final PlaylistStatus stat = readStatus(context);
    	
    	return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }
    
    // Externally accessible static accessor
    static void setCurrentPlaylist(Playlist playlist)
    {
    	// currentPlaylist is static, so it is shared by every service instance and outlives any
    	// one of them within the process.
    	currentPlaylist = playlist;
    }
    
    // Externally accessible static accessor
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
}
