package net.mivorio.dev260045.app790927;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the play, pause, stop, previous, next, shuffle and repeat
 * views, and as the adapter's listener for track taps and long-press context menus, so all three
 * entry points reach the same playTrack and context-menu handling below.
 */
public class Radio230286 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
  private static boolean enabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether this activity can
   * reach a parent, passing the "material" key.
   */
  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
  /**
   * Last primary color delivered by onToolbarSwatchReady; it is painted as the background of the
   * music controls strip when that view exists.
   */
  private int toolbarColor;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing so it can be saved
   * in the instance state and restored in onCreate. The Stopped state and the now-playing handler
   * compare it with the no_track string to decide whether to blank the title.
   */
  private String statusText;
  /**
   * True while the cache service binding is in effect; onStart stores bindService's result here,
   * so a failed bind leaves it false and is retried on the next onStart.
   */
  private boolean cacheBound;
  /**
   * Each of these three receivers is created and registered in onStart and unregistered and set to
   * null in onStop, so null means not currently registered.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its rows and
   * onSaveInstanceState reads the description scroll position from it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description area in the info dialog. It is captured on save, restored by
   * a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo for each fresh result.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the dialog 2 contents; onPrepareDialog shows a heading, line and
   * text for each one that is non-null and non-empty, and hides all three otherwise. They survive
   * rotation through the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched behind progress dialog 3. onContextItemSelected sets it
   * before showDialog(3); showTrackInfo and the cancel paths clear it. A non-null value restored
   * in onCreate marks the info dialog as still wanted.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Background fetch currently running for dialog 3, if any; it is cancelled when the progress
   * dialog is cancelled and in onDestroy, and cleared when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Written by the remote info task's error callback and compared against a live stream's uri by
   * isNewBadHtml; when they are equal the remote fetch is skipped and an empty info result is
   * shown. volatile makes a write from another thread visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources describe an expandable playlist; it selects the load and expand
   * path in onCreate, saving in onStop and the reload logic in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is started once both a playlist and a connected service exist; onCreate
   * resets it to false and both the connection callback and refreshTrackList clear it after
   * acting.
   */
  private boolean pendingAutoPlay;

  private boolean retainingInstance;
  /**
   * Display rotation read in onCreate; -1 means it has not been read.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes priority
   * over pendingAutoPlay and is reset to -1 after it has been acted on, so it plays once.
   */
  private int autoPlayTrack = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item from the options menu, kept only when needRefreshAction is true; start and stop
   * of the refresh animation expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh-animation request made before the options menu existed; onCreateOptionsMenu
   * replays it once refreshMenuItem is found, and it is saved across rotation.
   */
  private boolean startProgressWhenReady;
  /**
   * True for expandable playlists; it decides whether onCreateOptionsMenu keeps or removes the
   * refresh item.
   */
  private boolean needRefreshAction;
  /**
   * True while info dialog 2 is meant to be on screen; both ways of closing the dialog clear it,
   * and it is saved across rotation.
   */
  boolean showingTrackInfo;

  /**
   * The activity's playlist. Loaded or expanded results replace it, and the service connection may
   * swap it for the service's own object when isSameAs says they describe the same list, so the
   * two share one current index and state.
   */
  private Playlist playlist;

  private AudioServiceReceiver audioServiceReceiver;
  private CacheSyncTask cacheSyncTask;
  private CacheHelper pendingTrackInfoLoader;

  /**
   * The seek bar is looked up only in the Stopped branch of the service receiver, so it is often
   * null; every user checks for null first. onStop sets it and trackTitleView back to null so the
   * next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 means not set yet; onCreate fills it from AppInfo.getAppNameRes, and the share fallbacks
   * pass it to AppInfo.getAppName.
   */
  int themeColor = -1;

  /**
   * Context menu group and track index remembered while a permission flow (dialog, settings screen
   * or system request) is in progress; -1 in either means no pending request, and every exit path
   * of that flow resets both.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast so a new message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;

  /**
   * Color applied to the play, pause and stop icons and to the title and time texts;
   * applyToolbarColor recomputes it, and with no theme attribute and a -1 request it keeps its
   * previous value, starting from this one.
   */
  private int statusColor = 0xDFFFFFFF;
  private int toolbarTextColor = 0xDFFFFFFF;

  /**
   * serviceBound is set by the connection callback; serviceBinding is set as soon as bindService
   * is called, so a second onStart before the connection arrives does not bind twice. onStop
   * resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag gates both the matching context menu entry in onCreateTrackContextMenu and its
   * handler in onContextItemSelected; the ringtone entry additionally requires phone service.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;

  private AudioService audioService;

  /**
   * Current phase of the pause blink: the runnable below shows the time text when this is true,
   * hides it when false, then flips it.
   */
  private boolean timeBlinkVisible = false;
  // Toggles the time display on and off while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // The time view is looked up lazily, so ticks that arrive before the first lookup do
      // nothing.
      if (timeCurrentView != null) {
        if (timeBlinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });

  /**
   * Created while the activity is constructed, so it posts onto the main thread; dialog work from
   * task callbacks goes through it so removeDialog and showDialog run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * On connection: refreshes the controls, resumes blinking for paused playback of this playlist,
   * reconciles the activity's playlist with the service's, then performs any pending auto-play.
   * The reconciliation runs before auto-play so playTrack hands the service the right playlist
   * object.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service through serviceRef; the cast assumes the
      // bound service is AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist reconciliation, so it reflects whatever playlist the service held
      // at connection time.
      updatePlaybackUi();

      if (audioService != null) {
        boolean isPlaying = isPlayingPlaylist();
        // Reconnecting to a paused session of this playlist restarts the time blink that onStop
        // stopped.
        if (isPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
              blinker.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty list that isSameAs ours, the activity adopts
        // the service's object and pushes it to the adapter; if the service holds a different
        // non-empty list, nothing is changed. An empty or missing service list is replaced by
        // ours.
        if (currentPlaylist != null && currentPlaylist.size() != 0) {
          if (playlist.isSameAs(currentPlaylist)) {
            playlist = currentPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        } else {
            audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Example: launched with AutoPlayTrack 3, the service starts track 3 and both auto-play
        // requests are cleared; with no extra and pendingAutoPlay true, track 0 is started
        // instead.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connection the cache service selects its main cache file, merges this screen's own cache
   * file into it, and only then starts CacheSyncTask, which needs audioCacheService to be
   * non-null. A disconnect clears the bound flag.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The order matters: the target file is selected before the merge so the merged entries go
      // into it. Example: the merge source is "Radio230286" + "_" + "cache.dat", giving
      // "Radio230286_cache.dat".
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeFromFile("Radio230286" + "_" + "cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // radio must be set before execute because onPreExecute reads the playlist and service from
      // it on the UI thread.
      cacheSyncTask.radio = Radio230286.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      pendingTrackInfoLoader = null;
    }
  };

  /**
   * Polls the service position once a second while it is playing and writes it to the seek bar and
   * time text. It reschedules itself only when isPlaying is true, so pausing or stopping ends the
   * loop; a position of -1 shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          // -1 is the service's "no position" value; it is still written to the seek bar while the
          // text falls back to "0:00".
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeText(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }
          boolean isPlaying = audioService.isPlaying();
          if (isPlaying) {
            // The delay is posted on whichever view exists, so the loop lives as long as that view
            // is attached.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setTimeText(TimeFormatter.format(currentPosition));
          }
          else {
            setTimeText("0:00");
          }
          boolean isPlaying = audioService.isPlaying();
          if (isPlaying) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Asks the shared checker whether a parent screen is reachable from here, using the "material"
   * key.
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of screens that can act as this activity's parent, read from a string array
    // resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio230286_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Example: "Radio".toLowerCase() + "_event" yields "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Called with a palette color for the toolbar. A primary color of -1 means no color was found,
   * so the controls background is left as it is; the text color is always passed to
   * applyToolbarColor, which treats -1 as "use the toolbar theme".
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  /**
   * Overridden with an empty body, so the base activity's implementation does not run when the
   * user leaves the screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Builds the layout and controls, restores saved dialog and title state, reads the auto-play
   * extra, and then obtains a playlist: a manager load or nothing new if the manager is busy for
   * expandable lists, or a direct build from resource arrays for static ones. Playback itself
   * waits for the service connection made in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Getting the local broadcast manager instance
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Local copy that starts false and becomes true when the saved state says the info dialog was
    // showing or an info fetch was pending; it only affects the cache age chosen for the playlist
    // load below.
    boolean showingTrackInfo = false;

    setToolbarTitle(R.string.Radio230286_activity_title);

    View container = null;
    // The controls area is a ViewStub swapped for the radio_controls layout; an inflated id of -1
    // lets the inflated view keep the id from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      container = stub.inflate();
      if (container == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up once here and reused by updatePlayButtons, which repeats the
    // lookup only if one is still null.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Declares that item changes do not change the RecyclerView's own size, which lets it skip
    // re-measuring itself on adapter updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppInfo.getAppNameRes(this);
    }

    // Keys read here must match the ones written in onSaveInstanceState, including the spelling of
    // "LastBad7Html"; a mismatch silently restores null or false.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.gettingTrackInfoItem != null) {
        showingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // Restores the last title into the title view so it shows before the service reports
        // anything.
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 is the default, so launches without the extra do not auto-play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // When the manager is already loading or expanding (for example after a rotation), no new
    // request is sent; its broadcast will deliver the playlist to PlaylistManagerReceiver.
    if (!Radio230286_PlaylistManager.isLoadingOrExpanding(this)) {
      // EXPANDABLE PLAYLIST
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio230286_track_types, R.array.Radio230286_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // The maximum cache age is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, unless an info
        // dialog is showing or pending, in which case 0 is passed.
        loadPlaylistWithMaxAge(!this.showingTrackInfo && !showingTrackInfo ? (1000L * 60L * 60L * 24L) : 0L);
      } else {
        // STATIC PLAYLIST
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same path and id are used by expandPlaylist, so a playlist built here and one
        // produced by the manager identify the same list.
        builder.path = "Radio230286" + "/" + "radio_playlist_790927_260045_230286";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio230286_track_files,  R.array.Radio230286_track_titles, R.array.Radio230286_track_descriptions, R.array.Radio230286_track_types);
        // Repeat is forced to OFF for a fresh build, while shuffle comes from the saved preference
        // through getPlaylistMode.
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        // The service may not be connected yet, so any auto-play is left to the connection
        // callback.
        refreshTrackList();
      }
    } else {
      // With saved state these flags were already restored above; recomputing them only on a fresh
      // start keeps the restored values after rotation.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio230286_track_types, R.array.Radio230286_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio230286_PlaylistManager.isExpanding(this)) {
        // The menu may not exist yet, so this usually just sets startProgressWhenReady for
        // onCreateOptionsMenu.
        startRefreshAnimation();
      }
    }

    // Routes the hardware volume keys to the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyToolbarColor to take the control color from the toolbar theme until a palette
    // color arrives.
    applyToolbarColor(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Binds the audio service with the START action and player type 3, binds the cache service, and
   * registers the three local receivers, each only if not already done. The receivers use
   * LocalBroadcastManager, so they see only broadcasts sent inside this app's process.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding guards the window between bindService and onServiceConnected so repeated
    // starts do not create a second binding.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent start = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, this, AudioService.class);
      start.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
      bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // On the first start audioService is still null and this does nothing; on later starts the
    // reference kept from before onStop lets the controls update before the new connection
    // arrives.
    updatePlaybackUi(); // Update the UI with the current playback status
  }

  /**
   * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
   * or expanding, cancels the cache sync, unbinds both services, unregisters the receivers, and
   * resets the view references and pause blink so nothing updates a screen that is no longer
   * visible.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Skipping the save while the manager is saving or expanding avoids a second SAVE request
    // overlapping one that is already running.
    if (playlistExpandable && !Radio230286_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceBinding is included because a bind that has not connected yet still has to be
    // released.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Clearing trackTitleView makes updatePlaybackUi rewrite the title from the service on the
    // next start, since it only sets the title when this reference is null.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
    if (blinker != null) {
      blinker.stop();
    }
    // The blink may have left the time hidden; it is made visible so the screen reappears in a
    // consistent state.
    if (timeCurrentView != null) {
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info fetch so its callback does not post dialog work after the activity is
    // gone.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
    // the permission is now granted and a request is pending, the flow continues with the storage
    // permission step; otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          startSetTypeWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Managed dialogs: id 2 is the track info dialog and id 3 is the indeterminate progress shown
   * while info is fetched. Creation only builds the views; the content and the fetch itself happen
   * in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its rows
        // and scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        // Both the OK button and a cancel clear showingTrackInfo, so a closed dialog is not
        // reopened after rotation.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        return alertDialog;
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress cancels the fetch and removes the dialog, so the next
        // showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  /**
   * For dialog 3, starts the info fetch for gettingTrackInfoItem each time the progress dialog is
   * prepared; for dialog 2, fills each row from the trackInfo fields.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case 3: {
        final AudioItem currentItem = gettingTrackInfoItem;
        if (currentItem != null) {
          // Three sources: a live stream is queried remotely unless its uri matches the last bad
          // response; an asset is read through an AssetFileDescriptor; any other uri is read by
          // StreamInfoTask. Every path ends in showTrackInfo, which swaps the progress dialog for
          // the info dialog.
          if (currentItem.type.isLiveStream()) {
            if (isNewBadHtml(currentItem.uri)) {
              gettingTrackInfoItem = currentItem;
              final RemoteInfoTask.CompletionListener callback = new RemoteInfoTask.CompletionListener() {
                // The item is captured in the callback so the result is shown for the track that
                // was asked about, even if gettingTrackInfoItem changes meanwhile.
                private AudioItem wantedItem = currentItem;

                @Override
                public void onError(String html, int code) {
                  // Stores the failing response so a later request whose uri equals it skips the
                  // remote fetch and shows empty info.
                  lastBadHtml = html;
                }

                @Override
                public void onTrackInfo(TrackInfo2 info) {
                  showTrackInfo(wantedItem, info);
                }
              };
              RemoteInfoTask task = new RemoteInfoTask(callback);
              trackInfoTask = task;
              task.execute(currentItem.uri);
            } else {
              showTrackInfo(currentItem, TrackInfo2.empty());
            }
          } else {
            gettingTrackInfoItem = currentItem;
            final TrackInfoListener callback = new TrackInfoListener() {
              private AudioItem wantedItem = currentItem;

              @Override
              public void onTrackInfo(TrackInfo2 info) {
                showTrackInfo(wantedItem, info);
              }
            };
            if (currentItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String assetFile = currentItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Example: with folder "music" and uri "a.mp3" the asset opened is "music/a.mp3";
                // a null or empty folder uses the uri unchanged.
                if (folder != null && !"".equals(folder)) {
                  assetFile = folder + "/" + assetFile;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetFile);
                task.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(currentItem, TrackInfo2.empty());
                    }
                  });
                }
              }
            } else {
              String url = currentItem.uri;
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(url);
            }
          }
        } else {
          // With no item to fetch, the progress dialog is removed by a posted call instead of
          // during its own preparation.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
      case 2: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            // An empty or missing title falls back to the track_has_no_title string; the other
            // rows are hidden instead.
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artist != null) {
              artist.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (album != null) {
              album.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (year != null) {
              year.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcast != null) {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcast != null) {
              shoutcast.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the description text has been laid out and
              // the scroll view knows its content height.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (description != null) {
              description.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
    }
  }

  // Helper methods

  private boolean isNewBadHtml(String html) {
    // Example: lastBadHtml "x" with input "y" gives true and with "x" gives false; a null input
    // always gives false.
    boolean isNewBadHtml = html != null && !html.equals(lastBadHtml);
    return isNewBadHtml;
  }

  private boolean isPlayingPlaylist() {
    // "Playing" here means the service holds a playlist that isSameAs this one, whatever its play
    // or pause state; many UI updates use it to ignore other playlists.
    boolean isPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    return isPlaying;
  }

  /**
   * Applies the shuffle mode to both the activity's and the service's playlist objects, which can
   * be different, and persists the mode name under PLAYLIST_MODE so getPlaylistMode can read it
   * back with valueOf. commit writes synchronously.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Applies the repeat mode through the service and to the activity playlist, and persists it
   * under REPEAT_MODE; a playlist delivered by the manager is reset to OFF by
   * PlaylistManagerReceiver.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void savePlaylistFile() {
    // The playlist is handed to the manager through its static holder before the SAVE action is
    // started, under the file name "Radio230286_playlist.json".
    Intent saveIntent = new Intent("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.action.SAVE", null, this, Radio230286_PlaylistManager.class);
    saveIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio230286" + "_" + "playlist.json");
    Radio230286_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Sends a LOAD request for the same file; the manager receives the maximum acceptable file age
   * in milliseconds, and its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    Intent loadIntent = new Intent("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.action.LOAD", null, this, Radio230286_PlaylistManager.class);
    loadIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio230286" + "_" + "playlist.json");
    loadIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Asks the manager to rebuild the playlist from the track resource arrays and save it
   * afterwards. The seed playlist carries the same path, id and modes as the static build in
   * onCreate; the result comes back as PLAYLIST_EXPANDED, and the refresh animation runs until
   * then.
   */
  private void expandPlaylist() {
    // Uses the application context for the intent, so it does not hold on to this activity.
    Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230286_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio230286" + "/" + "radio_playlist_790927_260045_230286";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio230286_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230286_track_files);
    intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230286_track_titles);
    intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230286_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230286_track_types);
    intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio230286" + "_" + "playlist.json");
    intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return typeName;
  }

  /**
   * Validates the request in order: external storage mounted, playlist present, valid item, not a
   * live stream, and phone service for the ringtone type. Each failure shows its own toast and
   * stops; on success SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setItemAsRingtoneType(int trackIndex, int ringtoneType) {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    boolean notInternal = "mounted".equals(Environment.getExternalStorageState());
    if (notInternal) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          } else {
            // Only the ringtone type needs telephony; notification and alarm sounds pass this
            // check on devices without it.
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
  }

  /**
   * statusText is updated even when the title view is missing, so the text can still be saved and
   * restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Looks up the time view on first use and writes only when it exists.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Clears the fetch state right away, then on the UI thread removes the progress dialog, builds
   * the dialog fields from the item and the fetched info, and shows dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // Both checks compare by reference against TrackInfo2.empty(); only a result other than
          // that object supplies a song title and listener statistics.
          String title = info != null && info != TrackInfo2.empty() ? info.getSongTitle() : null;
          String autoMetadata = null;
          if (info != null && info != TrackInfo2.empty()) {
            // A non-zero status from the info is shown as online, zero as offline, followed by
            // listener, peak, maximum and bitrate lines.
            String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String nl = System.getProperty("line.separator");
            StringBuilder tagText = new StringBuilder();
            // Example: item title "Station" and song "Song" give "Station", a blank line, then
            // "Song"; an empty song title leaves just "Station".
            if (title.length() > 0) {
              tagText.append(item.title);
              tagText.append(nl);
              tagText.append(nl);
              tagText.append(title);
            } else {
              tagText.append(item.title);
            }
            trackInfoTitle = tagText.toString();

            StringBuilder shoutcast = new StringBuilder();
            shoutcast.append(status);
            shoutcast.append(nl);
            shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            shoutcast.append(nl);
            shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            shoutcast.append(nl);
            shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            shoutcast.append(nl);
            shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));

            autoMetadata = shoutcast.toString();
          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = autoMetadata != null ? autoMetadata : "";
          // Artist, album and year are emptied so their rows are hidden, and the description comes
          // from the item; trackInfoScrollY restarts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Builds the share text for an item. Example: title "Song", artist "A", no album and year "1999"
   * give "Song (A, 1999)"; a remote item then gets a space and its uri appended; with no title,
   * the uri alone is used. The result always passes through the listening_to format string.
   */
  private String describeNowPlaying(AudioItem audioItem) {
    String whatsPlaying = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          StringBuilder builder = new StringBuilder(title);
          builder.append(" (");
          if (hasArtist) {
            builder.append(artist);
            if (hasAlbum) {
              builder.append(", ").append(album);
            }
            if (hasYear) {
              builder.append(", ").append(year);
            }
          } else if (hasAlbum) {
            builder.append(album);
            if (hasYear) {
              builder.append(", ").append(year);
            }
          } else if (hasYear) {
            builder.append(year);
          }
          builder.append(")");
          title = builder.toString();
        }
        if (audioItem.isRemote()) {
          StringBuilder builder = new StringBuilder(title);
          if (title.length() > 0) {
            builder.append(" ");
          }
          builder.append(audioItem.uri);
          title = builder.toString();
        }
        whatsPlaying = title;
      } else {
        String trackTitle = audioItem.uri;
        if (trackTitle != null && trackTitle.length() > 0) {
          whatsPlaying = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, whatsPlaying);
  }

  // Applies a freshly loaded playlist to the service, keeping the service's current track selected
  private void mergePlaybackState(Playlist newPlaylist) {
    // Nothing happens unless both the service and the new playlist exist; with no service
    // playlist, the new one is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.init();
        // isEqualTo gets the activity's current playlist object, not newPlaylist. The service's
        // current track is carried over only when the service holds some other object. Even then
        // it happens only if that playlist matches newPlaylist; a non-matching one makes the whole
        // method return without touching the service.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is kept when it still points at the service's current item;
          // otherwise the current item is searched in the new playlist first as an item and then
          // by its uri, and -1 means it was not found.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is not valid for the new playlist leaves its current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state so list rows show the same play
        // or pause state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Context menu group ids, which also serve as runtime permission request codes for the ringtone,
   * notification and alarm actions, so they must stay distinct from request code 50 used for the
   * write-settings screen.
   */
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
  private static final int CONTEXT_MENU_GROUP_CACHE_TRACK = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
  private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_WHILE_CACHING = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
  private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
  private static final int CONTEXT_MENU_GROUP_RESET_CACHED_TRACK = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_TRACK = 19;

  /**
   * From Android 6.0 (API 23) on, changing system settings needs the user's grant checked through
   * Settings.System.canWrite; earlier versions always allow it.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    } else {
      canWriteSettings = true;
    }
    return canWriteSettings;
  }

  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
    // counts as none.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Remembers the pending action, then asks the user to grant write-settings access. OK opens the
   * system screen for this package with request code 50, which onActivityResult handles; cancel or
   * dismissal drops the pending action.
   */
  private void requestWriteSettingsPermission(final int groupId, final int trackIndex) {
    this.permissionRequestCode = groupId;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
              default: {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Second step of the set-sound flow. Without storage permission it shows a rationale dialog or
   * requests the permission directly, using the group id as request code so
   * onRequestPermissionsResult knows which action to resume. With permission it applies the action
   * immediately and clears the pending state.
   */
  private void startSetTypeWithPermission(final int groupId, final int trackIndex) {
    this.permissionRequestCode = groupId;
    this.pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Display a dialog with rationale.
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  // permissionRequestCode still holds the group id stored at the start of this
                  // method, so the request code matches the direct request below.
                  ActivityCompat.requestPermissions(Radio230286.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
                default: {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        // Storage permission has not been granted yet. Request it directly.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
      }
    } else {
      switch (groupId) {
        case CONTEXT_MENU_GROUP_ALARM: {
          setItemAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        case CONTEXT_MENU_GROUP_NOTIFICATION: {
          setItemAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case CONTEXT_MENU_GROUP_RINGTONE: {
          setItemAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument;
   * dismissing by back or outside touch reaches the cancel listener instead.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create();
    dialog.show();
  }

  /**
   * The request code is the context menu group id; only the first grant result is checked and the
   * remembered track index is used. The pending fields are cleared on every path, including codes
   * passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_MENU_GROUP_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case CONTEXT_MENU_GROUP_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case CONTEXT_MENU_GROUP_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Encodes each entry as group = action and item id = track position, which onContextItemSelected
   * decodes; nothing is added for an invalid position, and track info is offered only when the
   * item exists.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        contextMenu.setHeaderTitle(audioItem.title);
        contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService()) {
        contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        contextMenu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * -1 means take the control color from the toolbar theme; any other value is used as is.
   * Example: with no toolbar theme attribute and -1, statusColor keeps its previous value,
   * starting at 0xDFFFFFFF. The text color is tinted from statusColor when a theme exists.
   */
  private void applyToolbarColor(int colorIn) {
    if (colorIn == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(Radio230286.this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        statusColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      statusColor = colorIn;
    }
    toolbarTextColor = statusColor;
    int toolbarTheme = ThemeUtils.getThemeResId(Radio230286.this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      toolbarTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), statusColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      // SRC_IN replaces the icon's color with statusColor while keeping its shape.
      imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(statusColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(statusColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Ignores null or empty messages; the Toast is created once with empty text and then only its
   * text changes.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Radio230286.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Attaches an adapter on first call and swaps the playlist on later ones, scrolls to the
   * position saved by savePlaybackState (0 if none), then handles a pending auto-play. Auto-play
   * starts only when the service is stopped, or paused on another playlist, so it never interrupts
   * playback of this one.
   */
  private void refreshTrackList() {
    if (this.recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230286));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      // Without a connected service neither request is consumed here; the connection callback
      // handles them later.
      if (autoPlayTrack < 0) {
        if (pendingAutoPlay) {
          boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
            playTrack(0);
          }
          pendingAutoPlay = false;
        }
      } else {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      }
    }
  }

  private SharedPreferences getPlayerPreferences() {
    // Player settings are kept in a named preferences file, separate from this activity's own
    // getPreferences file that holds the list position.
    return getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Precedence: the saved preference, then the activity playlist's mode, then the service's mode,
   * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPlayerPreferences();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Expands the refresh item's action view when the menu already exists; otherwise sets
   * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
   */
  private void startRefreshAnimation() {
    boolean startWhenReady = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenReady = false;
    }
    startProgressWhenReady = startWhenReady;
  }

  /**
   * Also clears the deferred request so a menu created later does not restart the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Saves the first fully visible row (-1 becomes 0) so refreshTrackList can scroll back, plus the
   * playlist's playback state name and current index, into this activity's private preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          if (playlist != null) {
            String playerState = playlist.playbackState.name();
            editor.putString("playerState", playerState);
            int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible: pause only when the service reports playing and
   * holds this playlist, play in every other case.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean playing = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Does nothing unless the service holds this playlist. It sets the title only when the title
   * view reference has been cleared, writes the current time, and starts the one-second progress
   * loop when media is actually playing.
   */
  private void updatePlaybackUi() {
    if (audioService != null) {
      boolean isPlaying = isPlayingPlaylist();
      if (isPlaying) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getPosition();
          String text;
          if (currentPosition != -1) {
            text = TimeFormatter.format(currentPosition);
          } else {
            text = "0:00";
          }
          setTimeText(text);
          boolean isMediaPlaying = audioService.isPlaying();
          if (isMediaPlaying) {
            if (timeCurrentView != null) {
              timeCurrentView.postDelayed(progressRunnable, 1000);
            }
          }
        } else {
          setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Saves the dialog, title and menu state under the keys onCreate reads back. The description
   * scroll offset is read from the live view only while the info dialog is showing; otherwise the
   * key is not written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * For expandable playlists, a playlist left in the EXPANDED state is expanded again and a SAVED
   * one is reloaded if its file is under one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio230286_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(1000L * 60L * 60L * 24L);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here keeps the list position current even if the activity is killed before onStop.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set while the activity is retained through a configuration change and cleared again in
    // onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Handles the control views. Play hands this playlist to the service and starts it at the
   * playlist's current index, or 0 without a playlist. Previous and next go to the service when it
   * holds this playlist; otherwise they only move the local cursor and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
          startService(serviceIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else if (viewId == R.id.stop) {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio230286.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio230286.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode counts
        // as OFF.
        switch (mode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Pins share as an always-visible action with its icon or removes it, keeps the refresh item
   * only for expandable playlists, and replays a refresh animation requested before the menu
   * existed.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Menu actions. Refresh saves the list position, then asks the manager to expand the playlist
   * again. Items left unhandled, including both shuffle choices after their mode is applied, are
   * also passed to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      }
      case R.id.share: {
        String whatsPlaying = "";
        // Prefers the service's now-playing text unless it is empty or the no_track string, and
        // appends a remote item's uri; without a track it describes the playlist's current item,
        // and as a last resort names the app.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            whatsPlaying = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (whatsPlaying.length() > 0) {
              whatsPlaying = whatsPlaying + " ";
            }
            whatsPlaying = whatsPlaying + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          whatsPlaying = describeNowPlaying(playlist.getCurrentItem());
        }
        if (whatsPlaying.length() == 0) {
          whatsPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, whatsPlaying);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Decodes the entry: the item id is the track position and the group id is the action.
   * Sound-setting actions go to the storage step when settings are writable, else to the
   * write-settings step first. Cache actions call the bound cache service directly when it exists
   * and otherwise send the equivalent intent to it. Track info opens progress dialog 3, whose
   * preparation starts the fetch.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      int groupId = item.getGroupId();
      if (groupId != CONTEXT_MENU_GROUP_TRACK_INFO) {
        switch (groupId) {
          case CONTEXT_MENU_GROUP_RINGTONE: {
            if (ringtoneAllowed) {
              boolean canWriteSettings = canWriteSettings();
              if (canWriteSettings) {
                startSetTypeWithPermission(groupId, position);
              } else {
                requestWriteSettingsPermission(groupId, position);
              }
            }
            break;
          }
          case CONTEXT_MENU_GROUP_NOTIFICATION: {
            if (notificationAllowed) {
              boolean canWriteSettings = canWriteSettings();
              if (canWriteSettings) {
                startSetTypeWithPermission(groupId, position);
              } else {
                requestWriteSettingsPermission(groupId, position);
              }
            }
            break;
          }
          case CONTEXT_MENU_GROUP_ALARM: {
            if (alarmAllowed) {
              boolean canWriteSettings = canWriteSettings();
              if (canWriteSettings) {
                startSetTypeWithPermission(groupId, position);
              } else {
                requestWriteSettingsPermission(groupId, position);
              }
            }
            break;
          }
          case CONTEXT_MENU_GROUP_SHARE: {
            if (shareAllowed) {
              Intent mailIntent = null;
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                  String whatsPlaying = describeNowPlaying(audioItem);
                  if (whatsPlaying.length() == 0) {
                    whatsPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                  }
                  mailIntent = new Intent(Intent.ACTION_SEND);
                  mailIntent.setType("text/plain");
                  mailIntent.putExtra(Intent.EXTRA_TEXT, whatsPlaying);
                } else {
                  Toast.makeText(Radio230286.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(Radio230286.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (mailIntent != null) {
                startActivity(mailIntent);
              }
            }
            break;
          }
          case CONTEXT_MENU_GROUP_CACHE_AND_PLAY: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Each PendingIntent gets its own request code from RequestCodes.next(), so it is
                // not merged with an earlier PendingIntent built from an equal intent.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                  playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX", Radio230286_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", title);
                }
                // The play request carries a PendingIntent that reloads this screen's playlist
                // file, so the service can rebuild the playlist when the download finishes.
                Intent loadIntent = Radio230286_PlaylistManager.createLoadIntent(this, "Radio230286" + "_" + "playlist.json");
                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                  } else {
                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(cacheIntent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break;
          }
          case CONTEXT_MENU_GROUP_CACHE_TRACK: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // A bound cache service queues the download directly; otherwise the DOWNLOAD
                // action is started without autoplay.
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(audioItem.uri);
                  return true;
                }
                Intent cacheIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                startService(cacheIntent);
                return true;
              }
            }
            break;
          }
          case CONTEXT_MENU_GROUP_CANCEL_CACHE: {
            if (playlist != null && audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
            break;
          }
          case CONTEXT_MENU_GROUP_PLAY_TRACK:
          case CONTEXT_MENU_GROUP_PLAY_TRACK_WHILE_CACHING: {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          case CONTEXT_MENU_GROUP_PAUSE_TRACK: {
            // Pause and stop apply only when the service holds this playlist and the chosen
            // position is its current track; otherwise the selection falls through to the final
            // return true without effect.
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
              return true;
            }
            break;
          }
          case CONTEXT_MENU_GROUP_STOP_TRACK: {
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
              return true;
            }
            break;
          }
          case CONTEXT_MENU_GROUP_RESET_CACHED_TRACK: {
            // For the playing track, the player is rewound before its cache progress is reset to
            // 0. Other tracks need a bound cache service.
            if (audioService != null && playlist != null) {
              boolean needRefresh = false;
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.resetPlayback();
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                }
                needRefresh = true;
              } else if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                needRefresh = true;
              }
              if (needRefresh) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break;
          }
          case CONTEXT_MENU_GROUP_DELETE_CACHED_TRACK: {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteItem(audioItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break;
          }
          default: {
            return super.onContextItemSelected(item);
          }
        }
      } else if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          gettingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onTrackClick(int index) {
    // Negative indexes, such as a row with no valid position, are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the playlist cursor, then reads the track from the adapter at the same index; nothing is
   * sent unless both a track and a connected service exist. The service gets this playlist and a
   * play request for the index; the title view reference is cleared so the next UI update rewrites
   * the title.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem track = null;
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (playlistAdapter != null) {
      track = (AudioItem) playlistAdapter.getItem(trackIndex);
    }

    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", trackIndex);
      startService(serviceIntent);
      trackTitleView = null;
      // If the service is not bound, the same play intent is used to bind again, and the
      // connection callback refreshes the UI.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Applies the manager's results. A loaded or expanded playlist replaces the activity's one with
   * repeat forced to OFF and the saved shuffle mode, is merged with the service's playback state
   * and shown; a missing file triggers an expand from resources; an expand error stops the refresh
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before the playlist is replaced, so it compares the service against the old
        // playlist; a service holding no playlist counts as matching.
        boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio230286_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaybackState(playlist);
          refreshTrackList();
          // The loaded playlist is written back to the file right away.
          savePlaylistFile();
          if (playlistMatchesService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();

          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio230286_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaybackState(playlist);
          refreshTrackList();
          if (playlistMatchesService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The animation stops even when no playlist was delivered.
        stopRefreshAnimation();
      } else if ("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev260045.app790927.Radio230286.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // The status extra must be a PlaylistStatus name; valueOf throws on anything else.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            case ERROR_LOADING: {
              break;
            }
            case ERROR_SAVING: {
              break;
            }
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reflects service broadcasts in the controls, ignoring all of them while the service holds a
   * different playlist. State changes update buttons, title, time and blink and then redraw the
   * list; position, now-playing text and error broadcasts update the time and title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
        // A missing or unknown STATE extra makes valueOf throw, so the service is expected to
        // always send a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing already shows pause and resets progress to 0 so the controls react before
          // audio starts.
          case Preparing: {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Playing: {
            updatePlaybackUi();
            updatePlayButtons(true);

            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);

            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            // The title is blanked after a stop unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // Paused starts the time blink; Preparing, Playing and Stopped stop it and leave the
          // time visible.
          case Paused: {
              updatePlayButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          }
        }

        // The list is redrawn after each state change so row indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra reads as 0, which shows "0:00".
          int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setTimeText(TimeFormatter.format(currentPosition));
        } else {
          int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(currentPosition));
        }
      } else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string; while the service is stopped, a real title
        // becomes empty unless the current title already shows no_track.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              trackTitle = "";
            }
          }
        }
        setTrackTitle(trackTitle);
      } else if ("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
        // An error message replaces the track title; a broadcast without a message changes
        // nothing.
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Set by cacheConnection and null before it connects; the cache actions fall back to intents
   * sent to AudioCacheService when it is null.
   */
  private AudioCacheService audioCacheService;

  // Brings the cache state of each playlist track in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be assigned before execute; the task reads the activity's playlist, service and cache
     * service through it.
     */
    Radio230286 radio;
    private Playlist playlist;
    private AudioService audioService;

    /**
     * Runs on the UI thread and snapshots the playlist and service, so the background loop works
     * on a fixed pair even if the activity fields change.
     */
    @Override
    protected void onPreExecute() {
      playlist = radio.playlist;
      audioService = radio.audioService;
    }

    /**
     * For each playlist item known to the cache, a "cached" flag whose file is missing is cleared,
     * and a DOWNLOADED entry becomes cached if its file exists or is reset to NONE otherwise. With
     * a service present, QUEUED entries are re-queued while online, stale PLAYING or STREAMING
     * entries become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from the
     * service.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
      boolean dataSetChanged = false;

      if (playlist != null) {
        if (radio.audioCacheService != null) {
          boolean netConnected = NetworkState.isOnline();
          final boolean downloadAllowed = netConnected;

          if (audioService == null) {
            int tracks = playlist.size();
            for (int track = 0; track < tracks; track++) {
              // Checked on each track so the cancel(true) in onStop ends the loop between items.
              if (isCancelled()) {
                break;
              }
              AudioItem audioItem = playlist.getItem(track);
              if (audioItem != null) {
                String id = audioItem.uri;
                if (radio.audioCacheService.hasItem(id)) {
                  CacheItem cacheItem = radio.audioCacheService.getItem(id);
                  if (cacheItem.cached) {
                    boolean mergedCachedItem = false;
                    if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File cachedFile = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                      if (cachedFile.exists()) {
                        mergedCachedItem = true;
                      }
                    }
                    if (!mergedCachedItem) {
                      radio.audioCacheService.setItemFlag(id, false);
                      dataSetChanged = true;
                    }
                  } else {
                    CacheItem.CacheState cacheState = cacheItem.state;
                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                      boolean mergedCachedItem = false;
                      if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        File cachedFile = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                        if (cachedFile.exists()) {
                          mergedCachedItem = true;
                        }
                      }
                      if (mergedCachedItem) {
                        radio.audioCacheService.setItemFlag(id, true);
                      } else {
                        radio.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                      }
                      dataSetChanged = true;
                    }
                  }
                }
              }
            }
          } else {
            boolean isPlaying = false;
            AudioItem currentTrack = null;
            // Without this playlist in the service, no item is treated as current, so any PLAYING
            // or STREAMING entry found is set to STOPPED.
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (isPlaying) {
              currentTrack = audioService.getCurrentItem();
            } else {
              currentTrack = AudioItem.empty();
            }
            int tracks = playlist.size();
            for (int track = 0; track < tracks; track++) {
              if (isCancelled()) {
                break;
              }
              AudioItem audioItem = playlist.getItem(track);
              if (audioItem != null) {
                String id = audioItem.uri;
                boolean isCurrent = audioItem.isSameAs(currentTrack);
                if (radio.audioCacheService.hasItem(id)) {
                  CacheItem cacheItem = radio.audioCacheService.getItem(id);
                  if (cacheItem.cached) {
                    boolean mergedCachedItem = false;
                    if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      File cachedFile = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                      if (cachedFile.exists()) {
                        mergedCachedItem = true;
                      }
                    }
                    if (!mergedCachedItem) {
                      radio.audioCacheService.setItemFlag(id, false);
                      dataSetChanged = true;
                    }
                  } else {
                    CacheItem.CacheState cacheState = cacheItem.state;
                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                      boolean mergedCachedItem = false;
                      if (radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        File cachedFile = new File(radio.audioCacheService.getItemPath(cacheItem.fileName));
                        if (cachedFile.exists()) {
                          mergedCachedItem = true;
                        }
                      }
                      if (mergedCachedItem) {
                        radio.audioCacheService.setItemFlag(id, true);
                      } else {
                        radio.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                      }
                      dataSetChanged = true;
                    }
                  }
                  CacheItem.CacheState cacheState = cacheItem.state;
                  // Only downloadable items that are not live streams are queued again, and only
                  // while the network check reported online.
                  if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                    if (audioItem.isDownloadable()) {
                      if (!audioItem.type.isLiveStream()) {
                        radio.audioCacheService.enqueueDownload(audioItem.uri);
                      }
                    }
                  } else {
                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                      if (!isPlaying || !isCurrent) {
                        radio.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                        dataSetChanged = true;
                      }
                    }
                  }
                }

                // Example: if the service is playing this playlist and is streaming, the current
                // item is marked STREAMING; if it is paused, PAUSED; if it is neither playing nor
                // paused, its state is left alone.
                if (isPlaying && isCurrent) {
                  AudioCacheService audioCacheService = null;
                  CacheItem.CacheState cacheState = null;
                  if (audioService.isPlaying()) {
                    if (audioService.isStreaming()) {
                      audioCacheService = radio.audioCacheService;
                      cacheState = CacheItem.CacheState.STREAMING;
                    } else {
                      audioCacheService = radio.audioCacheService;
                      cacheState = CacheItem.CacheState.PLAYING;
                    }
                  } else if (audioService.isPaused()) {
                    audioCacheService = radio.audioCacheService;
                    cacheState = CacheItem.CacheState.PAUSED;
                  }
                  if (audioCacheService != null) {
                    audioCacheService.setItemState(id, cacheState);
                    dataSetChanged = true;
                  }
                }
              }
            }

          }
        } else if (radio.playlist != null) {
          // No cache service.
          AudioCacheService audioCacheService = radio.audioCacheService;
        }
      }
      // True when at least one cache entry was changed, which tells onPostExecute to redraw the
      // list.
      return new Boolean(dataSetChanged);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean dataSetChanged) {
      // Skips the redraw for a cancelled task, when nothing changed, or when the list view is
      // gone.
      if (!isCancelled() && dataSetChanged && radio.recyclerView != null) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
