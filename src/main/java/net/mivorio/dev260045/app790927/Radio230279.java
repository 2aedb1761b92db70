/*
 * Runs a radio playlist screen. Playback goes through a bound AudioService and the state of cached
 * downloads through a bound AudioCacheService. The playlist is either built in onCreate from
 * resource arrays or delivered by Radio230279_PlaylistManager broadcasts, and syncServicePlaylist
 * and updateAdapter then pass it to the service and the list. The service reports back through
 * local broadcasts, which AudioServiceReceiver applies to the controls, title, time label and list
 * only while the service plays this playlist. onStart binds both services and registers the three
 * receivers, and onStop undoes all of it, so every service field is only usable between those two
 * calls.
 */
package net.mivorio.dev260045.app790927;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio230279 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Compares the cache service's record for each track of the activity's playlist with the files
     * on disk and with the audio service's playback state, on a background thread. The activity
     * field must be set before execute, as cacheConnection does, because doInBackground reads
     * everything through it. The result is a Boolean telling onPostExecute whether any record was
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio230279 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and audio service are read once into locals, so the loop keeps working
            // on the same objects even if the activity swaps its fields meanwhile; cacheService is
            // still read through the activity on each use.
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Queued downloads are only started while on Wi-Fi, and the network check is made
                // once per run, not once per item.
                boolean downloadAllowed = NetworkState.isWifi();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, its current item is not looked up;
                    // isCurrentItem is only ever used together with isCurrentPlaylist below, so no
                    // track of this playlist is treated as current then.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop tests isCancelled before each item, so the cancel(true) from onStop
                    // ends a long walk early and the Boolean returned then covers only the items
                    // already seen.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items with no cache record skip the reconciliation, but the block
                            // after it can still give the current item a playback state.
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A track flagged as cached is unflagged when its file is gone,
                                    // so the flag follows the file on disk.
                                    if (!this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Example: a QUEUED, downloadable, non-live item seen on Wi-Fi is
                                // passed to enqueueDownload on every run while it stays QUEUED; on
                                // other networks it is left QUEUED and nothing is started.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the service's playlist takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // stopped service leaves the record as it was. This also runs for
                            // items with no cache record.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    // changed is set every time here, so while a track of this
                                    // playlist plays or is paused, each run ends with a list
                                    // refresh.
                                    this.activity.cacheService.setItemState(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the cached flag is checked against the
                    // files; queuing and playback marks wait for a run made while the service is
                    // bound.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (this.activity.cachedFileExists(cacheItem.fileName)) {
                                        // A flagged item whose file still exists needs nothing,
                                        // and continue skips the changed = true at the end of the
                                        // block.
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Items that are neither flagged nor DOWNLOADED are left
                                    // untouched and do not count as changed.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the three updates above: unflagging,
                                // flagging, or a reset to NONE.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's local broadcasts to this screen. Every action is ignored unless
     * the service's playlist is this activity's playlist, so playback of another playlist never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio230279.this.isPlayingThisPlaylist()) {
                if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                    // The STATE extra is turned back into an AudioService.PlaybackState by
                    // valueOf, which needs the exact constant name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops any pause blinking with the time label left visible, and zeroes
                        // the seek bar and time.
                        case Preparing:
                            if (Radio230279.this.audioService != null) {
                                Radio230279.this.setTrackTitle(Radio230279.this.audioService.getNowPlayingText());
                            }
                            Radio230279.this.updatePlayControls(true);
                            if (!(Radio230279.this.blinkHelper == null || Radio230279.this.timeCurrentView == null)) {
                                Radio230279.this.blinkHelper.stop();
                                Radio230279.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio230279.this.progressBar != null) {
                                Radio230279.this.progressBar.setProgress(0);
                            }
                            Radio230279.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because onStop drops the cached
                            // reference, and a Stopped broadcast can be the first event after a
                            // restart.
                            if (Radio230279.this.progressBar == null) {
                                Radio230279.this.progressBar = (SeekBar) Radio230279.this.findViewById(R.id.seekbar);
                            }
                            if (Radio230279.this.progressBar != null) {
                                Radio230279.this.progressBar.setProgress(0);
                            }
                            Radio230279.this.setTimeText("0:00");
                            Radio230279.this.updatePlayControls(false);
                            if (!(Radio230279.this.blinkHelper == null || Radio230279.this.timeCurrentView == null)) {
                                Radio230279.this.blinkHelper.stop();
                                Radio230279.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no-track
                            // text, so that message stays on screen after the stop.
                            if (Radio230279.this.statusText != null && !Radio230279.this.statusText.equals(Radio230279.this.getString(R.string.no_track))) {
                                Radio230279.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // refreshPlaybackUi restarts the one-second position polling for the
                            // new playback, and any blinking from a pause is ended.
                            Radio230279.this.refreshPlaybackUi();
                            Radio230279.this.updatePlayControls(true);
                            if (!(Radio230279.this.blinkHelper == null || Radio230279.this.timeCurrentView == null)) {
                                Radio230279.this.blinkHelper.stop();
                                Radio230279.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts toggling the time label. The
                            // label stays in whatever visibility the last tick left it until
                            // another state stops the blink and makes it visible.
                            Radio230279.this.updatePlayControls(false);
                            if (Radio230279.this.blinkHelper != null) {
                                Radio230279.this.blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After every state change the list is redrawn so the rows' playback
                    // indicators follow the new state.
                    RecyclerView.Adapter adapter = Radio230279.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra, 0 when absent, moves the seek bar when the view is
                    // cached and always updates the time label through TimeFormatter.
                    if (Radio230279.this.progressBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                        Radio230279.this.progressBar.setProgress(position);
                        Radio230279.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                        Radio230279.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track string. While the service is
                    // stopped, any other text becomes "" unless the title already shows the
                    // no-track string, which matches the Stopped handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio230279.this.getString(R.string.no_track);
                    } else if (Radio230279.this.audioService != null && Radio230279.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio230279.this.statusText != null && !Radio230279.this.statusText.equals(Radio230279.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio230279.this.setTrackTitle(nowPlayingText);
                } else if (!"net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio230279.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's playlist and is passed to the service and the list. A failed load starts an
     * expansion from resources, and an expansion error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before this.playlist is replaced, because it compares the
                // service's playlist with the old one. The service gets the new playlist when it
                // exists and has no playlist or the same one; a service on another playlist is
                // left alone.
                if (Radio230279.this.audioService == null || (Radio230279.this.audioService.getPlaylist() != null && !Radio230279.this.audioService.getPlaylist().isSameAs(Radio230279.this.playlist))) {
                    attachToService = false;
                } else {
                    attachToService = true;
                }
                // Repeat is always reset to OFF on a load, while shuffle follows the saved
                // preference read by getPlaybackModeSetting.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackModeSetting = Radio230279.this.getPlaybackModeSetting();
                Playlist currentPlaylist = Radio230279_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio230279.this.playlist = currentPlaylist;
                    Radio230279.this.playlist.repeatMode = repeatMode;
                    Radio230279.this.playlist.shuffleMode = playbackModeSetting;
                    // The order matters here: syncServicePlaylist copies the service's current
                    // index and state into the new playlist before the adapter draws it and before
                    // it is written back.
                    Radio230279.this.syncServicePlaylist(Radio230279.this.playlist);
                    Radio230279.this.updateAdapter();
                    // The loaded playlist is written straight back through the manager, together
                    // with the index and modes applied above.
                    Radio230279.this.savePlaylist();
                    if (attachToService) {
                        Radio230279.this.audioService.setPlaylist(Radio230279.this.playlist);
                        Radio230279.this.audioService.playerType = 3;
                    }
                    Radio230279.this.refreshPlaybackUi();
                    // A pause already in progress when the playlist arrives gets the same blinking
                    // time label that a Paused broadcast would start.
                    if (Radio230279.this.audioService != null && Radio230279.this.isPlayingThisPlaylist() && Radio230279.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio230279.this.blinkHelper != null) {
                        Radio230279.this.blinkHelper.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load the saved file, the playlist is rebuilt from the
                // resource arrays instead, and the result arrives later as PLAYLIST_EXPANDED.
                Radio230279.this.refreshPlaylist();
            } else if ("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded playlist is adopted with the same steps as a loaded one, but it is
                // not saved here because the EXPAND request from refreshPlaylist already carries
                // SAVE_AFTER_EXPANDING. The animation is stopped whether or not a playlist came
                // back.
                if (Radio230279.this.audioService == null || (Radio230279.this.audioService.getPlaylist() != null && !Radio230279.this.audioService.getPlaylist().isSameAs(Radio230279.this.playlist))) {
                    attachToService = false;
                } else {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackModeSetting = Radio230279.this.getPlaybackModeSetting();
                Playlist currentPlaylist = Radio230279_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio230279.this.playlist = currentPlaylist;
                    Radio230279.this.playlist.repeatMode = repeatMode;
                    Radio230279.this.playlist.shuffleMode = playbackModeSetting;
                    Radio230279.this.syncServicePlaylist(Radio230279.this.playlist);
                    Radio230279.this.updateAdapter();
                    if (attachToService) {
                        Radio230279.this.audioService.setPlaylist(Radio230279.this.playlist);
                        Radio230279.this.audioService.playerType = 3;
                    }
                }
                Radio230279.this.stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs STATUS to be the exact name of a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio230279.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * Shared by all instances and used only by isParentReachable, with the "material" argument.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private SeekBar progressBar;
    private AudioCacheService cacheService;
    /**
     * The text last given to setTrackTitle. It is saved under StatusText and compared with the
     * no-track string when deciding whether to blank the title.
     */
    private String statusText;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code 1, 2 or 3 of a ringtone, notification or alarm request waiting on a permission,
     * or -1 for none. pendingRingtoneType holds the playlist index of the track waiting with it,
     * which is passed on as itemIndex.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private Playlist playlist;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameRes. The share paths use it to name the
     * app when no track text is available.
     */
    int brandId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast, created on first use by showToast and then reused, so quick repeated messages
     * replace its text instead of queueing new toasts.
     */
    private Toast toast = null;
    private int iconColor = -536870913;
    /**
     * Views cached lazily by setTimeText and setTrackTitle. onStop clears trackTitleView, and
     * refreshPlaybackUi and playTrack use that null value as a cue to re-read the now-playing
     * text.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Content of track-info dialog 2. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState with onCreate carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched behind progress dialog 3. It is saved as
     * GettingTrackInfo so that onCreate knows a fetch was under way and loads the playlist with a
     * zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when progress dialog 3 is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by RemoteInfoTask's onError callback and read by isNewTrackInfo. volatile makes the
     * write visible to the main thread if the callback runs on another thread.
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private int accentColor = -536870913;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is true from a bindService
     * call until onStop, and together they keep onStart from binding the player service twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu sound and share entries and the share action; the three sound
     * entries start disabled and sharing starts enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = true;
    private boolean canShowShareAction = true;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand. It chooses the
     * load path in onCreate and gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * it is reset to false after that.
     */
    private boolean autoPlayPending;
    /**
     * The visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Holds bindService's result for the cache service and is reset to false when it is unbound.
     */
    private boolean cacheBound;
    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio230279.this.timeCurrentView != null) {
                if (Radio230279.this.blinkVisible) {
                    Radio230279.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio230279.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio230279.this.blinkVisible = !Radio230279.this.blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed, so it posts to that thread. Task callbacks use it
     * to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. Either updateAdapter or
     * onServiceConnected consumes it once, whichever finds both the playlist and the service
     * ready.
     */
    private int autoPlayTrack = -1;
    protected LinearLayoutManager layoutManager;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio230279.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio230279.this.serviceBound = true;
            Radio230279.this.refreshPlaybackUi();
            if (Radio230279.this.audioService != null && Radio230279.this.isPlayingThisPlaylist() && Radio230279.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio230279.this.blinkHelper != null) {
                Radio230279.this.blinkHelper.start();
            }
            if (!(Radio230279.this.playlist == null || Radio230279.this.audioService == null)) {
                Playlist servicePlaylist = Radio230279.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio230279.this.audioService.setPlaylist(Radio230279.this.playlist);
                    Radio230279.this.audioService.playerType = 3;
                    Radio230279.this.audioService.setAutoPlay(false);
                } else if (Radio230279.this.playlist.isSameAs(servicePlaylist)) {
                    // Taking the service's own playlist object means index and state changes the
                    // service makes are seen by the list directly, and the adapter is pointed at
                    // that same object.
                    Radio230279.this.playlist = servicePlaylist;
                    Radio230279.this.audioService.playerType = 3;
                    Radio230279.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio230279.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track asked for by intent takes priority over autoPlayPending. Both are
                // cleared so that a later reconnect does not start playback again.
                if (Radio230279.this.autoPlayTrack >= 0) {
                    Radio230279.this.playTrack(Radio230279.this.autoPlayTrack);
                    Radio230279.this.autoPlayTrack = -1;
                    Radio230279.this.autoPlayPending = false;
                } else if (Radio230279.this.autoPlayPending) {
                    Radio230279.this.playTrack(0);
                    Radio230279.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            Radio230279.this.serviceBound = false;
        }
    };
    private LocalBroadcastManager broadcastManager;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once connected, the cache service is pointed at audio_cache.dat and the entries from
            // Radio230279_cache.dat are merged in. A new CacheSyncTask is then started, with its
            // activity field set before execute because doInBackground reads it.
            Radio230279.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio230279.this.cacheBound = true;
            Radio230279.this.cacheService.selectFile("audio_cache.dat");
            Radio230279.this.cacheService.mergeFromFile("Radio230279_cache.dat");
            Radio230279.this.cacheTask = new CacheSyncTask();
            Radio230279.this.cacheTask.activity = Radio230279.this;
            Radio230279.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio230279.this.cacheBound = false;
            Radio230279.this.serviceBinder = null;
        }
    };
    private CacheHelper serviceBinder;
    private CacheSyncTask cacheTask;
    private AudioService audioService;

    /**
     * Builds share text for an item: its title, followed in parentheses by whichever of artist,
     * album and year are present, then the URI when the item is remote. A missing title falls back
     * to the URI alone, and the result is placed into the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band,
                // 1999)". A year alone gives "Song (1999)", and with none of the three the title
                // stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    if (hasArtist) {
                        String format = String.format("%s (%s", title, artist);
                        if (hasAlbum) {
                            format = String.format("%s, %s", format, album);
                        }
                        if (hasYear) {
                            format = String.format("%s, %s", format, year);
                        }
                        title = String.format("%s)", format);
                    } else if (hasAlbum) {
                        String format = String.format("%s (%s", title, album);
                        if (hasYear) {
                            format = String.format("%s, %s", format, year);
                        }
                        title = String.format("%s)", format);
                    } else {
                        title = String.format("%s (%s)", title, year);
                    }
                }
                // A remote item adds a space and its URI after a non-empty title, e.g. "Song
                // (Band) " followed by the URI.
                description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // With a null item, or with no title and no URI, the description is "" but listening_to is
        // still formatted with it.
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Runs a sound request once WRITE_EXTERNAL_STORAGE is held, asking for the permission first
     * when needed. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and the pending fields
     * keep the request and track until the dialog or onRequestPermissionsResult finishes or clears
     * them.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = itemIndex;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is already held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the user confirms first. OK (which = -1, BUTTON_POSITIVE)
            // sends the request with the saved code; Cancel (-2), any other button, or dismissing
            // the dialog clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Radio230279.this.pendingPermissionRequest = -1;
                                Radio230279.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio230279.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio230279.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio230279.this.pendingPermissionRequest = -1;
                                Radio230279.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio230279.this.pendingPermissionRequest = -1;
                        Radio230279.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // The sound request code also serves as the permission request code, which lets
            // onRequestPermissionsResult tell which sound type was asked for.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already held, so the sound is set at once and the pending fields are
        // cleared, because no permission callback will follow.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(itemIndex, 1);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, 2);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load Radio230279_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.action.LOAD", null, this, Radio230279_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio230279_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal by the back key or a tap outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Final step of a track-info fetch. It clears the task and pending item at once, then on the
     * handler's thread closes progress dialog 3, fills the dialog-2 fields and shows dialog 2. The
     * fetch callbacks call it, and so does onPrepareDialog when no fetch is needed.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    Radio230279.this.removeDialog(3);
                    // With no info, or the empty TrackInfo2, the dialog shows only the item's
                    // title, an empty server section and the item's description.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Radio230279.this.trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    } else {
                        int status = trackInfo.status;
                        String property = System.getProperty("line.separator");
                        // A non-empty song title is added after two line separators. Example: item
                        // title "Station" and song title "Now" give "Station", a blank line, then
                        // "Now".
                        Radio230279.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? String.format("%s%s%s%s", audioItem.title, property, property, trackInfo.getSongTitle()) : audioItem.title;
                        // The server section has five parts: online or offline (a non-zero status
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate. Every part except the last ends with the line
                        // separator.
                        shoutcastInfo = String.format("%s%s", Radio230279.this.getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline), property) + String.format("%s%s", Radio230279.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}), property) + String.format("%s%s", Radio230279.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}), property) + String.format("%s%s", Radio230279.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}), property) + String.format("%s", Radio230279.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)}));
                    }
                    Radio230279.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so that onPrepareDialog hides those three
                    // sections for this dialog.
                    Radio230279.this.trackInfoArtist = "";
                    Radio230279.this.trackInfoAlbum = "";
                    Radio230279.this.trackInfoYear = "";
                    Radio230279.this.trackInfoDescription = audioItem.description;
                    Radio230279.this.trackInfoScrollY = 0;
                    // onPrepareDialog fills dialog 2 only while this flag is true. The flag
                    // survives recreation, so a rotated screen refills the dialog from the saved
                    // fields.
                    Radio230279.this.showingTrackInfo = true;
                    Radio230279.this.showDialog(2);
                    Radio230279.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, which may be the same
     * object. It also saves the mode as PLAYLIST_MODE in the player preferences that
     * getPlaybackModeSetting reads, and shows the message only when it is non-empty.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the method returns
                // and the next getPlaybackModeSetting sees it.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service through setRepeatMode, this playlist's field, the
     * REPEAT_MODE preference, and an optional toast. Playlist loads and rebuilds in this class
     * still set repeat to OFF, whatever is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor edit = playerPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, which onError sets. A live
     * stream's remote info is fetched only when this is true.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service gives for that name. Without a bound service every file counts as
     * missing.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    // Keeps the service's playlist position in step with a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the audio service is bound and a playlist is given.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service's playlist is not equal to this.playlist but is the same
                // playlist as the new one, the service's position is carried across. A service on
                // an unrelated playlist returns here and keeps its own playlist.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted when it points at the item being played;
                    // otherwise that item is searched in the new playlist, first as an item and
                    // then by URI. Example: index 3 but the playing item now sits at 5 gives 5; if
                    // neither search finds it, -1 fails isValidIndex and the index is left as
                    // built.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, which
                // savePlaylistState later stores as playerState.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist; the new one is then handed over
            // without carrying any index.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void updatePlayControls(boolean playing) {
        // The pause button replaces play only when playing is true and the service is on this
        // playlist; in every other case play is shown. Missing buttons are looked up lazily and
        // skipped if still absent.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when Settings.System.canWrite is false. It records the pending request, and OK opens
     * the system write-settings screen for this package with request code 50, which
     * onActivityResult uses to retry. Cancel, other buttons or dismissal clear the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Radio230279.this.pendingPermissionRequest = -1;
                        Radio230279.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                        Radio230279.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio230279.this.pendingPermissionRequest = -1;
                        Radio230279.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio230279.this.pendingPermissionRequest = -1;
                Radio230279.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Ignores null or empty text. One Toast is created with an empty text on first use and then
     * only given new text and shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons, the track title and the time label. A color of -1
     * means take the control color of the toolbar_theme theme; if that theme is not found,
     * iconColor keeps its earlier value. accentColor is then derived from iconColor through the
     * same theme's tint, or equals it.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.iconColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                color = this.iconColor;
            }
        } else {
            this.iconColor = color;
        }
        this.accentColor = this.iconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), this.iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.iconColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks the request and passes the item to SetRingtoneService. It checks in this order:
     * external storage is "mounted" (Environment.MEDIA_MOUNTED), a playlist exists, the index is
     * valid, the item is not a live stream, and for type 1 the device has a phone radio. Each
     * failed check shows a long toast instead.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem audioItem = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The service gets the item, the playlist folder and the sound type (1, 2 or 4, as
                // getRingtoneTypeName names them).
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and the no-track
        // comparisons always see the latest title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Polls the service position once a second while it plays. Each run updates the seek bar and
     * the time label, showing "0:00" when the position is -1, and reposts itself on the seek bar,
     * or on the time label when the bar is null, only while isPlaying is true. Once playback stops
     * the chain ends until refreshPlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio230279.this.audioService != null) {
                if (Radio230279.this.progressBar != null) {
                    int position = Radio230279.this.audioService.getPosition();
                    if (position != -1) {
                        Radio230279.this.progressBar.setProgress(position);
                        Radio230279.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio230279.this.progressBar.setProgress(position);
                        Radio230279.this.setTimeText("0:00");
                    }
                    if (Radio230279.this.audioService.isPlaying()) {
                        Radio230279.this.progressBar.postDelayed(this, 1000);
                    }
                    return;
                }
                int position = Radio230279.this.audioService.getPosition();
                if (position != -1) {
                    Radio230279.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio230279.this.setTimeText("0:00");
                }
                if (Radio230279.this.audioService.isPlaying()) {
                    Radio230279.this.timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Moves this playlist to the index. When the adapter has an item there and the service exists,
     * it hands the playlist over and sends the service's play action with TRACK_INDEX.
     * trackTitleView is cleared so that refreshPlaybackUi re-reads the now-playing text; if the
     * service is not bound yet, it binds and onServiceConnected does the refresh.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only these three, as the request-code mapping
     * does.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Yields "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. The manager's current
     * playlist is set to one built from this screen's path, modes and id, then EXPAND is sent with
     * the four array ids and SAVE_AFTER_EXPANDING, and the refresh animation starts.
     * PlaylistManagerReceiver stops the animation on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
     * error.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230279_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio230279/radio_playlist_790927_260045_230279";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaybackModeSetting();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio230279_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230279_track_files);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230279_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230279_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230279_track_types);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio230279_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the playlist adapter on the first call or points the existing one at this.playlist,
     * then scrolls to the row saved as listIndex (0 by default). Once the service is bound, it
     * also consumes any pending auto-play request.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio230279));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on another
                    // playlist. A service that is playing, or paused on this playlist, is left
                    // alone, but the request is still used up.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    // Nothing is pending, so it returns early.
                    return;
                } else {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences file shared by setPlaybackMode, setRepeatMode and getPlaybackModeSetting; it is
     * separate from the activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in this order: the saved PLAYLIST_MODE, then this playlist's mode,
     * then the service's mode, then SEQUENTIAL. The saved text must be an exact constant name for
     * valueOf; setPlaybackMode writes it with name(), so the two match.
     */
    private Playlist.ShuffleMode getPlaybackModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences playerPreferences = getPlayerPreferences();
        String storedMode = playerPreferences != null ? playerPreferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row as listIndex (-1, when no row is fully visible, becomes
     * 0), plus the playlist's playback state name and current index. onPause and the refresh
     * option call it, and it does nothing before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's playlist is this one, whether the service is playing, paused
        // or stopped.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 apps write system settings without a runtime grant, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // getPhoneType returns 0 (PHONE_TYPE_NONE) on a device without a phone radio, which gives
        // false. A missing telephony manager counts as having a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * refreshPending means the refresh animation should start once the menu item exists.
     * needsRefresh decides whether the options menu keeps the refresh item. Both are saved and
     * restored across recreation.
     */
    private boolean refreshPending;
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    boolean showingTrackInfo;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
            return;
        }
        // The menu is not ready yet; start once it has been created.
        this.refreshPending = true;
    }

    /**
     * refreshPending is cleared even with no menu item, so a menu created later does not start an
     * animation that has already been stopped.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Brings the controls in line with the service while it is on this playlist. The title is set
     * only when the title view is not cached, as after onStop or playTrack; the time comes from
     * the position, polling restarts while playing, and the buttons are updated. Otherwise nothing
     * changes.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            // A service with no track shows "0:00" and no polling.
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before SAVE is
     * sent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.action.SAVE", null, this, Radio230279_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio230279_playlist.json");
        Radio230279_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShareTrack) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230279_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared themeHelper with the "material" argument.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionRequest == -1 || this.pendingRingtoneType == -1)) {
                    setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (R.id.play == id) {
                // Play hands this playlist to the service and sends its play action with the
                // playlist's current index (0 when there is no playlist) and PLAYER_TYPE 3.
                // Without a bound service nothing happens.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (R.id.pause == id) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (R.id.stop == id) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (R.id.prev == id) {
                // While the service is on this playlist, previous and next go to the service.
                // Otherwise only the local playlist cursor moves and the list is redrawn, and
                // nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (R.id.next == id) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (R.id.indicator_shuffle == id) {
                // The toggle reads the saved setting rather than the playlist's field, so it stays
                // in step with what setPlaybackMode stored last.
                if (getPlaybackModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting
                // from the playlist's mode (OFF when there is no playlist), and each step shows a
                // toast.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // Each sound type is ignored unless enabled. It then needs the write-settings
                // grant, which is requested through the system screen when missing, and after that
                // the storage permission through setRingtoneWithPermission.
                if (!this.canSetRingtone) {
                    return true;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, itemId);
                    return true;
                }
                requestWriteSettingsPermission(1, itemId);
                return true;
            case 2:
                if (!this.canSetNotificationSound) {
                    return true;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, itemId);
                    return true;
                }
                requestWriteSettingsPermission(2, itemId);
                return true;
            case 3:
                if (!this.canSetAlarmSound) {
                    return true;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, itemId);
                    return true;
                }
                requestWriteSettingsPermission(3, itemId);
                return true;
            case 4:
                if (!this.canShareTrack) {
                    return true;
                }
                // Share sends the item's describeTrack text as plain text through an ACTION_SEND
                // chooser. A missing playlist or item shows a toast and returns without starting
                // anything.
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(itemId);
                    if (shareItem != null) {
                        String describeTrack = describeTrack(shareItem);
                        // An empty description falls back to listening_to with the app name looked
                        // up by brandId.
                        if (describeTrack.length() == 0) {
                            describeTrack = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.brandId)});
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", describeTrack);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) {
                    return true;
                }
                startActivity(intent);
                return true;
            default:
                // Groups 11 to 19 are handled in a nested switch. Cases that break instead of
                // returning continue to the analytics calls after the switch and return true;
                // unknown groups go to super.
                switch (menuItem.getGroupId()) {
                    case 11:
                        if (this.playlist != null) {
                            AudioItem playItem = this.playlist.getItem(itemId);
                            // Download-and-play applies only to downloadable, non-live items;
                            // anything else is consumed silently.
                            if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) {
                                return true;
                            }
                            // With flags 0, getService would hand back an existing matching
                            // PendingIntent with its old extras, since matching ignores extras;
                            // each call takes a fresh request code so this track index is kept.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = playItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX", Radio230279_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", title);
                            }
                            Intent createLoadIntent = Radio230279_PlaylistManager.createLoadIntent(this, "Radio230279_playlist.json");
                            // The manager's load intent for Radio230279_playlist.json is wrapped
                            // in its own PendingIntent and attached as PLAYLIST_LOAD_INTENT.
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), createLoadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // A bound cache service downloads directly and is given the play
                                // PendingIntent. Without one, a DOWNLOAD intent with AUTOPLAY true
                                // carries the same PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadItem(playItem.uri, false, true, service);
                                    break;
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", playItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                    break;
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        } else {
                            return true;
                        }
                    case 12:
                        // Queues a download without autoplay for downloadable, non-live items,
                        // directly when the cache service is bound and through a DOWNLOAD intent
                        // otherwise.
                        if (this.playlist != null) {
                            AudioItem downloadItem = this.playlist.getItem(itemId);
                            if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                                return true;
                            }
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(downloadItem.uri);
                                return true;
                            }
                            Intent queueIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", downloadItem.uri);
                            queueIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                            startService(queueIntent);
                            return true;
                        }
                        return true;
                    case 13:
                        // Cancelling needs the bound cache service; there is no intent fallback,
                        // so without one the item is ignored.
                        if (this.playlist == null || this.cacheService == null) {
                            return true;
                        }
                        AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem == null) {
                            return true;
                        }
                        this.cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    case 14:
                    case 15:
                        // Play and resume both go through playTrack, which switches the service to
                        // this playlist if needed.
                        playTrack(itemId);
                        break;
                    case 16:
                        // Pause acts only when the service is on this playlist and the item is its
                        // current one; otherwise nothing is sent.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 17:
                        // Stop has the same condition as pause: only the service's current item of
                        // this playlist.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 18:
                        // For the current item, reset restarts playback in the service and sets
                        // the cached progress to 0. For any other item only the cached progress is
                        // cleared, which needs the bound cache service. The list redraws when
                        // either happened.
                        if (this.audioService != null && this.playlist != null) {
                            boolean progressReset = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.resetPlayback();
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                }
                                progressReset = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                progressReset = true;
                            }
                            if (progressReset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    case 19:
                        // Deletes the cached copy directly when the cache service is bound, or
                        // through a DELETE intent otherwise.
                        if (this.playlist != null) {
                            AudioItem deleteItem = this.playlist.getItem(itemId);
                            if (deleteItem == null) {
                                return true;
                            }
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(deleteItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 6:
                // Track info stores the item and shows progress dialog 3; onPrepareDialog(3) then
                // starts the fetch.
                if (this.playlist == null) {
                    return true;
                }
                AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem == null) {
                    return true;
                }
                infoItem.type.isLiveStream();
                this.pendingTrackInfoItem = infoItem;
                showDialog(3);
                return true;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean restoringTrackInfo = false;
        setToolbarTitle(R.string.Radio230279_activity_title);
        // The controls layout is inflated into the music_controls stub. An inflated id of -1
        // (View.NO_ID) keeps the inflated root's own id, and the stub is hidden if inflation
        // returns null.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged does not trigger a new layout of the parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.brandId == -1) {
            this.brandId = AppInfo.getAppNameRes(this);
        }
        // Restores the keys written by onSaveInstanceState; a pending GettingTrackInfo item marks
        // that an info fetch was running.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            String string = bundle.getString("StatusText");
            this.statusText = string;
            if (string != null) {
                setTrackTitle(string);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may name a track to play once the playlist and the service are
            // ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file through the manager. The max age is 86400000 ms (24 hours) normally and 0 when a
        // track-info dialog is shown or being restored. Other playlists are built directly from
        // the four resource arrays and shown at once.
        if (!Radio230279_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230279_track_types, R.array.Radio230279_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio230279/radio_playlist_790927_260045_230279";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.fromResources(this, R.array.Radio230279_track_files, R.array.Radio230279_track_titles, R.array.Radio230279_track_descriptions, R.array.Radio230279_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaybackModeSetting();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = getClass().getName();
                this.playlist = loadedBuilder.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230279_track_types, R.array.Radio230279_track_files);
            }
            if (Radio230279_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 applies the theme's default colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio230279.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio230279.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio230279.this.trackInfoTask != null) {
                            Radio230279.this.trackInfoTask.cancel(true);
                            Radio230279.this.trackInfoTask = null;
                            Radio230279.this.pendingTrackInfoItem = null;
                            Radio230279.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (!this.canShowShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
            }
            if (findItem != null) {
                findItem.setShowAsAction(2);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        // The refresh item is kept only when needsRefresh is set. A refresh that started before
        // the menu existed is animated now that the item is available.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Always only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat options act only when a playlist exists and show no toast; without a
                // playlist they are passed to super.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.share:
                String shareText = "";
                // Without a service track, the share text describes the playlist's current item.
                // With one, it uses the now-playing text unless that is the no-track string, and
                // appends the URI of a remote current item.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        shareText = describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                // An empty result falls back to listening_to with the app name, so the shared text
                // is never "".
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.brandId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle options leave handled false, so super still sees the item after the
                // mode is saved.
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so that updateAdapter can scroll back to it
                // after the rebuilt playlist arrives.
                savePlaylistState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen leaves the foreground, the list position and playback index are
        // saved for the next updateAdapter.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set. A missing or empty title shows
            // track_has_no_title. Each other section (heading, divider line and text) is hidden
            // when its value is null or empty and shown with the text otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.GONE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(View.VISIBLE);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.GONE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(View.VISIBLE);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.GONE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(View.VISIBLE);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(View.GONE);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (findViewById9 != null) {
                    findViewById9.setVisibility(View.VISIBLE);
                }
                if (findViewById10 != null) {
                    findViewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied in a posted runnable, after this
                        // prepare pass has set the new text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio230279.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            // With no item to fetch, the progress dialog is removed in a posted runnable after
            // this showDialog call finishes, instead of during its prepare step.
            if (audioItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio230279.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // A live stream whose URI differs from the last failed one starts a RemoteInfoTask. A
            // URI matching the last failure skips the network and shows dialog 2 with the item's
            // own fields.
            if (audioItem.type.isLiveStream()) {
                if (isNewTrackInfo(audioItem.uri)) {
                    this.pendingTrackInfoItem = audioItem;
                    RemoteInfoTask.CompletionListener remoteCallback = new RemoteInfoTask.CompletionListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 trackInfo) {
                            Radio230279.this.showTrackInfo(audioItem, trackInfo);
                        }

                        @Override
                        public final void onError(String html, int code) {
                            Radio230279.this.lastBadHtml = html;
                        }
                    };
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteCallback);
                    this.trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                showTrackInfo(audioItem, TrackInfo2.empty());
                return;
            }
            this.pendingTrackInfoItem = audioItem;
            // Other items share one listener, and a failed fetch still opens dialog 2 with the
            // item's own fields.
            TrackInfoListener callback = new TrackInfoListener() {
                @Override
                public final void onTrackInfo(TrackInfo2 trackInfo) {
                    Radio230279.this.showTrackInfo(audioItem, trackInfo);
                }

                public final void onTrackInfoFailed(String html) {
                    Radio230279.this.showTrackInfo(audioItem, TrackInfo2.empty());
                }
            };
            if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                this.trackInfoTask = assetInfoTask;
                try {
                    String uri = audioItem.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    // The asset path is the playlist folder joined to the URI. Example: folder
                    // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
                    // "a.mp3".
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                } catch (IOException e) {
                    // When the asset cannot be opened, the pending fetch is cleared and dialog 2
                    // opens with just the item's fields, posted so it runs after this prepare
                    // step.
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingTrackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio230279.this.showTrackInfo(audioItem, TrackInfo2.empty());
                            }
                        });
                    }
                }
                return;
            }
            // Items that are neither live streams nor assets are read by a StreamInfoTask given
            // the item URI.
            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
            this.trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{audioItem.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus readStatus = Radio230279_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player-type preference is read again on every start.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind again. The START intent carries PLAYER_TYPE 3.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The three receivers are registered once per start through LocalBroadcastManager, so only
        // broadcasts sent within the app's process reach them; onStop unregisters and nulls them.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app790927.Radio230279.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // This uses the audioService reference kept from an earlier binding, if any; a new
        // connection refreshes again in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio230279_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.progressBar = null;
        stopRefreshAnimation();
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
