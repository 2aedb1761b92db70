/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * recording each stage as a PlaylistStatus both in a field and in private SharedPreferences, so
 * other components can poll it through the static readers. A load stores its result in the static
 * loadedPlaylist, and a later expand or save works on that playlist, so both depend on an earlier
 * load or on setLoadedPlaylist. Outcomes go out as LocalBroadcastManager broadcasts, and
 * broadcastError attaches the current status. Cancellation arrives through onStartCommand, which
 * flags the running loader or builder while the worker is still busy.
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

public class Radio229854_PlaylistManager extends IntentService
{
  /**
   * Holds the last value passed to setStatus; broadcasts read this field, while other components
   * read the persisted copy through readStatus. It is volatile because onDestroy reads it on the
   * main thread while the worker writes it.
   */
  private volatile PlaylistStatus status;
  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile; it holds the most recent loader, which may already be finished.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Never reset in this instance, so any load or expand handled after a CANCEL by the same
   * instance reports cancellation.
   */
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance; it is written by LOAD and EXPAND and read by
   * EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist = null;

  public Radio229854_PlaylistManager()
  {
    super("Radio229854_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.action.LOAD", null, context, Radio229854_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so load intents built here
    // accept a saved playlist of any age.
    intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Prefix shared by every action and broadcast name in this class, but not by the extra keys.
   */
  public static String getActionPrefix()
  {
    return "net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.";
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * These predicates read the persisted status, so they work from any component without a running
   * service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Same file and key that setStatus writes; a missing key yields UNKNOWN.
    SharedPreferences sharedPrefs = ctx.getSharedPreferences("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS")))
    {
      String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf needs the stored string to be an exact enum name, which holds for the values
      // setStatus writes.
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running loader is flagged as cancelled unless status is SAVING, so a save under
    // way is left alone; the builder is cancelled whatever the status.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String baseAction = intent.getAction();
      if ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.action.LOAD".equals(baseAction))
      {
        // LOADING is persisted before the filename is checked, so pollers see the request even
        // when it fails at once.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");
        // Intents from createLoadIntent carry 0 (no age limit); an intent without this extra
        // defaults to 24 hours, 86,400,000 ms.
        long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);

        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Non-null only on the FRESH path; otherwise status is already STALE, NOT_FOUND or
        // ERROR_LOADING, or is still LOADING after a cancel.
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation is checked after the load returns, because the loader only records it; a
        // cancel takes precedence even if a playlist came back.
        if ((this.cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent i = new Intent();
            i.setAction("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory("android.intent.category.DEFAULT");
            // Published before the broadcast, so receivers calling getLoadedPlaylist see the new
            // playlist.
            loadedPlaylist = playlist;
            i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
            i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(i);
          }
        }
        else
        {
          // A null result here means STALE, NOT_FOUND or ERROR_LOADING. The STATUS extra carries
          // which one.
          Intent i = new Intent();
          i.setAction("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory("android.intent.category.DEFAULT");
          i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS", this.status.name());
          i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(i);
        }
      }
      else if ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.action.EXPAND".equals(baseAction))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // With no loaded playlist this ends in ERROR_EXPANDING and an error broadcast that carries
        // neither a filename nor an id.
        Playlist playlist = loadedPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;

          // Each id must name a string-array resource; a missing extra gives 0, and
          // Resources.getStringArray throws for an id it cannot find.
          int filesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME");

          boolean saveRequested = false;
          // Only a non-empty filename enables saving; a null filename passes this test, and
          // savePlaylist then ends in ERROR_SAVING.
          if (!"".equals(filename))
            saveRequested = intent.getBooleanExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist finalPlaylist = null;
          if (this.cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before use, so a CANCEL arriving meanwhile reaches it through
              // expander.cancel().
              this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] fileUrls = resources.getStringArray(filesResId);
                String[] audioTitles = resources.getStringArray(titlesResId);
                String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Title, id and the other metadata come from the loaded playlist; only the tracks
                // come from the four resource arrays.
                Playlist.PlaylistBuilder builder = this.expander;
                builder.author = playlist.author;
                builder.category = playlist.category;
                builder.description = playlist.description;
                builder.imageUrl = playlist.imageUrl;

                finalPlaylist = builder.addTracks(fileUrls, audioTitles, audioDescriptions, trackTypes).build();
              }
            }
          }

          // As on the load path, a cancelled builder wins over a built result.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (finalPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before loadedPlaylist is replaced and before the broadcast goes
            // out.
            AudioService.onPlaylistExpanded(finalPlaylist);
            if (finalPlaylist != null)
            {
              Intent i = new Intent();
              i.setAction("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = finalPlaylist;
              i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.id);
              this.broadcastManager.sendBroadcast(i);
            }
            // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, so pollers
            // may see EXPANDED only briefly.
            if (saveRequested)
              savePlaylist(finalPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.action.SAVE".equals(baseAction))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds at this moment; a null playlist or a missing
        // filename gives ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME"));
      }
      else if ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.action.CANCEL".equals(baseAction));
    }
  }

  /**
   * Returns the stored playlist only when it loads and passes the age check; each other outcome
   * returns null with status set, except a cancel, which leaves LOADING for the caller to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // Taken before the load, so time spent loading does not count toward the playlist's age.
        long startMillis = System.currentTimeMillis();
        this.loader.load(this, filename);
        // Returns null; a failure sets ERROR_LOADING, a cancel is reported by the caller.
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        {
          if (!this.loader.isCancelled())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // For example, startMillis 90,000,000 and timestamp 10,000,000 give 80,000,000 ms, within
        // the 86,400,000 ms default, so FRESH; a timestamp of 100,000,000 gives a negative age and
        // STALE.
        long loadTime = startMillis - this.loader.timestamp;

        // A positive max age rejects playlists older than it (or dated in the future)
        if ((maxAgeMillis <= 0L) || ((loadTime >= 0L) && (loadTime <= maxAgeMillis)))
        {
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else
          setStatus(PlaylistStatus.STALE);
      }
      catch (FileNotFoundException e)
      {
        // Caught before IOException, of which it is a subclass; in the other order NOT_FOUND could
        // never be set.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replaces the load's loader, so onDestroy and CANCEL now act on this save loader; onDestroy
    // skips it while status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
    {
      return;
    }
    try
    {
      // The SAVED broadcast goes out only if save returns without throwing.
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent i = new Intent();
      i.setAction("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_SAVED");
      i.addCategory("android.intent.category.DEFAULT");
      i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(i);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The STATUS extra is read from the field at send time, so each caller sets the error status
   * first; filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent i = new Intent();
    i.setAction("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);

    if (playlistId != null)
      i.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    this.broadcastManager.sendBroadcast(i);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sharedPrefs = getSharedPreferences("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        // Stores the enum name, which is the form readStatus passes to valueOf.
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus call from another component right after
        // sees the new value.
        editor.commit();
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService runs queued intents one at a time on its worker, so a CANCEL has to be handled
    // here on the main thread to reach a load or expansion already running.
    if ((intent != null) && ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;

      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null)
        this.expander.cancel();

      stopSelf();
    }
    // The intent is still passed on and queued, and in onHandleIntent the CANCEL branch does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
