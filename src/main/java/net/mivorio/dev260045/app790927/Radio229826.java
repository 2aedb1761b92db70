/*
 * Drives a playlist screen for radio tracks: it lists the playlist in a RecyclerView, forwards
 * play, pause, stop, skip, shuffle and repeat requests to a bound AudioService, and shows track
 * details in managed dialogs. onCreate either builds the playlist straight from resource arrays or
 * asks Radio229826_PlaylistManager to load it, and that service's broadcasts later swap in the
 * loaded or expanded playlist. onStart binds AudioService and AudioCacheService and registers
 * three local receivers; onStop saves, cancels, unbinds and unregisters them. The playlist,
 * audioService and cacheService fields are shared by the connections, receivers, menu handlers and
 * the background CacheSyncTask, and a requested autoPlayTrack waits until the audio service is
 * connected.
 */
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Implements the control-button click listener plus the adapter's row-click and row-context-menu
 * callbacks, so the adapter built in setupList reports taps and long presses back into this
 * activity.
 */
public class Radio229826 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
	PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Static, so one checker serves every instance; isParentReachable hands it this activity and
	 * the string "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean defaultEnabled = true;

	/**
	 * Every action, extra and preference name below is built by appending to this prefix, so
	 * changing it changes every intent this activity sends and every broadcast it listens for.
	 */
	private static final String IntentPrefix = "net.mivorio.dev260045.app790927.";

	/**
	 * Runs when AudioService binds: it reads the service from the binder's serviceRef, reconciles
	 * this activity's playlist with the one the service already holds, then starts any auto-play
	 * that was requested before the service existed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The checks of audioService against null that follow cover a serviceRef that yields
			// no service.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Refreshing before the checks below means the title, time and play/pause buttons
			// reflect a track that was already playing before this activity bound.
			refreshPlayerUi();

			// A paused track from this activity's playlist starts the time display blinking, the
			// same reaction the Paused broadcast gets in AudioServiceReceiver.
			if (audioService != null && isOwnPlaylistActive())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A service holding a non-empty playlist keeps it and is only adopted when it
				// matches ours; a service with no playlist, or an empty one, is given this
				// activity's playlist instead.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// Take over the audio service's instance when it holds the same playlist.
					if (playlist.isSameAs(audioServicePlaylist))
					{
						// After this assignment the activity and the service work on one Playlist
						// object, so the adapter is repointed at it as well, otherwise rows would
						// show the discarded instance.
						playlist = audioServicePlaylist;
						audioService.playerType = AudioPlayerType;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioPlayerType;
					audioService.setAutoPlay(false);
				}

				// A track index from the starting intent takes priority over autoPlayFirst; both
				// requests are cleared once used so a later reconnect does not start playback
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null, which is why playTrack can see a service while serviceBound is false.
			serviceBound = false;
		}
	};

	/**
	 * Runs when AudioCacheService binds: it selects the cache data file, merges this activity's
	 * own cache file into it, and starts a CacheSyncTask to reconcile cache entries with the
	 * playlist and playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFromFile(CacheFilename);
			// A new task is created on every connection; onStop cancels and drops it so it never
			// outlives the binding.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio229826.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cache helper is dropped together with the binding flag; cacheService itself
			// keeps its reference, so code that reaches it checks cacheService rather than
			// cacheBound.
			cacheHelper = null;
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;
	private int themedColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared against the no-track
	 * string to decide whether a stop or metadata broadcast blanks the title.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheHelper cacheHelper;
	private MenuItem refreshItem;

	private Playlist playlist;

	private TextView trackTitleView, currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;

	/**
	 * Uri of the last live stream whose remote info lookup reported an error; onPrepareDialog
	 * skips the remote lookup for that same uri and shows empty info instead. It is saved in the
	 * instance state.
	 */
	volatile String lastBadHtml;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Item whose info is being fetched while the progress dialog is up; it is saved across
	 * recreation so onPrepareDialog can restart the fetch, and cleared once results are prepared
	 * or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Text shown by the track info dialog, filled by fillTrackInfo and saved in
	 * onSaveInstanceState so the dialog survives recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, read from its ScrollView on save and reapplied when the
	 * dialog is prepared; reset to 0 for each new info result.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is meant to be visible; set when it is shown and cleared by its
	 * OK button or cancel.
	 */
	boolean showingTrackInfo;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Single toast reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * Values 1 to 3 serve both as the type passed between the context menu and setWithPermission
	 * and as the request code of the storage permission request, so onRequestPermissionsResult can
	 * tell which sound to set.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_CONNECTING_MEDIA_PLAYER = 3;
	/**
	 * Player type written into the audio service and its play intents each time this activity
	 * hands over its playlist.
	 */
	private static final int AudioPlayerType = 3;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, passed as the maximum age of the stored
	 * playlist when loading it.
	 */
	private static final long PlaylistMaxAgeMillis = 24L * 60 * 60 * 1000;
	private static final String PlaylistFilename = "Radio229826_playlist.json";
	private static final String CacheFilename = "Radio229826_cache.dat";

	/**
	 * Keys in the activity's own getPreferences file, written by savePlaylistIndex; LIST_INDEX is
	 * read back by setupList to restore the scroll position.
	 */
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";

	/**
	 * These are used as the group id of context menu entries while the item id carries the row
	 * position; onContextItemSelected switches on the group.
	 */
	private static final int ContextMenuSetRingtone = 1;
	private static final int ContextMenuSetNotificationSound = 2;
	private static final int ContextMenuSetAlarmSound = 3;
	private static final int ContextMenuShare = 4;
	private static final int ContextMenuShowTrackInfo = 6;
	private static final int ContextMenuDownloadAndPlay = 11;
	private static final int ContextMenuDownload = 12;
	private static final int ContextMenuCancelDownload = 13;
	private static final int ContextMenuPlay = 14;
	private static final int ContextMenuPlayTrack = 15;
	private static final int ContextMenuPause = 16;
	private static final int ContextMenuStop = 17;
	private static final int ContextMenuResetPosition = 18;
	private static final int ContextMenuDeleteDownload = 19;

	/**
	 * Broadcast actions received from the audio service through LocalBroadcastManager and handled
	 * by AudioServiceReceiver.
	 */
	private static final String StateChanged = IntentPrefix + "broadcast.STATE_CHANGED";
	private static final String MetadataChanged = IntentPrefix + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String PositionChanged = IntentPrefix + "broadcast.POSITION_CHANGED";
	private static final String TrackChanged = IntentPrefix + "broadcast.TRACK_CHANGED";
	private static final String AudioError = IntentPrefix + "broadcast.ERROR";

	/**
	 * Broadcast actions and extras of SetRingtoneService; setRingtone fills the three extras.
	 */
	private static final String RingtoneSet = IntentPrefix + "SetRingtoneService.RINGTONE_SET";
	private static final String RingtoneError = IntentPrefix + "SetRingtoneService.ERROR";
	private static final String RingtoneExtraAudioItem = IntentPrefix + "SetRingtoneService.AUDIO_ITEM";
	private static final String RingtoneExtraAudioFolder = IntentPrefix + "SetRingtoneService.AUDIO_FOLDER";
	private static final String RingtoneExtraRingtoneType = IntentPrefix + "SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Extras shared by the play, download and autoplay intents sent to the audio and cache
	 * services.
	 */
	private static final String ExtraTrackIndex = IntentPrefix + "extra.TRACK_INDEX";
	private static final String ExtraPlayerType = IntentPrefix + "extra.PLAYER_TYPE";
	private static final String ExtraPlaylistId = IntentPrefix + "extra.PLAYLIST_ID";
	private static final String ExtraPlaylistManagerPrefix = IntentPrefix + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String ExtraTitle = IntentPrefix + "extra.TITLE";
	private static final String ExtraPlaylistLoadIntent = IntentPrefix + "extra.PLAYLIST_LOAD_INTENT";
	private static final String ExtraFromUri = IntentPrefix + "extra.FROM_URI";
	private static final String ExtraAutoplay = IntentPrefix + "extra.AUTOPLAY";
	private static final String ExtraAutoplayIntent = IntentPrefix + "extra.AUTOPLAY_INTENT";
	private static final String ExtraState = IntentPrefix + "extra.STATE";
	private static final String ExtraSeekPosition = IntentPrefix + "extra.SEEK_POSITION";
	private static final String ExtraNowPlayingText = IntentPrefix + "extra.NOW_PLAYING_TEXT";
	private static final String ExtraErrorMessage = IntentPrefix + "extra.ERROR_MESSAGE";

	/**
	 * Service actions; the cache actions are used only when the cache service is not bound and the
	 * request must go through startService.
	 */
	private static final String ActionPlay = IntentPrefix + "audio.action.PLAY";
	private static final String ActionStart = IntentPrefix + "audio.action.START";
	private static final String ActionCacheDownload = IntentPrefix + "AudioCache.action.DOWNLOAD";
	private static final String ActionCacheDelete = IntentPrefix + "AudioCache.action.DELETE";

	/**
	 * Playlist manager actions and broadcasts share this longer prefix; PlaylistManagerReceiver is
	 * registered for the five broadcasts.
	 */
	private static final String PlaylistManagerPrefix = IntentPrefix + "Radio229826.PlaylistManager.";
	private static final String ActionLoadPlaylist = PlaylistManagerPrefix + "action.LOAD";
	private static final String ActionSavePlaylist = PlaylistManagerPrefix + "action.SAVE";
	private static final String ActionExpandPlaylist = PlaylistManagerPrefix + "action.EXPAND";
	private static final String PlaylistLoaded = PlaylistManagerPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String PlaylistNotLoaded = PlaylistManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PlaylistSaved = PlaylistManagerPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String PlaylistExpanded = PlaylistManagerPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String PlaylistError = PlaylistManagerPrefix + "broadcast.ERROR";

	/**
	 * Extras for load, save and expand requests; the ResId extras carry resource array ids from
	 * which the manager builds tracks.
	 */
	private static final String PlaylistExtraFilename = IntentPrefix + "PlaylistManager.extra.FILENAME";
	private static final String PlaylistExtraMaxAgeMillis = IntentPrefix + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PlaylistExtraFilesResId = IntentPrefix + "PlaylistManager.extra.FILES_RES_ID";
	private static final String PlaylistExtraTitlesResId = IntentPrefix + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String PlaylistExtraDescriptionsResId = IntentPrefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PlaylistExtraTrackTypesResId = IntentPrefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PlaylistExtraSaveAfterExpanding = IntentPrefix + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PlaylistExtraStatus = IntentPrefix + "PlaylistManager.extra.STATUS";

	/**
	 * Preference file holding the shuffle and repeat modes; it is separate from getPreferences,
	 * which stores the list position and current track.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(IntentPrefix + "AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A color of -1 means no explicit accent, so the accent comes from the toolbar theme's control
	 * color; themedColor is then the accent tinted by that theme. The accent colors the play,
	 * pause and stop icons and the title and time texts, skipping any view the layout lacks.
	 */
	private void applyColors(int color)
	{
		if (color != -1)
		{
			accentColor = color;
		}
		else
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// When the toolbar theme attribute resolves to 0, accentColor keeps whatever value it
			// had before.
			if (theme != 0)
				accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
		}

		themedColor = accentColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			themedColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, theme), accentColor);

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView view = (TextView)findViewById(R.id.track_title);
		if (view != null)
			view.setTextColor(accentColor);

		view = (TextView)findViewById(R.id.time_current);
		if (view != null)
			view.setTextColor(accentColor);

		image = (ImageView)findViewById(R.id.stop);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Mirrors audio service broadcasts onto the control bar: state changes switch the buttons and
	 * blinking, position updates move the seek bar and time, metadata sets the title, and errors
	 * show their message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react while our playlist is the one in the audio service.
			if (!isOwnPlaylistActive())
				return;

			if (StateChanged.equals(action))
			{
				String state = intent.getStringExtra(ExtraState);
				intent.getIntExtra(ExtraPlayerType, 0);

				RecyclerView.Adapter adapter;

				// PlaybackState.valueOf throws for a null or unrecognised state string, so a
				// STATE_CHANGED broadcast is expected to carry ExtraState.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					// Passing true shows the pause button while preparing, as long as this
					// playlist is the service's one.
					setPlayControls(true);

					stopBlink();

					// We are preparing, so reset state.
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					refreshPlayerUi();

					setPlayControls(true);

					stopBlink();
					break;
				case Paused:
					setPlayControls(false);

					// A paused track keeps its time shown but blinking until a Preparing, Playing
					// or Stopped broadcast calls stopBlink.
					startBlink();
					break;
				case Stopped:
					resetProgress();

					setPlayControls(false);

					stopBlink();

					// On stop the title is blanked, unless it already reads the no-track text,
					// which is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so each row can show the new playback
				// state.
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if (PositionChanged.equals(action))
			{
				// seekBar stays null until resetProgress looks it up and onStop clears it again,
				// so the time text may be the only thing updated.
				if (seekBar != null)
				{
					int position = intent.getIntExtra(ExtraSeekPosition, 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra(ExtraSeekPosition, 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if (MetadataChanged.equals(action))
			{
				String text = intent.getStringExtra(ExtraNowPlayingText);

				// An empty now-playing text becomes the no-track string; a non-empty one is
				// blanked while the service is stopped and the title does not already read
				// no-track, keeping the stopped screen empty.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
					text = "";

				setTrackTitle(text);
			}
			else if (!TrackChanged.equals(action) && AudioError.equals(action))
			{
				String message = intent.getStringExtra(ExtraErrorMessage);
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!RingtoneSet.equals(action))
				RingtoneError.equals(action);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a failed load starts an expansion from resources, and an expansion error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (PlaylistLoaded.equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old one: true when the service has none or holds the same playlist, in
				// which case the service receives the new one below.
				boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Each replacement resets repeat to OFF while shuffle comes from the saved
				// preference, through getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the playlist over through a static slot rather than the
				// intent.
				Playlist replacement = Radio229826_PlaylistManager.getLoadedPlaylist();
				if (replacement != null)
				{
					playlist = replacement;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// applyPlaylist runs first so the new playlist takes the service's current
					// index and playback state before the adapter shows it; it does nothing while
					// no service is bound.
					applyPlaylist(playlist);

					setupList();

					// Only a loaded playlist is saved here; an expansion is already asked to save
					// through the expand intent's save-after-expanding extra.
					savePlaylist();

					if (autoStart)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioPlayerType;
					}

					refreshPlayerUi();

					if (audioService != null && isOwnPlaylistActive())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							startBlink();
					}
				}
			}
			else if (PlaylistNotLoaded.equals(action))
			{
				// When the stored playlist cannot be loaded, it is rebuilt from the resource
				// arrays by an expansion, which also shows the refresh progress.
				expandPlaylist();
			}
			else if (PlaylistExpanded.equals(action))
			{
				boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist replacementPlaylist = Radio229826_PlaylistManager.getLoadedPlaylist();
				if (replacementPlaylist != null)
				{
					playlist = replacementPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);

					setupList();

					if (autoStart)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioPlayerType;
					}
				}

				// The refresh animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if (PlaylistSaved.equals(action))
			{
			}
			else if (PlaylistError.equals(action))
			{
				String status = intent.getStringExtra(PlaylistExtraStatus);
				if (status != null)
				{
					// valueOf throws on a status name that PlaylistStatus does not declare.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first call and otherwise repoints it at the current playlist,
	 * restores the saved scroll position, then starts any pending auto-play once both the playlist
	 * and the service exist.
	 */
	private void setupList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229826));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Without a service the auto-play fields stay set, and onServiceConnected handles them
		// when the binding completes.
		if (playlist == null || audioService == null)
			return;

		// Play the specified track if positive. Otherwise, play the first only if explicitly requested.
		boolean playlistChanged;
		// playlistChanged is true when this playlist is the service's one. The track plays when
		// the service is stopped, or when it is paused on a different playlist; for example, a
		// service paused on this same playlist is left paused.
		if (autoPlayTrack >= 0)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			playlistChanged = playlist.isSameAs(audioServicePlaylist);
			if (audioService.isStopped())
				playTrack(autoPlayTrack);
			else if (audioService.isPaused() && !playlistChanged)
			{
				playTrack(autoPlayTrack);
			}
			// The index is consumed even when neither condition held, so it is never retried
			// later.
			autoPlayTrack = -1;
		}
		else if (autoPlayFirst)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			playlistChanged = playlist.isSameAs(audioServicePlaylist);
			if (audioService.isStopped())
				playTrack(0);
			else if (audioService.isPaused() && !playlistChanged)
			{
				playTrack(0);
			}
		}
		else
			return;

		autoPlayFirst = false;
	}

	// UI HELPER METHODS

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshInProgress = false;
	}

	/**
	 * Builds the share text. A titled item becomes "title (artist, album, year)" keeping only
	 * non-empty parts, plus " uri" for a remote item; an untitled item uses its uri; a null item
	 * gives an empty name. For example title "Morning", artist "A", empty album and year "1999"
	 * gives "Morning (A, 1999)".
	 */
	private String listeningTo(AudioItem item)
	{
		String itemName = "";
		if (item != null)
		{
			String title = item.title;
			if (title == null || title.length() <= 0)
			{
				String stationName = item.uri;
				if (stationName != null && stationName.length() > 0)
				{
					itemName = item.uri;
				}
			}
			else
			{
				boolean showArtist, showBand, showPerformers;
				String artist = item.artist;
				String band = item.album;
				String performers = item.year;

				showArtist = artist != null && artist.length() > 0;
				showBand = band != null && band.length() > 0;
				showPerformers = performers != null && performers.length() > 0;

				if (showArtist || showBand || showPerformers)
				{
					title += " (";
					if (showArtist)
					{
						title += artist;
						if (showBand)
							title += ", " + band;
						if (showPerformers)
							title += ", " + performers;
					}
					else if (showBand)
					{
						title += band;
						if (showPerformers)
							title += ", " + performers;
					}
					else
						title += performers;
					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				itemName = title;
			}
		}

		// The name is placed into the listening_to format string, so even an empty name produces
		// that string's surrounding text.
		return getString(R.string.listening_to, itemName);
	}

	/**
	 * Reuses one Toast and replaces its text, so quick repeated taps on shuffle or repeat update
	 * one message rather than showing a new toast each time; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * False without a bound cache service or for a null or empty path; otherwise checks whether a
	 * file exists at the path the cache service gives for that name.
	 */
	private boolean isCachedFile(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	// PERMISSIONS

	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; an absent
	 * manager also counts as a phone, so the ringtone entry stays offered.
	 */
	private boolean isCellular()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		return false;
	}

	/**
	 * The OK and Cancel buttons share one listener, which tells them apart by the button id it
	 * receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener
		cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Records the request, then offers the system write-settings screen for this package; the
	 * answer returns to onActivityResult with REQUEST_WRITE_SETTINGS. Declining or cancelling
	 * clears the pending pair so a later result does nothing.
	 */
	private void askWriteSettingsPermission(final int type, final int trackIndex)
	{
		pendingPermissionRequest = type;
		pendingPermissionTrack = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		}, (new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}));
	}

	/**
	 * Runs once write-settings access exists: it checks storage permission, asking for it with
	 * permissionType as the request code so onRequestPermissionsResult can map the answer to a
	 * sound type. With storage already granted it sets the sound at once and clears the pending
	 * pair.
	 */
	private void setWithPermission(int permissionType, int trackIndex)
	{
		pendingPermissionRequest = permissionType;
		pendingPermissionTrack = trackIndex;

		// Storage access is needed before a sound can be set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the explanation dialog goes first and only
			// its OK button asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio229826.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			return;
		}

		// Maps request types 1, 2 and 3 to the RingtoneManager type handed to setRingtone; any
		// other value sets nothing.
		switch (permissionType)
		{
		case REQUEST_SET_RINGTONE:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_SET_ALARM_SOUND:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * -1 in both fields means nothing is pending; onActivityResult resumes only when both are set.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Request codes 1 to 3 are the ones setWithPermission used; a grant sets the matching sound
	 * for the remembered track, while any other code goes to the base class. The pending pair is
	 * cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case REQUEST_SET_NOTIFICATION_SOUND:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case REQUEST_SET_ALARM_SOUND:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Back from the write-settings screen: with access now granted the remembered request resumes
	 * through setWithPermission, whose next step is the storage permission check.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					setWithPermission(pendingPermissionRequest, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for a ringtone, that the device is a phone. Each failure
	 * shows a toast and stops; otherwise the item, folder and type go to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(Radio229826.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(Radio229826.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range index gives a null item and so the could-not-get-item toast below.
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(Radio229826.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent serviceIntent = new Intent(Radio229826.this, SetRingtoneService.class);

			serviceIntent.putExtra(RingtoneExtraAudioItem, item);
			serviceIntent.putExtra(RingtoneExtraAudioFolder, playlist.folder);
			serviceIntent.putExtra(RingtoneExtraRingtoneType, type);
			startService(serviceIntent);
		}
		else
		{
			Toast.makeText(Radio229826.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name of a RingtoneManager type; unknown types throw, and every caller
	 * here passes one of the three listed.
	 */
	private String ringtoneTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// EVENT HANDLERS

	@Override
	public void onTrackClick(int index)
	{
		// Negative indices from the adapter are ignored.
		if (index < 0)
			return;
		playTrack(index);
		analyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as its group id and the row position as its item id, which
	 * onContextItemSelected decodes. The ringtone entry also needs a phone, and the sound and
	 * share entries each depend on their allowed flag.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(ContextMenuShowTrackInfo, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed)
			{
				if (isCellular())
					menu.add(ContextMenuSetRingtone, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
				menu.add(ContextMenuSetNotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(ContextMenuSetAlarmSound, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(ContextMenuShare, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateTrackContextMenu; an id of -1 is left to
		// the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
		// Stores the item and shows the progress dialog; onPrepareDialog reads pendingTrackItem
		// and starts the matching info task.
		case ContextMenuShowTrackInfo:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					pendingTrackItem = selectedItem;

					showDialog(DIALOG_CONNECTING_MEDIA_PLAYER);
				}
			}
			break;
		default:
		{
			switch (item.getGroupId())
			{
			case ContextMenuSetRingtone:
			{
				if (ringtoneAllowed)
				{
					// Write-settings access is checked first; without it the user is sent to the
					// system screen and the request resumes from onActivityResult.
					if (canWriteSettings())
						setWithPermission(REQUEST_SET_RINGTONE, trackIndex);
					else
						askWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
				}
				return true;
			}
			case ContextMenuSetNotificationSound:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setWithPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					else
						askWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
				}
				return true;
			}
			case ContextMenuSetAlarmSound:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
					else
						askWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
				}
				return true;
			}
			case ContextMenuShare:
			{
				if (shareAllowed)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem sharedItem = playlist.getItem(trackIndex);
						if (sharedItem != null)
						{
							// An empty share text falls back to the listening_to string with the
							// application name.
							String sharedText = listeningTo(sharedItem);
							int length = sharedText.length();
							if (length == 0)
								sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						}
						else
							Toast.makeText(Radio229826.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Radio229826.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;
			}
			case ContextMenuPlay:
			case ContextMenuPlayTrack:
				playTrack(trackIndex);
				break;
			case ContextMenuPause:
				// Pause and stop only act when this row is the current track of the playlist the
				// service is playing; otherwise the tap is consumed with no effect.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = AudioPlayerType;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, Radio229826.this, audioService.getClass()));
				}
				return true;
			case ContextMenuStop:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = AudioPlayerType;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, Radio229826.this, audioService.getClass()));
				}
				return true;
			// For the current track of the shared playlist the service rewinds and the cached
			// progress is zeroed; for any other row only the cached progress is zeroed, which
			// needs the cache service. Rows are redrawn only when something was reset.
			case ContextMenuResetPosition:
				if (audioService != null && playlist != null)
				{
					boolean queued = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = AudioPlayerType;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						queued = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						queued = true;
					}
					if (queued)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			// Downloadable, non-live items are queued through the bound cache service, or through
			// a start request to the cache service when it is not bound.
			case ContextMenuDownload:
				if (playlist != null)
				{
					AudioItem cachedItem = playlist.getItem(trackIndex);
					if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.enqueueDownload(cachedItem.uri);
						else
						{
							Intent downloadIntent = new Intent(ActionCacheDownload, null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra(ExtraFromUri, cachedItem.uri);
							downloadIntent.putExtra(ExtraAutoplay, false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case ContextMenuCancelDownload:
				if (playlist != null && cacheService != null)
				{
					AudioItem cachedItem = playlist.getItem(trackIndex);
					if (cachedItem != null)
						cacheService.cancelDownload(cachedItem.uri);
				}
				return true;
			case ContextMenuDeleteDownload:
				if (playlist != null)
				{
					AudioItem cachedItem = playlist.getItem(trackIndex);
					if (cachedItem != null)
					{
						if (cacheService != null)
							cacheService.deleteItem(cachedItem.uri);
						else
						{
							Intent deleteIntent = new Intent(ActionCacheDelete, null, getApplicationContext(), AudioCacheService.class);

							deleteIntent.putExtra(ExtraFromUri, cachedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			// Builds a play request for the audio service carrying the track index, player type,
			// playlist id, manager prefix, title and a pending reload of the playlist file, wraps
			// it in a PendingIntent and passes it with the download.
			case ContextMenuDownloadAndPlay:
				if (playlist != null)
				{
					AudioItem cachedItem = playlist.getItem(trackIndex);
					if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next,
						// since the system treats pending intents with equal intents and request
						// codes as the same one and ignores extras when comparing.
						int requestCode = RequestCodes.next();

						Playlist ctxPlaylist = playlist;
						String ctxTitle = cachedItem.title;

						Intent playIntent = new Intent(ActionPlay, null, Radio229826.this, AudioService.class);
						playIntent.putExtra(ExtraTrackIndex, trackIndex);
						playIntent.putExtra(ExtraPlayerType, AudioPlayerType);

						if (ctxPlaylist != null)
							playIntent.putExtra(ExtraPlaylistId, ctxPlaylist.id);
						playIntent.putExtra(ExtraPlaylistManagerPrefix, Radio229826_PlaylistManager.getPrefix());

						if (ctxTitle != null && !ctxTitle.isEmpty())
							playIntent.putExtra(ExtraTitle, ctxTitle);

						Intent playlistLoadIntent = Radio229826_PlaylistManager.createLoadIntent(this, PlaylistFilename);
						playIntent.putExtra(ExtraPlaylistLoadIntent, PendingIntent.getService(this, RequestCodes.next(),
							playlistLoadIntent, 0));

						// The download hands this pending intent to the audio service once the file is ready.
						PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (serviceIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(cachedItem.uri, false, true, serviceIntent);
								// Breaking rather than returning lets the analytics calls after
								// the inner switch run.
								break;
							}
							else
							{
								Intent cacheIntent = new Intent(ActionCacheDownload, null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra(ExtraFromUri, cachedItem.uri);
								cacheIntent.putExtra(ExtraAutoplay, true);
								cacheIntent.putExtra(ExtraAutoplayIntent, serviceIntent);
								startService(cacheIntent);
								break;
							}
						}
						else
						{
							Toast.makeText(Radio229826.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}

			// Reached only after a break in the inner switch, that is for Play, PlayTrack and a
			// started DownloadAndPlay; every other branch returns first.
			analyticsEvent();
			getActivityTitleForAnalytics();
			break;
		}
		}

		// The track info branch of the outer switch also ends here.
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service and starts its current index, or index 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioPlayerType;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio229826.this, audioService.getClass());
				intent.putExtra(ExtraTrackIndex, (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(ExtraPlayerType, AudioPlayerType);
				startService(intent);

				analyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, Radio229826.this, audioService.getClass()));
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, Radio229826.this, audioService.getClass()));
		}
		else if (viewId == R.id.prev)
		{
			if (isOwnPlaylistActive())
			{
				// Our playlist is in the audio service, so let the service step back.
				startService(new Intent(audioService.getPrevAction(), null, Radio229826.this, audioService.getClass()));
			}
			else
			{
				// Otherwise only move the selection in the list.
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Radio229826.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isOwnPlaylistActive())
			{
				// Our playlist is in the audio service, so let the service advance.
				startService(new Intent(audioService.getNextAction(), null, Radio229826.this, audioService.getClass()));
			}
			else
			{
				// Otherwise only move the selection in the list.
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Radio229826.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggle shuffle.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// A playlist without a repeat mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			// Cycle all repeat modes.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * -1 means no request; set from the starting intent's AutoPlayTrack extra on a fresh start and
	 * consumed by setupList or by the audio connection.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to start the first track once the service is ready; cleared after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Whether the playlist is built by the playlist manager instead of directly from resources; it
	 * controls loading, saving on stop and the restart check.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a refresh that started before the options menu existed, so onCreateOptionsMenu can
	 * start its animation; saved across recreation.
	 */
	private boolean refreshInProgress;
	private boolean retainingInstance;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean needsRefresh;

	/**
	 * Marks the index current, then, only when the adapter has an item there and a service
	 * reference exists, hands the playlist to the service and sends a play intent for that index.
	 * If the binding has dropped, it binds again with the same intent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioPlayerType;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(ExtraTrackIndex, index);
			startService(intent);

			// Clearing the cached title view makes refreshPlayerUi rewrite the title from the
			// service's now-playing text.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from the info task
	 * callbacks change dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	private void showRefreshProgress()
	{
		// With no menu yet, refreshInProgress records the request for onCreateOptionsMenu; with a
		// menu the action view expands at once and the flag is left false.
		refreshInProgress = refreshItem == null;
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	/**
	 * Asks the playlist manager to load the stored playlist file no older than maxAge; 0 is passed
	 * when restoring the track info dialog. Results arrive at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent(ActionLoadPlaylist, null, this, Radio229826_PlaylistManager.class);
		loadIntent.putExtra(PlaylistExtraFilename, PlaylistFilename);
		loadIntent.putExtra(PlaylistExtraMaxAgeMillis, maxAge);
		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent(ActionSavePlaylist, null, this, Radio229826_PlaylistManager.class);
		saveIntent.putExtra(PlaylistExtraFilename, PlaylistFilename);

		// The playlist is placed in the manager's static slot before the service starts, so the
		// save request finds it there.
		Radio229826_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's path, modes and id, passes
	 * the resource array ids to build tracks from, asks it to save afterwards, and starts the
	 * refresh progress.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(ActionExpandPlaylist, null, getApplicationContext(), Radio229826_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Radio229826/radio_playlist_790927_260045_229826";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		// The playlist manager picks up this playlist when it handles the expand request.
		Radio229826_PlaylistManager.setLoadedPlaylist(builder.build());

		expandIntent.putExtra(PlaylistExtraFilesResId, R.array.Radio229826_track_files);
		expandIntent.putExtra(PlaylistExtraTitlesResId, R.array.Radio229826_track_titles);
		expandIntent.putExtra(PlaylistExtraDescriptionsResId, R.array.Radio229826_track_descriptions);
		expandIntent.putExtra(PlaylistExtraTrackTypesResId, R.array.Radio229826_track_types);
		expandIntent.putExtra(PlaylistExtraFilename, PlaylistFilename);
		expandIntent.putExtra(PlaylistExtraSaveAfterExpanding, true);
		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * Yields "radio_event".
	 */
	private static String analyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Walks the playlist in the background, reconciling each cache entry's cached flag with the
	 * files on disk and, when the audio service is bound, its state with playback; onPostExecute
	 * redraws the list only when something changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute; the task reads the activity's fields through
		 * it.
		 */
		Radio229826 radio;

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean result is true when any cache entry changed; a cancelled task leaves the
			// list alone.
			if (!isCancelled() && (Boolean)result)
			{
				if (radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] arrobject)
		{
			boolean changed = false;
			// The playlist and service are read once, so the loop works on one pair even if the
			// activity replaces them meanwhile.
			Playlist playlist = radio.playlist;
			AudioService audioService = radio.audioService;

			if (playlist != null && radio.cacheService != null)
			{
				// Queued downloads are only started when NetworkState reports Wi-Fi.
				boolean isAutodownload = NetworkState.isWifi();

				if (audioService != null)
				{
					boolean matchedPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, currentItem is AudioItem.empty()
					// and the mirroring step below is skipped anyway because matchedPlaylist is
					// false.
					AudioItem currentItem = matchedPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					// The loop checks isCancelled on each step so onStop's cancel ends it early.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (radio.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = radio.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// Clear the flag when the cached file is gone.
									if (!radio.isCachedFile(cacheItem.fileName))
									{
										radio.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Set the flag if the cached file exists, otherwise reset the state.
									if (radio.isCachedFile(cacheItem.fileName))
										radio.cacheService.setItemFlag(uri, true);
									else
										radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								// QUEUED entries may start downloading, while PLAYING or STREAMING
								// entries that are not the current item of the shared playlist
								// become STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;

								// Start queued downloads.
								if (isAutodownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										radio.cacheService.enqueueDownload(item.uri);
									}
								}
								// Items no longer playing from our playlist are marked stopped.
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matchedPlaylist ||
										!isCurrentItem))
								{
									radio.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the playback state on the current item.
							if (matchedPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									// A streaming service marks its current item STREAMING and a
									// local one PLAYING; a paused one marks PAUSED, and a stopped
									// one leaves the state as it is.
									CacheItem.CacheState cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState
											.PLAYING;
									radio.cacheService.setItemState(uri, cacheState);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									radio.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				}
				else
				{
					// Without an audio service only the cached flags and DOWNLOADED states are
					// reconciled; download and playback states are left untouched.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (radio.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = radio.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// Clear the flag when the cached file is gone.
									if (!radio.isCachedFile(cacheItem.fileName))
									{
										radio.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Set the flag if the cached file exists, otherwise reset the state.
									if (radio.isCachedFile(cacheItem.fileName))
										radio.cacheService.setItemFlag(uri, true);
									else
										radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService cacheService = radio.cacheService;
			}
			return new Boolean(changed);
		}
	}

	// Automatic component state handling.
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean bindRequested;

	// Ringtone actions.
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;

	/**
	 * shareAllowed gates the share context entry, shareMenuEnabled the share item in the options
	 * menu.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A toolbar color of -1 leaves the control bar background unchanged; the deferred color goes
	 * to applyColors either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int deferredColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}

		applyColors(deferredColor);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio229826_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returning to an expandable screen re-reads the manager's stored status: EXPANDED repeats the
	 * expansion, SAVED reloads the file with the one-day maximum age, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio229826_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(PlaylistMaxAgeMillis);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio229826_activity_title);

		// The stub is replaced by the radio_controls layout; with NO_ID the inflated root keeps
		// the id from its own layout instead of taking the stub's.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controls = viewStub.inflate();
			if (controls == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// AUDIO LIST
		{
			recyclerView = (RecyclerView)findViewById(R.id.recycler);

			recyclerView.setHasFixedSize(true);

			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);

			// The application name resource is resolved once, for the share text fallback.
			if (appInfoId == -1)
				appInfoId = AppInfo.getAppNameRes(this);
		}

		boolean restoreState = false;
		// Restoring from a saved state: a visible info dialog or an unfinished info fetch marks
		// restoreState, which makes the playlist reload below ignore the age limit.
		if (savedInstanceState != null)
		{
			boolean wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			restoreState = wasShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoreState = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Both refresh flags are restored so the menu built after recreation shows the same
			// refresh item and animation.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check intent actions.
		Intent startingIntent = getIntent();
		// Extras are read only on a fresh start, so recreating the activity never replays the
		// auto-play request.
		if (startingIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle this activity starts the work itself; when it is already
		// loading or expanding, only the flags are set and the manager's broadcast delivers the
		// playlist.
		if (!Radio229826_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio229826_track_types, R.array.Radio229826_track_files);

			if (playlistExpandable)
			{
				// Load the stored playlist; reload right away when restoring track info.
				needsRefresh = true;
				// A fresh start loads with the one-day limit of 86,400,000 ms; restoring track
				// info passes 0.
				loadPlaylist(!showingTrackInfo && !restoreState ? PlaylistMaxAgeMillis : 0L);
			}
			else
			{
				// Build the playlist straight from the resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio229826/radio_playlist_790927_260045_229826";

				builder = builder.fromResources(this, R.array.Radio229826_track_files, R.array.Radio229826_track_titles, R.array.Radio229826_track_descriptions,
					R.array.Radio229826_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();

				playlist = builder.build();
				setupList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio229826_track_types, R.array.Radio229826_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Radio229826_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// The current rotation is remembered for the base activity's use.
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyColors to take the accent from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Applies the mode to this playlist and the service's, which may be the same object, stores
	 * its name under PLAYLIST_MODE so getShuffleMode and later playlists pick it up, and shows the
	 * message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
			audioServicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Hands a newly loaded playlist to the service without losing its place. If the service's
	 * playlist differs in content from the field but is the same playlist as the new one, the new
	 * one takes the service's current item, found by index, item or uri. A different playlist
	 * altogether makes this return early; otherwise the service's playback state is copied over
	 * before the service takes the new playlist.
	 */
	private void applyPlaylist(Playlist appPlaylist)
	{
		if (audioService == null || appPlaylist == null)
			return;

		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null)
		{
			Playlist.init();
			if (!currentPlaylist.isEqualTo(playlist))
			{
				if (!currentPlaylist.isSameAs(appPlaylist))
					return;

				// Keep pointing at the item the audio service is on.
				int trackIndex = currentPlaylist.getCurrentIndex();
				// For example, if the service's playlist is on index 3 but the item there is not
				// the service's current item, the index is looked up in the new playlist by item,
				// then by uri; when both give -1 the index stays unchanged.
				if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						trackIndex = appPlaylist.indexOf(currentItem);
						if (trackIndex == -1)
							trackIndex = appPlaylist.indexOf(currentItem.uri);
					}
					else
						trackIndex = -1;
				}
				if (appPlaylist.isValidIndex(trackIndex))
					appPlaylist.setCurrentIndex(trackIndex);
			}
			appPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(appPlaylist);
		audioService.playerType = AudioPlayerType;
	}

	/**
	 * The saved preference wins; without it the mode comes from the playlist, then the service,
	 * then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are stored every time the screen leaves the
		// foreground, so setupList can scroll back to them.
		savePlaylistIndex();
		retainingInstance = false;
	}

	private void savePlaylistIndex()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is fully visible.
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == -1)
				visibleIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, visibleIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the info dialog text, its scroll position, the pending fetch, the refresh flags and
	 * the title so onCreate can rebuild the same screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		AudioItem pendingItem = pendingTrackItem;
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The scroll position is taken from the live dialog view, so it reflects where
					// the user left the description.
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the managed dialogs. The info dialog is inflated afresh each time it is created and
	 * cleared by OK or cancel; the progress dialog cancels the running info task when dismissed by
	 * the user.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			AlertDialog.Builder builder;
			AlertDialog dialog;

			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();

			return dialog;
		}
		case DIALOG_CONNECTING_MEDIA_PLAYER:
		{
			ProgressDialog dialog = new ProgressDialog(this);

			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling only acts while a task exists; after the result arrived,
					// prepareTrackInfo has already removed the dialog.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_CONNECTING_MEDIA_PLAYER);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Prepares the managed dialogs: the info dialog shows each section only when its text is
	 * present, and the progress dialog starts the info fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null)
					view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistView1 = trackInfoView.findViewById(R.id.artist_heading);
				View artistView2 = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together only for non-empty
				// text and hidden otherwise; album, year, stream info and description repeat the
				// same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistView1 != null)
						artistView1.setVisibility(View.VISIBLE);
					if (artistView2 != null)
						artistView2.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistView1 != null)
						artistView1.setVisibility(View.GONE);
					if (artistView2 != null)
						artistView2.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumView1 = trackInfoView.findViewById(R.id.album_heading);
				View albumView2 = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumView1 != null)
						albumView1.setVisibility(View.VISIBLE);
					if (albumView2 != null)
						albumView2.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumView1 != null)
						albumView1.setVisibility(View.GONE);
					if (albumView2 != null)
						albumView2.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearView1 = trackInfoView.findViewById(R.id.year_heading);
				View yearView2 = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearView1 != null)
						yearView1.setVisibility(View.VISIBLE);
					if (yearView2 != null)
						yearView2.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearView1 != null)
						yearView1.setVisibility(View.GONE);
					if (yearView2 != null)
						yearView2.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastView2 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastView1 != null)
						shoutcastView1.setVisibility(View.VISIBLE);
					if (shoutcastView2 != null)
						shoutcastView2.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastView1 != null)
						shoutcastView1.setVisibility(View.GONE);
					if (shoutcastView2 != null)
						shoutcastView2.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionView1 = trackInfoView.findViewById(R.id.description_heading);
				View descriptionView2 = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionView1 != null)
						descriptionView1.setVisibility(View.VISIBLE);
					if (descriptionView2 != null)
						descriptionView2.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier could be clamped against an empty view.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionView1 != null)
						descriptionView1.setVisibility(View.GONE);
					if (descriptionView2 != null)
						descriptionView2.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_CONNECTING_MEDIA_PLAYER)
		{
			// Picks the info source: live streams use RemoteInfoTask unless the uri failed last
			// time, assets are read by AssetInfoTask, and everything else goes to StreamInfoTask.
			// With no pending item the progress dialog is simply removed.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose uri failed last time skips the network request and gets
					// empty info at once.
					if (isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						RemoteInfoTask.CompletionListener remoteListener = new RemoteInfoTask.CompletionListener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								prepareTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								lastBadHtml = item.uri;
							}
						};

						RemoteInfoTask task = new RemoteInfoTask(remoteListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					prepareTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingTrackItem = item;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo2 info)
					{
						prepareTrackInfo(item, info);
					}

					public void onInfoFailed()
					{
						prepareTrackInfo(item, TrackInfo2.empty());
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;

					try
					{
						// Load unprefixed if no folder specified.
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example folder "music" and uri "a.mp3" open the asset "music/a.mp3";
						// an empty or null folder opens "a.mp3".
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;

						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the dialog still appears, built from
						// the item alone.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_CONNECTING_MEDIA_PLAYER);

									fillTrackInfo(item, TrackInfo2.empty());

									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// Removal is posted so it runs after the current prepare-and-show pass has finished.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_CONNECTING_MEDIA_PLAYER);
					}
				});
			}
		}
	}

	/**
	 * True for a non-null uri that differs from the last one whose lookup failed.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the task fields at once, then posts the dialog swap to the main thread, because the
	 * info callbacks may run off it.
	 */
	private void prepareTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_CONNECTING_MEDIA_PLAYER);

					fillTrackInfo(item, info);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * For real info the title becomes the item title, two line breaks and the song title, and the
	 * stream text lists status, listeners, peak, maximum and bitrate; for example status 0 reads
	 * offline. Artist, album and year are always blanked and the description comes from the item.
	 */
	void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;
		// The empty check compares by reference with TrackInfo2.empty().
		if (info != null && info != TrackInfo2.empty())
		{
			String newline = System.getProperty("line.separator");

			trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;

			int status = info.status;
			String statusString = getString((status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			int currentListeners = info.currentListeners;
			int maxListeners = info.maxListeners;
			int peakListeners = info.peakListeners;
			int bitrate = info.bitrate;
			int listeners = info.uniqueListeners;

			shoutcast = statusString + newline +
				getString(R.string.metadata_current_listeners, currentListeners, listeners) + newline +
				getString(R.string.metadata_peak_listeners, peakListeners) + newline +
				getString(R.string.metadata_max_listeners, maxListeners) + newline +
				getString(R.string.metadata_bitrate, bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only when a service is bound and it holds a playlist isSameAs this activity's, the
	 * condition that gates most UI updates from the service.
	 */
	private boolean isOwnPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private int lastRotation = -1;

	/**
	 * Binds both services, registers the three local receivers, and refreshes the controls; each
	 * step is skipped when already done, and onStop undoes all of them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent(ActionStart, null, Radio229826.this, AudioService.class);
			intent.putExtra(ExtraPlayerType, AudioPlayerType);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// cacheBound takes bindService's result, so a failed bind is retried on the next onStart.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered with LocalBroadcastManager, so they only hear broadcasts sent
		// through it inside this process.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(StateChanged);
			filter.addAction(MetadataChanged);
			filter.addAction(PositionChanged);
			filter.addAction(TrackChanged);
			filter.addAction(AudioError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(RingtoneSet);
			filter.addAction(RingtoneError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(PlaylistLoaded);
			filter.addAction(PlaylistNotLoaded);
			filter.addAction(PlaylistSaved);
			filter.addAction(PlaylistExpanded);
			filter.addAction(PlaylistError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlayerUi();
	}

	/**
	 * Updates the title, time and buttons from the service only while it holds this playlist. A
	 * position of -1 shows "0:00"; a playing service starts the one-second progress ticks.
	 */
	private void refreshPlayerUi()
	{
		AudioService preparingAudioService = audioService;
		if (preparingAudioService != null && isOwnPlaylistActive())
		{
			if (preparingAudioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(preparingAudioService.getNowPlayingText());

				int childPosition = preparingAudioService.getPosition();
				String durationString = (childPosition != -1) ? TimeFormatter.format(childPosition) : "0:00";

				setCurrentTime(durationString);

				if (preparingAudioService.isPlaying() && currentTimeView != null)
				{
					// Removing pending callbacks first keeps a single tick chain running instead
					// of stacking one more per refresh.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
				setCurrentTime("0:00");

			setPlayControls(preparingAudioService.isPlaying());
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves on stop unless the manager is already saving or expanding, which would write the
		// file itself.
		if (playlistExpandable && !Radio229826_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested also counts, so a binding whose connection has not arrived yet is still
		// released.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next use look them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			// The info task is cancelled and the blink timer stopped so neither touches the
			// activity after it is destroyed.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	/**
	 * Shows share as an action when enabled, keeps refresh only while needsRefresh is set, and
	 * starts an animation recorded by refreshInProgress now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(2);
				if (item != null)
				{
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle items do not set handled, so they also reach the base class after changing the
	 * mode; the repeat items count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.refresh:
		{
			savePlaylistIndex();
			expandPlaylist();

			analyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, Radio229826.this, audioService.getClass()));
			handled = true;
			break;
		}
		// Prefers the service's now-playing text plus the uri of a remote current item, then the
		// playlist's current item; an empty result falls back to the application name. For
		// example, now-playing "Jazz" with remote uri "u" gives the formatted listening_to text
		// followed by " u".
		case R.id.share:
		{
			// Listening to...
			String stationName = "";
			if (audioService != null && audioService.hasTrack())
			{
				String description = audioService.getNowPlayingText();
				if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
					stationName = getString(R.string.listening_to, description);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (stationName.length() > 0)
						stationName += " ";
					stationName += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				stationName = listeningTo(playlist.getCurrentItem());
			}

			int length = stationName.length();
			if (length == 0)
				stationName = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, stationName);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Sets the mode on the service and the playlist, stores its name under REPEAT_MODE, and shows
	 * the description when given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeDesc)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (repeatModeDesc != null && repeatModeDesc.length() > 0)
			showToast(repeatModeDesc);
	}

	void setTrackTitle(String text)
	{
		// statusText is stored even when no title view exists yet, so it is saved and restored
		// with the instance state.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Looks the seek bar up if needed, zeroes it and the time text.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setPlayControls(boolean isPlaying)
	{
		// The pause button shows only while this playlist is the one playing; otherwise play
		// shows. The stop button is never hidden here.
		boolean isPlayingOnScreenAudioService = isPlaying && isOwnPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingOnScreenAudioService)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingOnScreenAudioService)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the seek bar and time from the service, then reschedules itself one second later
	 * while the service keeps playing; the chain ends on its own once playback stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible, giving the paused blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	private void startBlink()
	{
		// The timer runs until stopBlink or onDestroy stops it.
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlink()
	{
		// Stopping also makes the time text visible again, in case the timer ended on an invisible
		// tick.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * -1 until onCreate resolves the application name resource.
	 */
	int appInfoId = -1;
}
