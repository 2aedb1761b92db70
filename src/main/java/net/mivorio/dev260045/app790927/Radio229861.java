/*
 * Runs a radio station screen: a RecyclerView of playlist entries played through a bound
 * AudioService, with cached files tracked by a bound AudioCacheService and the list loaded,
 * expanded and saved by the Radio229861_PlaylistManager service, which answers with local
 * broadcasts. onCreate either builds the list straight from resource arrays or asks the manager
 * for it. onStart binds both services and registers the receivers, and onStop saves, cancels the
 * cache sync, unbinds and unregisters, so bindings and registrations exist only between those two
 * calls. The playlist field is the shared state: receivers, service callbacks and user actions
 * replace or reuse it and hand it to the service tagged with PLAYER_TYPE_RADIO. Context and
 * options menu actions add track info dialogs, sharing, downloads and setting an entry as a
 * ringtone, notification or alarm sound behind permission checks.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio229861 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * File name given to the playlist manager for the SAVE, LOAD and EXPAND actions and to
     * createLoadIntent on the download-then-play path. All of these must name the same file so a
     * list saved by one action can be read back by another.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio229861_playlist.json";

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes each one from the field of
     * the same meaning and onCreate reads it back. KEY_GETTING_TRACK_INFO holds the parcelable
     * pendingItem rather than a flag, so a track-info fetch that was in progress is started again
     * after recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Two preference stores are in play. PREFS_NAME is the named file used by getPlaylistPrefs for
     * the shuffle and repeat modes. PREF_LIST_INDEX, PREFS_CURRENT_STATE and PREFS_CURRENT_TRACK
     * go to the activity's own getPreferences store in savePlaybackState, and refreshTrackList
     * reads the list index back from that same store.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app790927.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_TRACK_REPEAT = "REPEAT_MODE";
    private static final String PREFS_CURRENT_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialog mechanism. showDialog triggers onCreateDialog once and
     * onPrepareDialog on every showing, and removeDialog drops the cached instance so the next
     * showDialog builds it again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * These action codes are also used as permission request codes in handleRingtoneRequest, which
     * is why onRequestPermissionsResult switches on them. They must stay distinct from each other
     * and from PERMISSION_REQUEST_SYSTEM_SETTINGS.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;

    /**
     * Type values sent to SetRingtoneService. getRingtoneTypeName turns each of the three into a
     * label for error toasts and throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Context menu group ids. onCreateTrackContextMenu adds each entry with the group id as the
     * action and the track index as the item id, and onContextItemSelected reads both back that
     * way. The menu builder here adds the track-info, ringtone, notification, alarm and share
     * entries, and onContextItemSelected handles every group listed.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_LINK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_DELETE_TRACK_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult matches on it to continue the pending
     * ringtone request.
     */
    private static final int PERMISSION_REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * Tag written to the service's playerType field and sent as the PLAYER_TYPE extra whenever
     * this screen hands its list to the audio service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * One day in milliseconds, sent as the MAX_AGE_MILLISECS extra by startPlaylistLoad from
     * onCreate and onRestart. onCreate sends 0 instead when a track-info dialog was open or
     * pending.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static boolean enabled = true;
    /**
     * Static, so every instance of the screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background reconciliation of cache records with files on disk and with the audio service's
     * playback state. cacheConnection starts it once the cache service connects and onStop cancels
     * it. As a non-static inner class it reads the outer audioService, cacheService and
     * recyclerView fields directly, from the worker thread in doInBackground and from the main
     * thread in onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute(); doInBackground reads the playlist through this
         * reference once at the start, so a list swapped in later is not seen by the running pass.
         */
        Radio229861 activity;

        /**
         * Returns true when any cache record was changed, so onPostExecute knows whether the rows
         * need redrawing.
         */
        @Override protected Boolean doInBackground(Void... voids) {
            final Playlist playlist = activity.playlist;
            boolean forcedUpdate = false;

            // With no playlist or no cache service there is nothing to reconcile, and the task
            // reports no change.
            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    @SuppressWarnings("unused") AudioCacheService localCacheService = cacheService;
                }

                return forcedUpdate;
            }

            // Read once per run, so every queued item in this pass sees the same online state.
            boolean isOnline = NetworkState.isOnline();

            // With a bound audio service the pass also re-queues downloads and mirrors the
            // playback state into the records; without one only the file-presence checks in the
            // else branch run.
            if (audioService != null) {
                AudioItem currentTrack;
                boolean isCurrentSong;
                boolean fileNeedsRedowningload;
                String urlAt;

                // isCurrentSong is true only when the service plays this same list. Otherwise
                // AudioItem.empty() stands in as the current item, and the false isCurrentSong
                // keeps the state-setting block at the end of the loop from running.
                isCurrentSong = playlist.isSameAs(audioService.getPlaylist());
                currentTrack = (isCurrentSong) ? audioService.getCurrentItem() : AudioItem.empty();
                // isCancelled is checked before each item, so cancel(true) from onStop stops the
                // loop between items instead of finishing the whole list.
                for (int i = 0, n2 = playlist.size(); i < n2 && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    urlAt = item.uri;
                    boolean isSpecificSong = item.isSameAs(currentTrack);

                    // Items with no cache record skip the reconciliation but still reach the
                    // playback-state block below.
                    if (cacheService.hasItem(urlAt)) {
                        CacheItem cacheItem = cacheService.getItem(urlAt);

                        // A flagged item keeps its flag only while its cached file is present.
                        // Otherwise the flag is cleared and a redraw requested.
                        if (cacheItem.cached) {
                            fileNeedsRedowningload = true;

                            if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                fileNeedsRedowningload = false;
                            }

                            if (fileNeedsRedowningload) {
                                cacheService.setItemFlag(urlAt, false);
                                forcedUpdate = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            fileNeedsRedowningload = false;

                            if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                fileNeedsRedowningload = true;
                            }

                            if (fileNeedsRedowningload) {
                                cacheService.setItemFlag(urlAt, true);
                            } else {
                                cacheService.setItemState(urlAt, CacheItem.CacheState.NONE);
                            }

                            forcedUpdate = true;
                        }

                        // State taken from the record fetched at the top of this pass and used by
                        // the re-queue and stale-play checks below.
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // QUEUED records are handed to enqueueDownload only while online, and only
                        // for downloadable items that are not live streams. Offline they stay
                        // QUEUED and are tried again on a later pass.
                        if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                cacheService.enqueueDownload(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentSong || !isSpecificSong) {
                                cacheService.setItemState(urlAt, CacheItem.CacheState.STOPPED);
                                forcedUpdate = true;
                            }
                        }
                    }

                    // The service's current item on this list gets STREAMING when isStreaming,
                    // PLAYING otherwise while playing, or PAUSED when paused. Any other service
                    // state leaves the record unchanged. Items without a cache record are set here
                    // as well.
                    if (isCurrentSong && isSpecificSong) {
                        if (audioService.isPlaying()) {
                            CacheItem.CacheState cacheState = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                            cacheService.setItemState(urlAt, cacheState);
                            forcedUpdate = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setItemState(urlAt, CacheItem.CacheState.PAUSED);
                            forcedUpdate = true;
                        }
                    }
                }
            } else {
                // Same flag and file rules as the first branch, but with no service there is no
                // re-queueing and no playback state to mirror.
                for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                    AudioItem item = playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String urlAt = item.uri;
                    boolean fileNeedsRedowningload;

                    if (!cacheService.hasItem(urlAt)) {
                        continue;
                    }

                    CacheItem cacheItem = cacheService.getItem(urlAt);

                    if (cacheItem.cached) {
                        fileNeedsRedowningload = true;

                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                            fileNeedsRedowningload = false;
                        }
                        if (fileNeedsRedowningload) {
                            cacheService.setItemFlag(urlAt, false);
                            forcedUpdate = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        fileNeedsRedowningload = false;

                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
                            fileNeedsRedowningload = true;
                        }
                        if (fileNeedsRedowningload) {
                            cacheService.setItemFlag(urlAt, true);
                        } else {
                            cacheService.setItemState(urlAt, CacheItem.CacheState.NONE);
                        }
                        forcedUpdate = true;
                    }
                }
            }

            // Boxed to fit the AsyncTask result type; onPostExecute unboxes it.
            return new Boolean(forcedUpdate);
        }

        /**
         * Runs on the main thread. A cancelled task leaves the rows alone, and the adapter is
         * notified only when the pass changed something and the list view exists.
         */
        @Override protected void onPostExecute(Boolean aBoolean) {
            if (isCancelled()) {
                return;
            }

            boolean forcedUpdate = aBoolean;

            if (forcedUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected void onCancelled() {

        }
    }

    /**
     * Receives the playlist manager's local broadcasts. It is registered in onStart and
     * unregistered in onStop, so results that arrive while the screen is stopped are not applied
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A loaded list replaces the shown one with repeat forced to OFF and shuffle taken
            // from getPlaylistMode. It is then synced with the service, shown and saved.
            // servicePlayingThisPlaylist is computed before the field is replaced, so it compares
            // the service's list with the previous one; a service with no list counts as playing
            // it.
            if ("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio229861_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylist();

                    // Only when the service was on the previous list (or had none) does it get the
                    // new instance, so playback from another screen's list is left alone.
                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this list, the elapsed-time display starts
                    // blinking, matching the Paused handling in AudioServiceReceiver.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays
                // through the manager's EXPAND action, which also shows the refresh spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, but without savePlaylist or refreshPlaybackUi;
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // hidden even when no list came back.
                boolean servicePlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio229861_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                hideRefreshSpinner();
            } else if ("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant because valueOf is used.
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner that
                // expandPlaylist showed.
                String statusValue = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusValue != null) {
                    status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts. Every action is ignored unless the service is
     * playing this screen's list, so playback started from another list never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                String stateName;
                AudioService.PlaybackState state;

                // STATE must carry the name of a PlaybackState constant for valueOf.
                stateName = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing: the title comes from the service, the pause button shows,
                    // blinking stops with the time forced visible, and the progress resets to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink of the elapsed time. The Playing, Preparing and
                    // Stopped cases stop it and force the view visible, so it is never left hidden
                    // partway through a blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On Stopped the title is blanked unless it shows the no-track text, so
                        // that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every row is redrawn after any state broadcast so row icons follow the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing. The value drives both the seek bar
                    // and the elapsed-time text, and the time text is updated even when no seek
                    // bar is present.
                    int value = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                } else {
                    int value = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. Non-empty text is blanked while the
                // service is stopped, unless the title currently shows the no-track string.
                // Example: stopped with the title "Station A" and incoming "Station A" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                String text;

                // A null message leaves the current title in place; otherwise the error text
                // replaces it.
                text = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * True when the list goes through the playlist manager (load, expand, save) rather than being
     * built straight from resources. onStop saves only such lists, and onRestart reloads only
     * them.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready. onCreate sets it
     * false and the auto-play paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * The refresh action from the options menu, or null while the menu has not been built or the
     * action was removed. showRefreshSpinner and hideRefreshSpinner act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before refreshMenuItem existed. onCreateOptionsMenu applies it and it
     * is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action. onCreate sets it from
     * playlistExpandable and it is saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * The shown list. Load and expand results replace it, and onServiceConnected swaps in the
     * service's own instance when both describe the same list, so both then move one cursor.
     */
    private Playlist playlist;
    private CacheSyncTask metadataTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog. showTrackInfoDialog fills these, onPrepareDialog displays
     * them, and they are saved and restored across recreation so an open dialog reappears with the
     * same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched; pendingTask is the fetch in flight,
     * cancelled by the progress dialog's cancel or onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Uri of the last live stream whose info fetch gave nothing; differsFromLastHtml uses it to
     * skip fetching that stream again. It is volatile because background task callbacks touch this
     * state.
     */
    volatile String lastBadHtml;

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts, adds the uri after a
     * space for remote items, and wraps the result in the listening_to string. Example: title
     * "Morning", no album, artist "Band", year "1999" gives "Morning (Band, 1999)". With no title
     * the uri alone is used, and a null item gives an empty name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackTitle = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }

                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, trackTitle);

        return text;
    }

    /**
     * Remembers the action and index, then asks the user to grant write-settings access. OK opens
     * the system screen for this package with request code PERMISSION_REQUEST_SYSTEM_SETTINGS, and
     * onActivityResult continues from there; Cancel or dismissing clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                        startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, so that listener has to switch on the button id it
     * receives.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Fetch callbacks may call this off the main thread, so the dialog work is posted to the
     * handler. The pending fields are cleared first, so a later cancel of the progress dialog does
     * not cancel a finished task.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String description;
                    String line_separator = System.getProperty("line.separator");

                    // Without usable info only the item title is shown and the status section
                    // stays empty, which onPrepareDialog then hides.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        description = "";
                    } else {
                        String title = info.getSongTitle();

                        if (title.length() > 0) {
                            // Example: item title "Station" and song title "Song" give "Station",
                            // a blank line, then "Song".
                            trackInfoTitle = item.title + line_separator + line_separator + title;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status value counts as online.
                        description = getString(((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + line_separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line_separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + line_separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + line_separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are cleared so values left from an earlier item are
                    // not shown.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio229861.TRACK_INFO_DIALOG);

                    // A live stream that gave no info has its uri remembered, so the next info
                    // request for it shows the empty dialog without fetching.
                    if (item.type.isLiveStream() && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * False for a null uri or for the remembered uri, which sends the caller straight to the empty
     * dialog.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * -1 means nothing is pending. These are set before any permission prompt and cleared once the
     * request is carried out or declined, so the permission callbacks know which track and action
     * to resume.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * App name resource id from AppInfo.getAppNameRes, used to build the share text when no track
     * text is available.
     */
    int stationId = -1;
    /**
     * serviceBinding becomes true as soon as bindService is called and serviceBound once the
     * connection arrives. onStop unbinds if either is set, so a bind still in progress is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService, so a failed bind is retried on the next onStart.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Applies the mode to this list and to the service's list, stores its name under
     * PREF_PLAYLIST_MODE, and shows the message if one is given. getPlaylistMode reads the stored
     * name first, so the stored value decides the mode of lists built later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlaylistPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service, to this list, stores its name under PREF_TRACK_REPEAT,
     * and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlaylistPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_TRACK_REPEAT, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPlaylistPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The pause button shows only while playing and the service is on this list; otherwise play
     * shows. The buttons are looked up lazily in case this runs before onCreate cached them.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the visible text instead of
     * queueing a toast per message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (currentToast == null) {
                currentToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (currentToast != null) {
                currentToast.setText(message);
                currentToast.show();
            }
        }
    }

    /**
     * Mirrors the title text. It is saved across recreation and compared with the no-track string
     * by the stop handling.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private Toast currentToast = null;

    private int toolbarColor;
    /**
     * Color applied to the playback controls and time text. applyToolbarColors replaces it, and
     * tintColor is derived from it with the toolbar theme.
     */
    private int currentColor = -536870913;
    private int tintColor = currentColor;
    /**
     * Created on the main thread, so Runnables posted from fetch callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * Switches for the context menu entries. They are checked when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // No menu is built without a list or for an index the list rejects. The track-info entry
        // appears only when the item exists, and the ringtone entry also needs telephony hardware.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * -1 means take the control color from the toolbar theme; any other value is used as given. If
     * the theme lookup returns 0 the previous color stays. currentColor is then applied to the
     * play, pause and stop icons and the title and time texts, each only if the view exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                currentColor = ThemeUtils.getControlColor(themedContext);
            }
        } else {
            currentColor = color;
        }

        tintColor = currentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            tintColor = ThemeUtils.getTintedColor(themedContext, currentColor);
        }

        ImageView playImage;

        playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage;

        pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle;

        trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(currentColor);
        }

        TextView timeCurrent;

        timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(currentColor);
        }

        ImageView stopImage;

        stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229861_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the permission is checked again. If it is now
        // granted the saved request continues, which still needs storage permission; otherwise the
        // pending values are dropped.
        if (requestCode == PERMISSION_REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleRingtoneRequest(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no separate write-settings permission to check, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Only PHONE_TYPE_NONE counts as not a phone; a missing TelephonyManager is treated as a
     * phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play first hands this list to the service, then sends PLAY with the list's current
        // index, or 0 without a list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and Next go through the service when it is on this list. Otherwise they only
            // move the local cursor and redraw the rows, without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles from the stored mode: SEQUENTIAL becomes SHUFFLE and anything else
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing list or mode
            // counts as OFF.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index; -1 marks an item that does not come from the track
        // list and goes to the base class.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO: {
                // Only the item is recorded here. The fetch itself starts in onPrepareDialog when
                // the progress dialog is shown, so a dialog restored after recreation starts it
                // again.
                if (playlist == null) {
                    break;
                }

                AudioItem currentItem = playlist.getItem(index);

                if (currentItem != null) {
                    boolean isStream = currentItem.type.isLiveStream();

                    pendingItem = currentItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
                break;
            }
            case CONTEXT_MENU_SET_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }

                // With write-settings access the request goes on to the storage check; without it
                // the user is asked first and onActivityResult resumes it.
                if (canWriteSettings()) {
                    handleRingtoneRequest(ACTION_SET_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(ACTION_SET_RINGTONE, index);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    handleRingtoneRequest(ACTION_SET_NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, index);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    handleRingtoneRequest(ACTION_SET_ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, index);
                }
                break;
            case CONTEXT_MENU_SHARE: {
                if (!shareEnabled) {
                    break;
                }

                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }

                AudioItem currentItem = playlist.getItem(index);

                if (currentItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }

                // The share text comes from buildNowPlayingText; the app name form is used only
                // when that text is empty.
                String trackTitle = "";

                trackTitle = buildNowPlayingText(currentItem);
                if (trackTitle.length() == 0) {
                    trackTitle  = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }

                AudioItem downloadItem;

                downloadItem = playlist.getItem(index);
                // Only downloadable items that are not live streams can be downloaded.
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                    break;
                }

                // Download to cache, then play
                int requestCode = RequestCodes.next();
                Playlist localPlaylist = playlist;
                String localName = downloadItem.title;
                // PLAY intent for this index, wrapped below in a PendingIntent that the cache
                // service can fire when the download ends. It also carries the playlist id, the
                // manager's action prefix, the title, and a second PendingIntent with a load
                // intent for the saved playlist file. Each PendingIntent gets its own code from
                // RequestCodes.next.
                Intent currentIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY",
                        null, this, AudioService.class);

                currentIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", index);
                currentIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                if (localPlaylist != null) {
                    currentIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", localPlaylist.id);
                }
                currentIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX", Radio229861_PlaylistManager.getActionPrefix());
                if (localName != null && !localName.isEmpty()) {
                    currentIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", localName);
                }

                Intent currentIntent2 = Radio229861_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                PendingIntent currentPendingIntent2 = PendingIntent.getService(this, RequestCodes.next(), currentIntent2, 0);

                currentIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT", currentPendingIntent2);

                PendingIntent currentPendingIntent = PendingIntent.getService(this, requestCode, currentIntent, 0);

                if (currentPendingIntent != null) {
                    // The bound cache service gets the request directly; otherwise
                    // AudioCacheService is started with a DOWNLOAD intent carrying the uri,
                    // AUTOPLAY true and the play PendingIntent.
                    if (cacheService != null) {
                        cacheService.downloadItem(downloadItem.uri, false, true, currentPendingIntent);
                    } else {
                        Intent downloadIntent;

                        downloadIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", currentPendingIntent);
                        startService(downloadIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD_ONLY: {
                if (playlist == null) {
                    break;
                }

                AudioItem downloadItem;

                downloadItem = playlist.getItem(index);
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                    break;
                }

                // Download in the background
                if (cacheService != null) {
                    cacheService.enqueueDownload(downloadItem.uri);
                } else {
                    Intent intent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", downloadItem.uri);
                    intent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist == null || cacheService == null) {
                    break;
                }

                AudioItem cancelItem = playlist.getItem(index);

                if (cancelItem != null) {
                    cacheService.cancelDownload(cancelItem.uri);
                }
                break;
            }
            // Both entries start the chosen track through playTrack.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_LINK:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE:
                if (audioService == null || playlist == null) {
                    break;
                }

                // Pause, stop and position reset act only when the service is on this list and
                // isCurrentIndex(index) holds. Otherwise the selection is ignored.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) { // Playing the selected track
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService == null || playlist == null) {
                    break;
                }

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) { // Playing the selected track
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_DELETE_TRACK_POSITION: {
                // The saved position of the track is reset to 0. When the service is playing this
                // very track on this list, its playback is reset first; otherwise only the cache
                // record changes, and nothing happens without a cache service. Rows are redrawn
                // only when something was reset.
                boolean handled = false;

                if (audioService == null || playlist == null) {
                    break;
                }

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) { // Playing the selected track
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                    }
                    handled = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getItemUri(index), 0);
                    handled = true;
                }

                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_CACHED_FILE: {
                if (playlist == null) {
                    break;
                }

                AudioItem deleteItem;

                deleteItem = playlist.getItem(index);
                // Deletes through the bound cache service, or starts AudioCacheService with a
                // DELETE intent carrying the uri.
                if (deleteItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(deleteItem.uri);
                    } else {
                        Intent intent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Phase of the elapsed-time blink, flipped on each blinkTimer tick.
     */
    private boolean blinkVisible = false;
    /**
     * The stored preference wins, and an unknown stored name is ignored. Without one the mode
     * falls back to this list's mode, then the service's mode, and finally SEQUENTIAL. Example:
     * nothing stored and the list set to SHUFFLE gives SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlaylistPrefs();
        String modeName = (preferences != null) ? preferences.getString(PREF_PLAYLIST_MODE, null) : null;

        if (modeName != null) {
            try {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            } catch (IllegalArgumentException e) {
                mode = null;
            }
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }
    /**
     * Each tick shows or hides the elapsed time and flips the phase; BlinkTimer decides the tick
     * timing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is stored so refreshTrackList can scroll back to it; -1,
        // meaning no such row, is stored as 0. The list's playback state and current index are
        // stored alongside it.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == -1) {
            position = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
            editor.putInt(PREF_LIST_INDEX, position);
            if (playlist != null) {
                editor.putString(PREFS_CURRENT_STATE, playlist.playbackState.name());
                editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and afterwards only given the new list, so the
        // same adapter instance keeps serving the rows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio229861));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Scrolls to the row stored by savePlaybackState, or to the top when nothing is
            // stored.
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Did we need to auto-start?
        if (!(playlist == null || audioService == null)) {
            // An explicit track from the launch intent wins over autoPlayPending, and it is reset
            // to -1 whether or not it plays. Playback starts only when the service is stopped,
            // or is paused on a different list, so a track already running here is not restarted.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request the method ends here; autoPlayPending is already false
                // in that case.
                return;
            }

            autoPlayPending = false;
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service already holds the shown list, the index mapping is skipped.
                // When the service's list is neither that list nor the same as the loaded one, the
                // method returns without handing anything over, so another screen's playback keeps
                // its list.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int trackIndex;

                    // The service's index is kept only when it still points at the service's
                    // current item. Otherwise the current item is searched in the loaded list,
                    // first as an item and then by uri. Example: the service plays uri U at index
                    // 2 and the loaded list has U at index 5, so index 5 becomes current.
                    trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track;

                        track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = loadedPlaylist.indexOf(track);
                            if (trackIndex == -1) { // Fall back to matching by URL
                                trackIndex = loadedPlaylist.indexOf(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes the service's playback state so the rows show the right
                // state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * On connect the service reference is taken from the binder and the controls are refreshed. A
     * service without a list gets this one. When both lists are the same, this screen adopts the
     * service's instance and the adapter shows it. Any auto-play request is then carried out; a
     * launch track plays here without the stopped-or-paused test that refreshTrackList applies.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName classname,
                                                 IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private boolean isPlayingPlaylist() {
        // True only when both the service and the list exist and the service's list is the same as
        // this one; most of the receiver and UI code depends on this test.
        return audioService == null || playlist == null ? false : playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        // Stores the list in the manager's shared slot and then starts the SAVE action with the
        // playlist file name.
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.action.SAVE", null,
                this, Radio229861_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio229861_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    private void refreshPlaybackUi() {
        // Get playback information, if we have a service
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (!audioService.hasTrack()) {
            setCurrentTimeText("0:00");
        } else {
            // The title is set only when the cached title view is null; playTrack clears that view
            // for this reason, and onStop clears it too.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();

            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }

            // While playing, a one-second progress ticker is started; it keeps posting itself
            // until playback stops.
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            }
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Updates the elapsed time, and the seek bar when present, from the service position, and
     * posts itself again after 1000 ms while the service is playing. A position of -1 shows
     * "0:00". It stops once playing ends or the service reference is gone.
     */
    private Runnable progressTicker = new Runnable() {
        @Override public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * The view is looked up lazily, so this also works before or after onStop clears cached views.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so saved state and stop handling
        // still see the latest text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves even when nothing is played afterwards.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;

        // The item comes from the adapter; without an adapter, an item or a service nothing is
        // sent to the service.
        item = (adapter == null) ? null : (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            Intent intent;

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi set the title again for the
            // new track.
            trackTitleView = null; // Force update

            // If the service is not bound yet, the PLAY intent doubles as the bind intent and the
            // UI refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void handleRingtoneRequest(int requestCode, int index) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = index;

        // Writing the file needs external storage permission. If it is missing, a rationale dialog
        // may come first, and the request code is the action code so onRequestPermissionsResult
        // knows which sound to set. With permission granted the action runs at once and the
        // pending values are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio229861.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case ACTION_SET_RINGTONE:
                    setAsRingtone(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION_SOUND:
                    setAsRingtone(index, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case ACTION_SET_ALARM_SOUND:
                    setAsRingtone(index, RINGTONE_TYPE_ALARM_SOUND);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsRingtone(int index, int type) {
        // Checks in order: mounted external storage, a list, a valid index, not a live stream, and
        // for ringtones a phone. Each failure shows its own toast and stops. Otherwise
        // SetRingtoneService gets the item, the list folder and the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We must have access to external storage to set a ringtone
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && type == RINGTONE_TYPE_RINGTONE) {
            // Can't set ringtone on WiFi-only device
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent;

        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getRingtoneTypeName(int type) {
        // Callers pass only the three ringtone type constants; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void startPlaylistLoad(long maxAgeMS) {
        // Asks the manager to load the saved playlist file, passing the age limit in milliseconds;
        // the result comes back through PlaylistManagerReceiver.
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.action.LOAD", null,
                this, Radio229861_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

        startService(intent);
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means no request. It is reset
     * after the request is used.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect the service selects its shared cache file, merges this station's cache file into
     * it, and a new CacheSyncTask starts reconciling the rows. On disconnect only the bound flag
     * and the helper are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName classname,
                                                 IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromFile("Radio229861_cache.dat");
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Radio229861.this;
            metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private CacheHelper cacheHelper;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio229861_activity_title);

        ViewStub stub;

        stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id that the inflated layout's root declares instead of
            // replacing it.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the field starts at -1.
        if (stationId == -1) {
            stationId = AppInfo.getAppNameRes(this);
        }

        boolean gotTrackInfoItem = false;

        // Restores the dialog and refresh state. gotTrackInfoItem becomes true when a track-info
        // dialog was showing or a fetch was pending, and the load below then uses an age of 0
        // instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            gotTrackInfoItem = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gotTrackInfoItem = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // The title view gets the saved text right away rather than waiting for a service
                // broadcast.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit launch track triggers auto-play from onCreate.
        autoPlayPending = false;

        // While the manager is busy loading, a fresh start decides again whether the list can be expanded,
        // which controls the refresh action; a restore keeps the saved values. If the manager is
        // expanding, the spinner is shown now.
        if (Radio229861_PlaylistManager.isBusyLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio229861_track_types, R.array.Radio229861_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio229861_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio229861_track_types, R.array.Radio229861_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Expandable lists are loaded from the saved file by the manager, with the result
                // arriving in PlaylistManagerReceiver; the refresh action is kept for them.
                startPlaylistLoad((showingTrackInfo || gotTrackInfoItem) ? 0L : ONE_DAY_MILLIS);
            } else {
                // A list that cannot be expanded is built straight from the resource arrays.
                // path and id must match those set in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                Playlist.PlaylistBuilder withResources;

                builder.path = "Radio229861/radio_playlist_790927_260045_229861";
                withResources = builder.fromResources(this,
                        R.array.Radio229861_track_files, R.array.Radio229861_track_titles, R.array.Radio229861_track_descriptions,
                        R.array.Radio229861_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshTrackList();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * The progress dialog's cancel stops the running fetch, clears the pending item and removes
     * the dialog so the next request builds a fresh one. Without a running task the cancel changes
     * nothing here.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater;

                inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children. Both closing paths clear
                // showingTrackInfo.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder;

                dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar when visible and removed otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuItem;

            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action stays only when needsRefresh; a spinner request made before the menu
        // existed is applied now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                TextView textView;
                View labelView;
                View descriptionView;
                View eventView;
                View eventLabelView;
                TextView organizerLabelView;
                ScrollView scrollView;

                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                eventLabelView = trackInfoView.findViewById(R.id.artist_line);
                organizerLabelView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section (artist, album, year, status, description) shows its heading,
                // divider and text only when its text is non-empty, and is hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (eventLabelView != null) {
                        eventLabelView.setVisibility(View.VISIBLE);
                    }
                    if (organizerLabelView != null) {
                        organizerLabelView.setText(trackInfoArtist);
                        organizerLabelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (eventLabelView != null) {
                        eventLabelView.setVisibility(View.GONE);
                    }
                    if (organizerLabelView != null) {
                        organizerLabelView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                eventLabelView = trackInfoView.findViewById(R.id.album_line);
                organizerLabelView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (eventLabelView != null) {
                        eventLabelView.setVisibility(View.VISIBLE);
                    }
                    if (organizerLabelView != null) {
                        organizerLabelView.setText(trackInfoAlbum);
                        organizerLabelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (eventLabelView != null) {
                        eventLabelView.setVisibility(View.GONE);
                    }
                    if (organizerLabelView != null) {
                        organizerLabelView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                eventLabelView = trackInfoView.findViewById(R.id.year_line);
                organizerLabelView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (eventLabelView != null) {
                        eventLabelView.setVisibility(View.VISIBLE);
                    }
                    if (organizerLabelView != null) {
                        organizerLabelView.setText(trackInfoYear);
                        organizerLabelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (eventLabelView != null) {
                        eventLabelView.setVisibility(View.GONE);
                    }
                    if (organizerLabelView != null) {
                        organizerLabelView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                eventLabelView = trackInfoView.findViewById(R.id.shoutcast_line);
                organizerLabelView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (eventLabelView != null) {
                        eventLabelView.setVisibility(View.VISIBLE);
                    }
                    if (organizerLabelView != null) {
                        organizerLabelView.setText(trackInfoShoutcast);
                        organizerLabelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (eventLabelView != null) {
                        eventLabelView.setVisibility(View.GONE);
                    }
                    if (organizerLabelView != null) {
                        organizerLabelView.setVisibility(View.GONE);
                    }
                }

                descriptionView = trackInfoView.findViewById(R.id.description_heading);
                eventView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (eventView != null) {
                        eventView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (eventView != null) {
                        eventView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted Runnable so the new text is
                        // laid out before scrolling.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView localScrollView;

                            localScrollView = scrollView;
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    localScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // With no pending item the progress dialog is removed through a posted Runnable
                // rather than during this prepare call.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                } else {
                    final AudioItem trackInfoItem = pendingItem;

                    // Live streams are fetched with RemoteInfoTask unless their uri matches the
                    // remembered one, in which case the empty info dialog shows at once.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (differsFromLastHtml(trackInfoItem.uri)) {
                            TrackInfoListener listener;

                            pendingItem = trackInfoItem;
                            listener = new TrackInfoListener() {
                                @Override public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfoDialog(trackInfoItem, info);
                                }

                                // On failure the pending fields are cleared and, on the main
                                // thread, the progress dialog is replaced by the dialog with empty
                                // info.
                                public void onTrackInfoError(AudioItem item) {
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override public void run() {
                                                removeDialog(Radio229861.GETTING_TRACK_INFO_DIALOG);
                                                showTrackInfoDialog(trackInfoItem, TrackInfo2.empty());
                                            }
                                        });
                                    }
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            pendingTask = task;
                            task.execute(new String[] {trackInfoItem.uri});
                        } else {
                            showTrackInfoDialog(trackInfoItem, TrackInfo2.empty());
                        }
                    } else {
                        TrackInfoListener listener;

                        pendingItem = trackInfoItem;
                        listener = new TrackInfoListener() {
                            @Override public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfoDialog(trackInfoItem, info);
                            }

                            public void onTrackInfoError(AudioItem item) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(Radio229861.GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfoDialog(trackInfoItem, TrackInfo2.empty());
                                        }
                                    });
                                }

                            }
                        };
                        // Assets are read with AssetInfoTask through a file descriptor, and other
                        // items with StreamInfoTask by uri. Example path: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3"; an empty folder uses the uri alone.
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask task;

                            task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String url = trackInfoItem.uri;
                                String path = (playlist != null) ? playlist.folder : null;
                                if (path == null || "".equals(path)) {
                                    path = url;
                                } else {
                                    path += "/" + url;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(Radio229861.GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfoDialog(trackInfoItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);

                            pendingTask = task;
                            task.execute(new String[] {trackInfoItem.uri});
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before the list is rebuilt, so refreshTrackList
                // can restore it afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries count as handled only when a list exists; otherwise the base
                // class sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String trackTitle = "";

                // The service's now-playing text is preferred, skipped when it equals the no-track
                // string, and the uri is appended for remote items. Without a track in the
                // service, the list's current item is used; the app name form is the last
                // fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle  = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries report false, so the base class also receives them after the
                // mode is set.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override protected void onPause() {
        super.onPause();
        // Scroll and playback state are stored every time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the ringtone action codes from handleRingtoneRequest, and the
        // track comes from pendingTrackIndex. The pending values are cleared whatever the result.
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only expandable lists react. EXPANDED status expands again, SAVED reloads the file with
        // the one-day age limit, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio229861_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_MILLIS);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is saved only when a fetch is in progress, so onCreate restarts only
        // real fetches.
        if (pendingItem != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view;

            // The scroll offset is read from the open dialog at save time so the restored dialog
            // scrolls back to the same place.
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needsRefresh);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override protected void onStart() {
        super.onStart();

        // The preference is read again on each start, so a change made on another screen applies
        // on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no bind is done or in progress. The START intent carries the radio
        // player type, and playbackConnection finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent;

            intent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so registration follows the start and stop pairs.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio229861_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // The reconciliation task is cancelled here, so it cannot redraw rows after the screen is
        // hidden.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so the next lookup finds the current ones.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and the pending spinner request cleared.
        hideRefreshSpinner();
    }

    @Override protected void onToolbarSwatchReady(int toolbarRgb, int textOrIconRgb) {
        // -1 keeps the current controls background. textOrIconRgb is passed on, and -1 there means
        // the theme color in applyToolbarColors.
        if (toolbarRgb != -1) {
            toolbarColor = toolbarRgb;

            LinearLayout controls;

            controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textOrIconRgb);
    }

    @Override protected void onUserLeaveHint() {

    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected void onDestroy() {
        // Cancels any running info fetch, drops the service reference and stops the blink before
        // the base class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * If the menu item is not there yet, the request is remembered in refreshSpinning and
     * onCreateOptionsMenu applies it later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Puts an empty list with the same path, id and modes into the manager's slot, then starts
     * EXPAND with the resource array ids, the file name and SAVE_AFTER_EXPANDING true. The spinner
     * shows until PlaylistManagerReceiver handles PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("net.mivorio.dev260045.app790927.Radio229861.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio229861_PlaylistManager.class);

        Playlist.PlaylistBuilder builder;

        builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio229861/radio_playlist_790927_260045_229861";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist builtPlaylist = builder.build();
        Radio229861_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229861_track_files);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229861_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229861_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229861_track_types);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

}
