/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and caching through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Radio229854_PlaylistManager to load or
 * expand a saved JSON playlist. The loaded list comes back through a local broadcast and is then
 * shared with the audio service and the adapter. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the references set by the
 * two ServiceConnections are only reliable between those calls. Context-menu actions set a track
 * as a system sound, share it, show its track info or manage its cached copy; pendingType and
 * pendingIndex carry a set-as-sound request across the permission prompts.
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

import net.mivorio.dev260045.app790927.AudioService.PlaybackState;
import net.mivorio.dev260045.app790927.CacheItem.CacheState;
import net.mivorio.dev260045.app790927.Playlist.RepeatMode;
import net.mivorio.dev260045.app790927.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and, through refreshAdapter, as both the
 * row-click and row-context-menu listener handed to PlaylistAdapter.
 */
public class Radio229854 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of this activity; isParentReachable queries it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GET_TRACK_INFO is the busy dialog whose preparation starts the info fetch, and
     * DIALOG_TRACK_INFO shows the result that showTrackInfo fills in.
     */
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_GET_TRACK_INFO = 3;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameRes, and the share paths
     * pass it to AppInfo.getAppName for the fallback text.
     */
    int defaultIconRes = -1;

    /**
     * Set from onToolbarSwatchReady when a swatch colour arrives and painted as the background of
     * the music controls bar.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * the Stopped and now-playing handlers compare it with R.string.no_track to decide whether the
     * title line should be blanked.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * refer to the service after an unbind; most callers null-check it first.
     */
    private AudioService audioService;
    /**
     * True once bindService succeeds in onStart or the connection arrives, and cleared in onStop
     * so the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Pending set-as-sound request: pendingType holds the menu code (1 ringtone, 2 notification, 3
     * alarm) and pendingIndex holds the row. -1 means nothing pending, and every permission path
     * resets both to -1 once it ends.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * ARGB colour ints; applyToolbarTint overwrites both before any control is drawn with them.
     */
    private int controlColor = 0xdfffffff;
    private int controlTintColor = 0xdfffffff;

    /**
     * serviceBound becomes true only when the connection callback runs. serviceBindRequested is
     * set as soon as bindService is called, so onStart and playTrack don't bind a second time
     * while the first bind is still pending. onStop unbinds if either flag is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Each flag gates both adding its context-menu entry in onCreateTrackContextMenu and acting on
     * that entry in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * canShare gates the share entry in the row context menu; showShareAction decides whether the
     * toolbar share action is pinned or removed in onCreateOptionsMenu.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each tick of blinkController to alternate the time text between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra on first creation only; -1
     * means none. It is consumed once, by refreshAdapter or onServiceConnected, whichever has both
     * a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    @SuppressWarnings("UnusedDeclaration")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Radio229854_PlaylistManager. The playlist object itself is taken from the manager's static
     * getLoadedPlaylist slot, not from intent extras.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field playlist is replaced below: true when the service
                // has no list or still holds one matching the old list, so that the service is
                // then pointed at the new object.
                boolean needsReplacement = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current repeat and shuffle modes are captured before the swap and copied
                // onto the incoming list.
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Radio229854_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the freshly loaded list back through the manager's SAVE action.
                    savePlaylistFile();
                    if (needsReplacement) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsSeekBar();
                    showsTimeText();
                    updateNowPlayingUi();
                    // A paused service on this list leaves the time text blinking, as the Paused
                    // broadcast would.
                    if(audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    usesAudioCache();
                }
            } else if ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so one is built from the resource arrays through the
                // EXPAND action, whose reply is PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the LOADED branch, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding. Progress is
                // hidden even when the manager's slot is empty.
                boolean needsReplacement = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Radio229854_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (needsReplacement) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by stopping
                    // the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isOurs = isPlaylistPlaying();
            if(!isOurs) return;
            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or isn't a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                // While preparing, the pause button is shown and the position is reset to 0:00
                // before any position broadcast arrives.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // Set or clear the status text
                    boolean noStatus = statusText == null || statusText.equals(getString(R.string.no_track));
                    if (!noStatus) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    showsSeekBar();
                    showsTimeText();
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    // Paused shows the play button and starts the time blink; the Playing branch
                    // stops it again.
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }
                // Rows are rebound after every state change so per-row playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar may be null here, since onStop clears it and only resetProgress looks it
                // up again; the time text is updated either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    showsTimeText();
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" string. While the service is
                // stopped, a real title is blanked unless the current status is null or "no
                // track". Example: status "Song A", service Stopped, new text "Song B" → the title
                // line becomes empty.
                boolean noStatus = nowPlayingText == null || nowPlayingText.length() == 0;
                if (noStatus) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        boolean wasTrackTitle = statusText == null || statusText.equals(getString(R.string.no_track));
                        if (!wasTrackTitle) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title line; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the audio
     * service's current playback, off the UI thread. It returns a Boolean telling onPostExecute
     * whether any record changed. The activity field must be set before execute, because
     * doInBackground dereferences it straight away.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio229854 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist reference is read once, so a reassignment of activity.playlist during
            // the scan doesn't change the list being walked.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isOnline();
                AudioService boundService = activity.audioService;
                if (boundService != null) {
                    // Outside its own list the comparison item is AudioItem.empty(); the
                    // playing-state fix-up below also requires isOurPlaylist, so it is skipped in
                    // that case.
                    boolean isOurPlaylist = currentPlaylist.isSameAs(boundService.getPlaylist());
                    AudioItem currentItem = isOurPlaylist ? boundService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // The size is fixed at the start, and isCancelled is checked on each pass, so
                    // onStop's cancel(true) ends the scan between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        // Cache records are keyed by the item's uri.
                        String id = audioItem.uri;
                        boolean isEntryPlaying = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(id)) {
                            // Fix up cache item states
                            CacheItem item = activity.audioCacheService.getItem(id);
                            // A pin holds only while the cached file is still present; otherwise
                            // the pin is cleared.
                            if (item.cached) {
                                // cachedFileExists resolves the name through the cache service and
                                // returns false for a null or empty name, so such records lose
                                // their pin here.
                                boolean isPinned = activity.cachedFileExists(item.fileName);
                                if (!isPinned) {
                                    // File is no longer pinned or cached
                                    activity.audioCacheService.setItemFlag(id, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheState.DOWNLOADED) {
                                // A downloaded but unpinned entry is pinned if its file is present,
                                // else reset to NONE; both paths count as a change.
                                boolean isPinned = activity.cachedFileExists(item.fileName);
                                if (isPinned) {
                                    activity.audioCacheService.setItemFlag(id, true);
                                } else {
                                    activity.audioCacheService.setItemState(id, CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheState itemState = item.state;
                            // Queued entries are re-enqueued only while online, and only for
                            // downloadable items that aren't live streams.
                            if (online && itemState == CacheState.QUEUED) {
                                // Try to download the item again
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the entry the service is now playing from this
                                // list.
                                if (!isOurPlaylist || !isEntryPlaying) {
                                    activity.audioCacheService.setItemState(id, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Fix up playing items
                        if (isOurPlaylist && isEntryPlaying) {
                            // The service's current entry is marked STREAMING or PLAYING, or
                            // PAUSED when paused. A service that is neither playing nor paused
                            // leaves the record as the checks above set it.
                            if (boundService.isPlaying()) {
                                CacheState state = boundService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                activity.audioCacheService.setItemState(id, state);
                                changed = true;
                            } else if (boundService.isPaused()) {
                                activity.audioCacheService.setItemState(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound audio service, only the file checks run: there is no
                    // re-enqueueing and no playing-state fix-up.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String id = audioItem.uri;
                        if (activity.audioCacheService.hasItem(id)) {
                            // Fix up cache item states
                            CacheItem item = activity.audioCacheService.getItem(id);
                            if (item.cached) {
                                boolean isPinned = activity.cachedFileExists(item.fileName);
                                if (isPinned) {
                                    continue;
                                }
                                // File is no longer pinned or cached
                                activity.audioCacheService.setItemFlag(id, false);
                            } else {
                                if (item.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean isPinned = activity.cachedFileExists(item.fileName);
                                if (isPinned) {
                                    activity.audioCacheService.setItemFlag(id, true);
                                } else {
                                    activity.audioCacheService.setItemState(id, CacheState.NONE);
                                }
                            }
                            // Reached only by a cached entry whose file is gone or a downloaded,
                            // unpinned entry; the continue statements above skip every other
                            // record.
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsTimeText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean usesAudioCache() {
        return false;
    }

    private static RepeatMode currentRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Builds the share text as title, then any of artist, album and year in parentheses, then the
     * uri for remote items. Example: title "Song", artist "A", no album, year "1999", remote →
     * "Song (A, 1999) " followed by the uri. With no title the uri is used alone. A null item, or
     * one with neither title nor uri, passes "" into the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";
        if(item != null) {
            if(item.title != null && item.title.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                result = item.title;
                if(hasArtist || hasAlbum || hasYear)
                {
                    result += " (";
                    if(hasArtist) {
                        result += trackArtist;
                        if(hasAlbum) {
                            result += ", " + trackAlbum;
                        }
                        if(hasYear) {
                            result += ", " + trackYear;
                        }
                    } else if(hasAlbum) {
                        result += trackAlbum;
                        if(hasYear) {
                            result += ", " + trackYear;
                        }
                    } else if(hasYear) {
                        result += trackYear;
                    }
                    result += ")";
                }
                if(item.isRemote()) {
                    if(result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        String shareText = getString(R.string.listening_to, result);
        return shareText;
    }

    /**
     * Second step of the set-as-sound flow. The request is recorded first, so the dialog and
     * permission callbacks can find it. With the storage permission granted, it runs at once; menu
     * code 3 (alarm) becomes sound type 4, while 1 and 2 pass through. Otherwise it asks for the
     * permission, showing a rationale dialog first when the platform suggests one. The menu code
     * doubles as the request code that onRequestPermissionsResult decodes.
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;
        int hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPerm == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
            }
            pendingType = -1;
            pendingIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // pendingType is the request code here, so the grant lands in the matching
                        // case 1 to 3 of onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Radio229854.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                        break;
                    // Negative shares the default path: the pending request is dropped.
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            };
            // Back or a tap outside also drops the pending request.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            };
            showPermissionDialog(message, okListener, cancelListener);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.action.LOAD", null, this, Radio229854_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229854_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass an optional message unchecked.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on this activity's list and on the service's list, which may be a separate
     * object, then persists it under "PLAYLIST_MODE". currentShuffleMode reads that key first, so
     * the saved value wins over either list. commit writes synchronously.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, on this activity's list and in the "REPEAT_MODE"
     * preference; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and cached; onStop doesn't clear this cache, unlike
        // trackTitleView.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A colour of -1 means derive the control colour from the toolbar theme attribute; if that
     * attribute is missing, controlColor keeps its previous value. controlTintColor is then
     * recomputed from the theme. Only controlColor is applied, as an SRC_IN filter on the play,
     * pause and stop icons and as the text colour of the title and time. onCreate calls it with
     * -1; onToolbarSwatchReady passes the swatch text colour.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themed = ThemeUtils.getThemedContext(this, themeId);
                color = ThemeUtils.getControlColor(themed);
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        controlTintColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, themeId);
            controlTintColor = ThemeUtils.getTintedColor(themed, controlColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Type is a sound code: 1 ringtone, 2 notification, 4 alarm. The request stops with a toast
     * when external storage isn't mounted, there is no playlist, the row is out of range, the item
     * is a live stream, or a ringtone is asked for on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type. Example: "alarm" on row
     * 5 arrives as menu code 3 and reaches here as type 4.
     */
    private void setTrackAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state);
        if(hasStorage) {
            Playlist playlist = this.playlist;
            AudioItem audioItem = null;
            if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An out-of-range row leaves audioItem null and produces the "could not get item"
                // toast.
                if(playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                if(audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if(audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && type == 1) Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so onSaveInstanceState keeps the text even when the view
        // isn't found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Makes the row current on this list and confirms that the adapter has an item there. It then
     * hands the list to the service with player type 3 and autoplay off, and starts the play
     * action with the index. Without a bound service, it binds with the same intent and leaves the
     * UI update to onServiceConnected; otherwise it updates the UI at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // updateNowPlayingUi sets the title only while this cache is null, so clearing it
            // makes the new track's text show.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps sound codes 1, 2 and 4 to their display names. Any other value, including menu code 3,
     * throws IllegalArgumentException, so callers must map code 3 to 4 first.
     */
    private String soundTypeName(int type) {
        int typeNameId;
        switch(type) {
        case 1: typeNameId = R.string.ringtone; break;
        case 2: typeNameId = R.string.notification_sound; break;
        case 4: typeNameId = R.string.alarm_sound; break;
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    private static String buildAnalyticsEvent() {
        String where = "Radio";
        // Lower-cases the fixed prefix, giving "radio_event".
        return where.toLowerCase() + "_event";
    }

    /**
     * Builds a template playlist carrying the path, an AUTOMATIC source, the current shuffle mode,
     * repeat OFF and the class name as id. It places the template in the manager's static slot
     * before starting EXPAND. The four resource array ids and the save-after-expanding flag travel
     * as extras, and the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio229854_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio229854/radio_playlist_790927_260045_229854";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio229854_PlaylistManager.setLoadedPlaylist(builder.build());
        serviceIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229854_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229854_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229854_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229854_track_types);
        serviceIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229854_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners; later
     * calls only swap the playlist. The scroll position saved by savePlaybackState is then
     * restored. An explicit autoPlayTrack takes priority over pendingAutoPlay. Either one is
     * consumed only when both a playlist and a service exist, so a request made before the service
     * connects survives until onServiceConnected.
     */
    private void refreshAdapter() {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229854));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity-private store, separate from getAppPreferences;
        // "listIndex" is written by savePlaybackState.
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        if(appPrefs != null) {
            int listIndex = appPrefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0) {
                boolean isOurService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different list.
                if(audioService.isStopped() || audioService.isPaused() && !isOurService) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played. Example: autoPlayTrack 2 with the service
                // paused on this same list → nothing plays and the request is dropped.
                autoPlayTrack = -1;
            } else {
                if(!pendingAutoPlay) return;
                boolean isOurService = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !isOurService) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file, separate from the activity-private store, holding the shuffle and
     * repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: the saved preference, then this activity's list, then the service, then SEQUENTIAL. A
     * non-null playlist returns its own mode even when that mode is null. valueOf throws if the
     * stored name isn't a ShuffleMode constant.
     */
    private ShuffleMode currentShuffleMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) and, when a playlist exists, its
     * playback state and current index. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if(appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares with isSameAs rather than ==, so a different Playlist object that matches still
     * counts as this list.
     */
    private boolean isPlaylistPlaying() {
        // True whenever the service holds a matching list, whatever its playback state, including
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 the system sound settings need the special write-settings grant; earlier
        // versions grant it with the install.
        if(Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony() {
        // Only PHONE_TYPE_NONE counts as no telephony; when the manager is unavailable, the device
        // is assumed to have it.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch(phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                hasTelephony = false;
                break;
            }
        }
        return hasTelephony;
    }

    /**
     * First step of the set-as-sound flow where write-settings access is missing. It records the
     * request and, on OK, opens the system write-settings screen for this package with request
     * code 50. onActivityResult case 50 then re-checks the grant and moves on to
     * ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent actionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    actionIntent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                    startActivityForResult(actionIntent, 50);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Before that, startProgressWhenReady
     * is set, and onCreateOptionsMenu starts the spinner once the item exists. The flag is also
     * kept across recreation.
     */
    private void showRefreshProgress() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the spinner and clears the deferred start, so a later menu creation won't restart
     * it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Hands this activity's playlist to the service, taking over the position of a matching service playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.init();
                // Compares against the field playlist, not the argument; the receivers assign the
                // field just before calling. Differing content is repositioned only when the
                // service's list is the same list as the new one; any other list is left in the
                // service untouched.
                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item.
                    // Otherwise that item is searched in the new list, first as an item, then by
                    // uri. Example: old index -1, service playing X, X at row 7 of the new list →
                    // 7. If X isn't found the position is -1, and the new list's index is left
                    // alone.
                    int selectedPosition = oldList.getCurrentIndex();
                    if (selectedPosition == -1 || !AudioItem.areSame(oldList.getItem(selectedPosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedPosition = newPlaylist.indexOf(item);
                            if (selectedPosition == -1) {
                                selectedPosition = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            selectedPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedPosition)) {
                        newPlaylist.setCurrentIndex(selectedPosition);
                    }
                }
                // Reached both after repositioning and when the contents were already equal, so
                // the new list always carries the service's current state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String path) {
        // Returns false with no cache service or an empty name; otherwise checks for the file at
        // the path the cache service builds. This touches the disk and is called from
        // CacheSyncTask's background thread.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    private void stopTimeBlink() {
        // Forces the time visible after stopping, so it doesn't stay hidden if the blink stopped
        // on an invisible tick.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetProgress() {
        // The seek bar is found lazily because onStop drops the cached reference.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean differsFromLastBad(String trackInfoItemUri) {
        // A null uri counts as not differing, so onPrepareDialog shows empty info for it instead
        // of starting a fetch.
        return trackInfoItemUri != null && !trackInfoItemUri.equals(lastBadHtml);
    }

    /**
     * Clears the in-flight task and item, then posts the dialog work to the main thread: remove
     * the busy dialog, fill the fields, reset the scroll, mark the info dialog as showing and show
     * it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With real info (not the TrackInfo2.empty() instance, compared by reference), the title gains
     * the song title after a blank line. Example: "Station" and "Tune" → "Station", two line
     * separators, "Tune". Status, listeners, peak, max and bitrate then follow on separate lines,
     * with a non-zero status shown as online. Without info, only the item title is kept and the
     * metadata is empty. Artist, album and year are always cleared, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String metaDataString;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            String statusString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            metaDataString = statusString + separator
                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            metaDataString = "";
        }
        trackInfoShoutcast = metaDataString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * On connect, a non-empty service list that matches this activity's list replaces the field,
     * so both sides share one object's index and state. An empty or missing service list is
     * replaced by this activity's list instead. Pending autoplay then runs: autoPlayTrack first,
     * which returns early, else track 0 when pendingAutoPlay is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; its get() result is null-checked
            // before the code below uses it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsTimeText();
            updateNowPlayingUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                startTimeBlink();
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service selects its main data file and merges this activity's own
     * cache file before CacheSyncTask starts, so the scan sees the merged records. The task gets
     * its activity field before execute, as doInBackground requires.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromFile("Radio229854_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio229854.this;
            cacheSyncTask.execute();
            usesAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
            usesAudioCache();
        }
    };

    /**
     * Each tick shows or hides the time text according to timeBlinkVisible and flips the flag;
     * BlinkTimer sets the timing.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Runs only while the service holds this list. The title is refreshed from the service only
     * when trackTitleView is null, as it is after onStop or playTrack; otherwise the shown text is
     * left as is. A position of -1 shows "0:00". While playing, any earlier progressUpdater post
     * is removed before a new one is queued 1000 ms out, so only one update chain runs.
     */
    private void updateNowPlayingUi() {
        if(audioService != null && isPlaylistPlaying()) {
            if(audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isShowPause) {
        // The pause button shows only when asked for and the service holds this list; exactly one
        // of the two buttons is visible after each call.
        isShowPause = isShowPause && isPlaylistPlaying();
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setVisibility(isShowPause ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setVisibility(isShowPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Publishes the current list through the manager's static slot before starting SAVE, so the
     * service finds it there.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.action.SAVE", null, this, Radio229854_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229854_playlist.json");
        Radio229854_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;
    /**
     * Content of the track info dialog, kept in fields so onSaveInstanceState can carry it across
     * recreation and onPrepareDialog can redraw it.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while an info fetch is pending or about to start; onCreate treats a restored value
     * as a fetch in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * startProgressWhenReady defers the refresh spinner until the menu exists. needRefreshAction
     * decides whether the refresh action is kept at all. playlistExpandable says the list comes
     * from the manager. All three are saved in the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate and consumed by refreshAdapter or onServiceConnected.
     */
    private boolean pendingAutoPlay;
    private boolean configRetained;
    /**
     * Non-null only while the menu keeps the refresh action; showRefreshProgress and
     * hideRefreshProgress check it.
     */
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;

    /**
     * Views looked up lazily and cached. onStop nulls trackTitleView and seekBar so the next
     * lookups start fresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as the -1 of RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229854_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
        case 50:
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingIndex != -1) {
                    ensureStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.prev) {
                if(isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = currentShuffleMode();
                if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // A missing playlist or a null repeat mode counts as OFF, so the first tap turns
                // on ONE_TRACK.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch(repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        switch (item.getGroupId()) {
        case 1:
            if(canSetRingtone) {
                if(canWriteSettings()) {
                    ensureStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            if(canSetNotificationSound) {
                if(canWriteSettings()) {
                    ensureStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            if(canSetAlarmSound) {
                if(canWriteSettings()) {
                    ensureStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
        case 4:
            if(canShare) {
                if(this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem audioItem2 = this.playlist.getItem(position);
                    if(audioItem2 == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        String shareText = buildListeningText(audioItem2);
                        // An empty share text falls back to "listening to" with the app name.
                        if(shareText.length() == 0) shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultIconRes));
                        Intent shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        startActivity(shareIntent);
                    }
                }
            }
            break;
        case 6:
            // Show track info
            if(playlist != null) {
                audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The chosen item is recorded before showDialog, because onPrepareDialog for
                    // DIALOG_GET_TRACK_INFO starts the fetch from it.
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;
        case 11:
            // Download and play when ready
            if(playlist != null) {
                audioItem = playlist.getItem(position);
                // Download, then play through a PendingIntent that restarts AudioService with this
                // row, player type 3, the playlist id, the manager's action prefix, the title and
                // a second PendingIntent that reloads the saved JSON. Each PendingIntent takes its
                // own RequestCodes.next() code, because PendingIntent matching ignores extras and
                // two with the same code would collapse. A bound cache service gets the request
                // directly; otherwise a DOWNLOAD action starts it.
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String trackUri2 = audioItem.uri;
                    String trackName = audioItem.title;
                    Intent playIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                    if(playlist != null) playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX", Radio229854_PlaylistManager.getActionPrefix());
                    if(trackName != null && !trackName.isEmpty()) playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", trackName);
                    Intent loadIntent = Radio229854_PlaylistManager.createLoadIntent(this, "Radio229854_playlist.json");
                    int loadCode = RequestCodes.next();
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                    playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if(audioCacheService != null) {
                        audioCacheService.downloadItem(trackUri2, false, true, playPendingIntent);
                    } else {
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", trackUri2);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(serviceIntent);
                    }
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        case 12:
            // Download
            if(playlist != null) {
                audioItem = playlist.getItem(position);
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Queues a plain download, or starts the cache service with AUTOPLAY false
                    // when it isn't bound.
                    if(audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        case 13:
            // Cancel download
            if(playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(position);
            buildAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        case 17:
            // Stop
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        case 18:
            // Reset to start
            boolean needsRefresh = false;
            // The current row of the service's list is reset in the service and its stored
            // progress zeroed. Any other row only has its stored progress zeroed, which needs the
            // cache service. Rows are rebound only if something changed.
            if(audioService != null && playlist != null) {
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if(audioCacheService != null) audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                    needsRefresh = true;
                } else if(audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                    needsRefresh = true;
                }
                if(needsRefresh) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            // Remove from cache
            if(playlist != null) {
                audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    // Deletes through the bound cache service, or with a DELETE action when it
                    // isn't bound.
                    if(audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio229854_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id given in its own XML.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultIconRes == -1) {
            defaultIconRes = AppInfo.getAppNameRes(this);
        }
        boolean isGettingTrackInfo;
        if (savedInstanceState != null) {
            isGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means a fetch was under way, so the playlist load below
            // uses a max age of 0.
            if(trackInfoItem != null) isGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isGettingTrackInfo = false;
        }
        Intent activityIntent = getIntent();
        // The autoplay extra is read only on first creation, so a recreation doesn't play the
        // track again.
        if(activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable list is loaded from the saved JSON with a
        // 24-hour max age (86400000 ms), and a non-expandable list is built straight from the
        // resource arrays. When the manager is busy, its broadcast delivers the list later, and
        // only the flags and the spinner are set here.
        if(!Radio229854_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio229854_track_types, R.array.Radio229854_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliseconds = 86400000L;
                if(showingTrackInfo || isGettingTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylistService(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio229854/radio_playlist_790927_260045_229854";
                builder = builder.fromResources(this, R.array.Radio229854_track_files, R.array.Radio229854_track_titles, R.array.Radio229854_track_descriptions, R.array.Radio229854_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                // On recreation these flags came from the bundle; they are computed only on first
                // creation.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio229854_track_types, R.array.Radio229854_track_files);
            }
            if(Radio229854_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        int color = -1;
        applyToolbarTint(color);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_TRACK_INFO:
            // The info view is inflated when the dialog is created and kept in trackInfoView;
            // onPrepareDialog fills it each time the dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog busyDialog = new ProgressDialog(this);
                busyDialog.setMessage(getString(R.string.getting_track_info));
                busyDialog.setIndeterminate(true);
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the busy dialog stops the fetch and removes the dialog, so
                        // the next showDialog builds a fresh one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = busyDialog;
            }
            break;
        }
        if(dialog == null) dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, view);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.share: {
            String intershownString = "";
            if(audioService == null || !audioService.hasTrack()) {
                Playlist list = playlist;
                if(list != null) {
                    int currentIndex = list.getCurrentIndex();
                    if(currentIndex != -1) {
                        intershownString = buildListeningText(playlist.getCurrentItem());
                    }
                }
            } else {
                String trackName = audioService.getNowPlayingText();
                if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    intershownString = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(intershownString.length() > 0) {
                        intershownString += " ";
                    }
                    intershownString += currentItem.uri;
                }
            }
            String shareText = intershownString;
            if(shareText.length() == 0) shareText = getString(R.string.listening_to,
                AppInfo.getAppName(this, defaultIconRes));
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            break;
        }
        case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode;
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
        case R.id.shuffle_mode_on:
            {
                ShuffleMode shuffleMode;
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            {
                RepeatMode repeatMode;
                if(this.playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
            }
            break;
        case R.id.repeat_mode_single:
            {
                RepeatMode repeatMode;
                if(this.playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
            }
            break;
        case R.id.repeat_mode_all:
            {
                RepeatMode repeatMode;
                if(this.playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
            }
            break;
        case R.id.stop:
            if(audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            buildAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        default:
            handled = false;
            break;
        }
        if(!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground, and resets configRetained.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case DIALOG_TRACK_INFO:
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    String trackTitle = trackInfoTitle;
                    if(trackTitle == null || trackTitle.length() <= 0) trackTitle = getString(R.string.track_has_no_title);
                    titleText.setText(trackTitle);
                }
                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
                    if(artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistTitle != null) artistTitle.setVisibility(View.GONE);
                    if(artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if(artist != null) artist.setVisibility(View.GONE);
                }
                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumTitle != null) albumTitle.setVisibility(View.VISIBLE);
                    if(albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if(album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumTitle != null) albumTitle.setVisibility(View.GONE);
                    if(albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if(album != null) album.setVisibility(View.GONE);
                }
                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearTitle != null) yearTitle.setVisibility(View.VISIBLE);
                    if(yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if(year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearTitle != null) yearTitle.setVisibility(View.GONE);
                    if(yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if(year != null) year.setVisibility(View.GONE);
                }
                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastTitle != null) shoutcastTitle.setVisibility(View.VISIBLE);
                    if(shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if(shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastTitle != null) shoutcastTitle.setVisibility(View.GONE);
                    if(shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if(shoutcast != null) shoutcast.setVisibility(View.GONE);
                }
                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionTitle != null) descriptionTitle.setVisibility(View.VISIBLE);
                    if(descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if(description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out; scrolling now
                            // would be limited by the unmeasured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionTitle != null) descriptionTitle.setVisibility(View.GONE);
                    if(descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if(description != null) description.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GET_TRACK_INFO:
            AudioItem item = trackInfoItem;
            if(item == null) {
                if(handler != null) handler.post(new TrackMissingRunnable(this));
                break;
            }
            boolean isLiveStream = item.type.isLiveStream();
            if(isLiveStream) {
                // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                // empty info at once.
                if(differsFromLastBad(item.uri)) {
                    trackInfoItem = item;
                    RemoteTrackCallback callback = new RemoteTrackCallback(this, item);
                    trackInfoTask = new RemoteInfoTask(callback);
                    trackInfoTask.execute(new String[] { item.uri });
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else {
                trackInfoItem = item;
                AssetTrackCallback callback = new AssetTrackCallback(this, item);
                boolean isLocal = item.isAsset();
                if(isLocal) {
                    trackInfoTask = new AssetInfoTask(callback);
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are read from the playlist folder when it has one. Example:
                        // folder "music" and uri "a.mp3" → "music/a.mp3".
                        if(folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        trackInfoTask.execute(new AssetFileDescriptor[] { afd });
                    } catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null) handler.post(new TrackErrorRunnable(this, item));
                    }
                } else {
                    trackInfoTask = new StreamInfoTask(callback);
                    trackInfoTask.execute(new String[] { item.uri });
                }
            }
            break;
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
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio229854_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        boolean needConnect = !serviceBound && !serviceBindRequested;
        if(needConnect) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229854.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // On a later start the old service reference may still be set, so the UI can catch up
        // before the new connection arrives.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
            boolean isSavingOrExpanding = Radio229854_PlaylistManager.isSavingOrExpanding(this);
            if (isSavingOrExpanding == false) {
                savePlaylistFile();
            }
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBindRequested) {
            // Also runs when the bind was only requested, since bindService registered the
            // connection even before it connected.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int shade500, int shade500Text) {
        if(shade500 != -1) {
            toolbarColor = shade500;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if(view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(shade500Text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Refreshes the seek bar and the time text from the service and requeues itself every 1000 ms
     * while the service is playing, through the seek bar when it exists, else through the time
     * view. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if(position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setTimeText(time);
                    if(audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(this, delay);
                    }
                } else {
                    showsTimeText();
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if(position != -1) time = TimeFormatter.format(position);
                    setTimeText(time);
                    if(audioService.isPlaying()) currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * The one cache scan in flight, started by cacheConnection and cancelled and cleared in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheHelper cacheSession;

}
