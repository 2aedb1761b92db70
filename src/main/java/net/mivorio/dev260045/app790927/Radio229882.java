/*
 * Runs a radio screen that shows a list of tracks in a RecyclerView, plays them through a bound
 * AudioService and keeps cache entries up to date through a bound AudioCacheService. All paths
 * share the playlist field. When Playlist.isExpandable is false, onCreate builds it at once from
 * resource arrays. Otherwise it comes from Radio229882_PlaylistManager through LOAD, EXPAND and
 * SAVE intents, whose results return as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers the three receivers, and onStop undoes each of those steps. The
 * playback receiver and refreshPlaybackUi act only while isPlayingThisPlaylist holds, so playback
 * of another playlist leaves this screen unchanged. Long-pressing a track opens a context menu
 * that leads to track info, setting a system sound behind the write-settings and storage
 * permissions, sharing, and cache download commands.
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

public class Radio229882 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker();

    /**
     * Local (in-process) broadcast manager, set in onCreate; all three receivers register and
     * unregister through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between onStart and onStop; onStart registers a receiver only while this is
     * null, and onStop nulls it after unregistering, so a second onStart cannot register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameRes, and the share paths
     * pass it to AppInfo.getAppName for the fallback share text.
     */
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu has not been built yet or the
     * refresh item was removed because needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu reads it to start the animation once the item is there.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu; it is true when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private CacheHelper cacheServiceHolder;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1 when
     * nothing is pending. It also serves as the request code for the storage permission request.
     */
    private int pendingSoundType = -1;
    /**
     * Track position that goes with pendingSoundType; both are set together and reset to -1
     * together once the permission flow ends in any way.
     */
    private int pendingTrackIndex = -1;
    /**
     * File name that the playlist manager uses for load, save and expand requests, and for the
     * load intent embedded in download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Radio229882_playlist.json";

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Bound playback service, taken from the binder in onServiceConnected. onStop does not clear
     * it, so it can still be set after unbinding; onDestroy clears it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True while the cache service is bound or being bound: onStart stores the result of
     * bindService here, and onStop or a disconnect clears it.
     */
    private boolean cacheBound = false;
    /**
     * Created lazily by showToast and reused afterwards, so each later message changes the text of
     * this one Toast and shows it again.
     */
    private Toast toast = null;
    /**
     * Tint for the playback controls and the title and time text; applyToolbarColors overwrites it
     * from the toolbar theme or from the toolbar swatch.
     */
    private int controlColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Chosen in onCreate by Playlist.isExpandable and kept across recreation in instance state;
     * only when it is true do onStop, onRestart and onCreate use the playlist manager.
     */
    private boolean playlistExpandable;

    /* BEGIN metadata stuff */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * view, showTrackInfo resets it to 0, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Title text for the track info dialog; onPrepareDialog shows a fallback string when it is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * Like album and year, showTrackInfo always sets this to "", so the artist section of the
     * dialog stays hidden unless the value comes back from saved instance state.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose info came back empty; hasNewHtml compares against it so
     * that stream's info is not requested again. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched for the progress dialog. When onCreate finds it in saved
     * state, hadAudioService becomes true and the playlist load uses a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelling the progress dialog and onDestroy both cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * When true and no autoPlayTrack is set, track 0 plays as soon as the service is connected or
     * the list is refreshed. onCreate resets it to false, and it is cleared again once it has been
     * acted on.
     */
    private boolean playFirstOnConnect;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none.
     * onServiceConnected or refreshTrackList consumes it and resets it to -1 afterwards.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /* END metadata stuff */

    private SeekBar seekBar;
    /**
     * Cached view lookups, filled lazily with findViewById. onStop nulls trackTitleView (and
     * seekBar), and playTrack nulls trackTitleView, so the next use looks the view up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound means onServiceConnected has run; serviceBinding means bindService was called
     * and the connection has not yet been undone by onStop. onStart binds only when both are
     * false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Together with the next four flags, gates the context menu entries and the matching actions
     * in onContextItemSelected. The ringtone, notification and alarm flags start false; both share
     * flags start true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Visibility to apply on the next blink tick: true shows the time view, false hides it, and
     * each tick flips the value.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper.
     * showTrackInfo and onPrepareDialog use it to move dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Stores the list scroll position and the playlist's state each time the activity loses the
     * foreground, so refreshTrackList can scroll back after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Releases everything that onStart acquired, and saves an expandable playlist first. Each
     * release also nulls or clears its field, so the next onStart sets it up again and a second
     * onStop does nothing.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only an expandable playlist is saved here, and only if the manager does not already
        // report it as saving or expanding.
        if (playlistExpandable && !Radio229882_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The task's loop checks isCancelled on every item, so cancelling here stops further
        // changes to cache entries once the screen is no longer visible.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection is still pending (serviceBinding), because bindService
        // was already called for it in onStart or playTrack.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes the next use look the views up again through
        // findViewById.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and stops the blink timer before the activity goes away;
     * audioService is cleared because onStop leaves it set.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();

        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229882_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes back from the system write-settings screen that
     * showWriteSettingsDialog opened. If the permission is now granted and a sound request is
     * still pending, the flow goes on to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        applySoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * need a connected service. Previous and next go to the service only when it is playing this
     * playlist; otherwise they move only the local playlist cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int vid = v.getId();

        if (vid == R.id.play) {
            if (audioService != null)
            {
                // Hands the current playlist to the service before the play intent so the service
                // plays from this list. The intent carries the current index, or 0 when there is
                // no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.prev) {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // The service is playing another playlist or none, so only this list's current
                // index moves, and the adapter is redrawn so the row for the new current track is
                // updated.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.next) {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Reads the effective mode (a saved preference first, then the playlist or the
            // service) and switches to the other one: SEQUENTIAL becomes SHUFFLE, and anything
            // else becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getDefaultPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the cycle starts from
            // OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that applySoundWithPermission passes as request
     * codes; each maps to its RingtoneManager type. The pending request is cleared after every
     * result, granted or not, and for unrelated codes too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Negative positions (for example the -1 that RecyclerView uses for no position) are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Connection for the playback service. It is shared by onStart and playTrack, so one unbind in
     * onStop releases either binding.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder, brings the controls up to date and resumes blinking
        // if this playlist is paused. It then settles which playlist instance both sides use and
        // finally carries out any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The reference may yield null; refreshPlaybackUi, the blink check and the playlist
            // hand-over below all allow for that.
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist == null || audioService == null) {
                return;
            }

            // If the service has no tracks, it gets this activity's playlist. If it already holds
            // the same playlist, the activity adopts the service's instance so both share one
            // current index and state. A service playing a different playlist is left alone.
            Playlist p = audioService.getPlaylist();
            if (p == null || p.size() == 0) {
                // No playlist in the service yet, hand over ours
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(p)) {
                // Playlists match, use the service's instance
                playlist = p;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                     adapter.setPlaylist(p);
                }
            }

            // autoPlayTrack takes precedence over playFirstOnConnect; both are consumed here so
            // refreshTrackList does not play them a second time.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                playTrack(0);
                playFirstOnConnect = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Once connected it selects the cache file, merges this
     * screen's cache file into it and starts a CacheSyncTask against the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromFile("Radio229882_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio229882.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the flag so the next onStart binds again.
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time from the service about once a second. It schedules
     * itself again only while the service reports isPlaying, so pausing or stopping ends the loop
     * on its own.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service returns -1 when it has no position, and the time then shows
                    // "0:00"; for example, 75000 goes through TimeFormatter.format while -1 does
                    // not.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Binds the playlist to the list (creating the adapter the first time and swapping its
     * playlist after that), restores the saved scroll position, and then decides whether a pending
     * auto-play should start now.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229882));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // "listIndex" is the first fully visible row stored by savePreferences in this
            // activity's own preferences; 0 when none was saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both the playlist and the service; without the service the pending
        // values stay in place for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts auto-play if the service is stopped, or if it is paused on a different
                // playlist. Example: service paused on this same playlist → matchingPlaylist true
                // → shouldAuto false, so the user's paused track is not replaced.
                boolean shouldAuto = audioService.isStopped();
                if (!shouldAuto && audioService.isPaused()) {
                    shouldAuto = !matchingPlaylist;
                }

                if (shouldAuto) {
                    playTrack(autoPlayTrack);
                }

                // Consumed whether or not it played, so a later refresh cannot start it again.
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean shouldAuto = audioService.isStopped();
                if (!shouldAuto && audioService.isPaused()) {
                    shouldAuto = !matchingPlaylist;
                }

                if (shouldAuto) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so playFirstOnConnect is left as it is.
                return;
            }

            playFirstOnConnect = false;
        }
    }

    /**
     * Starts playback of one row. The playlist cursor moves first so the service receives a
     * playlist that already points at the chosen index; nothing starts when the adapter has no
     * item there or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", index);
            // Sending the play action through startService keeps the service started on its own
            // and not only bound to this activity.
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
            // text; it only writes the title while this reference is null.
            trackTitleView = null;
            // If the connection was lost, binding again with the same intent delivers
            // onServiceConnected, which refreshes the UI itself; otherwise the refresh runs now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Refreshes the title, time and play/pause buttons from the service, but only while the
     * service plays this playlist. The title is written only when trackTitleView is null, which
     * happens after playTrack or onStop reset it.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Starts the progress ticker, which from then on schedules itself as long as
                // playback continues.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. A playing flag is treated as false when the
     * service is busy with another playlist, so this screen then shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int playVisibility = playing ? View.GONE : View.VISIBLE;
            playButton.setVisibility(playVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int pauseVisibility = playing ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Core check used before any UI update that depends on the service: true only when the service
     * is connected, this activity has a playlist, and Playlist.isSameAs matches it with the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one and gets the service's current track carried over by sortInto. A missing saved playlist
     * leads to an expand request. An expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, since afterwards it would be
                // compared with the new instance. It is true when the service has no playlist or
                // has the old one.
                boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Repeat always restarts at OFF after a load, while shuffle follows the saved
                // preference or, without one, the current playlist's shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist p = Radio229882_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sortInto(playlist);
                    refreshTrackList();
                    // Saves the loaded playlist back through the manager.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the playlist is rebuilt from the resource
                // arrays; expandPlaylist asks the manager to save the result.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the manager saves the result itself
                // (SAVE_AFTER_EXPANDING) and the refresh animation stops even when no playlist
                // came back.
                boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist p = Radio229882_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sortInto(playlist);
                    refreshTrackList();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the extra to hold the exact name of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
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
     * Background pass that brings cache entries in line with the files on disk and with what the
     * service is playing. The caller sets activity before execute. The result is a Boolean telling
     * whether any entry changed, and onPostExecute redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio229882 activity;

        @Override
        protected void onCancelled() {}

        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean entryChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Sampled once per pass; queued downloads are started only when it is true.
                boolean wifiNetwork = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so no row of this list counts as now playing.
                    AudioItem nowPlayingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                        // Only items with an existing cache entry go through the disk checks and
                        // the state checks.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // The cached flag is checked first; a DOWNLOADED state matters only
                            // for entries not flagged as cached.
                            if (cacheItem.cached) {
                                // If the cache file is gone but the "is cached" preference is still true, we should make "is cached" false
                                if (!isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    entryChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If the cache file is gone but the CacheItem state is DOWNLOADED, we should clear this entry so we can re-download it
                                if (isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true); // PRE-CACHED
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE); // NO STATE
                                }
                                entryChanged = true;
                            }

                            // The state is read from the CacheItem taken before the updates above,
                            // so a flag change made in this iteration does not affect the checks
                            // below.
                            CacheItem.CacheState state = cacheItem.state;

                            // Service state should match NowPlayingState
                            if (wifiNetwork && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // An entry can keep PLAYING or STREAMING only when it is the
                                // current item of the playlist the service is playing; any other
                                // entry in those states becomes STOPPED.
                                if (!playlistIsPlaying || !isNowPlaying) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    entryChanged = true;
                                }
                            }
                        }

                        // This runs even when the item has no cache entry yet, so the current item
                        // always gets STREAMING, PLAYING or PAUSED to match the service. A stopped
                        // service leaves it unchanged.
                        if (playlistIsPlaying && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                entryChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                entryChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk checks run; playback states are
                    // left as they are.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.cached) {
                            // If the cache file is gone but the "is cached" preference is still true, we should make "is cached" false
                            if (!isCached(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                entryChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // If the cache file is gone but the CacheItem state is DOWNLOADED, we should clear this entry so we can re-download it
                            if (isCached(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, true); // PRE-CACHED
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE); // NO STATE
                            }
                            entryChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(entryChanged);
        }

        /**
         * The argument is a cache file name, not an item URI. It is resolved through the cache
         * service's getItemPath, and a null or empty name gives false without touching the file
         * system.
         */
        private boolean isCached(String uri) {
            return (activity.audioCacheService != null
                    && uri != null
                    && uri.length() > 0
                    && new File(activity.audioCacheService.getItemPath(uri)).exists());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                Boolean changed = (Boolean)result;
                if (changed && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The running sync task, held so onStop can cancel it; the cache connection sets it each time
     * it connects.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Turns playback broadcasts into UI changes. Every broadcast is dropped unless the service is
     * playing this playlist, so a broadcast for another playlist cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to carry the exact name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title on stop unless it already shows the no-track text; the
                        // comparison uses statusText, the last title that was set.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                }

                // Redrawn after any state change, so the row state of the current track follows
                // the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra falls back to 0 when it is missing, which shows as the
                    // formatted value for 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A text that arrives while
                // the service is stopped blanks the title, unless the title already shows the
                // no-track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
        }
    }

    /**
     * Shows the track info dialog for an item once its info has been fetched. The work is posted
     * to the handler so the dialog calls run on the UI thread whatever thread delivers the
     * callback. It replaces the progress dialog (3) with the info dialog (2).
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // counts as "no info" here.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // breaks, then the song title; without one it is just the item title.
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + newline + newline + info.getSongTitle()
                                : item.title;

                        // Builds five lines: online or offline status (a status of 0 means
                        // offline), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(info.status == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that produced no info is remembered, so the next request for
                    // the same URI shows empty info without fetching again.
                    if (item.type.isLiveStream() && (info == null || info == TrackInfo2.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True when the URI is present and differs from the last stream whose info came back empty.
     * Example: lastBadHtml "a", uri "a" → false; uri "b" → true; null uri → false.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    private void showToast(String message) {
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
     * On return to the screen an expandable playlist is refreshed from the manager's last status:
     * EXPANDED asks for a new expansion, SAVED reloads the file if it is younger than 86,400,000
     * ms (24 hours). Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio229882_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * The refresh animation runs while the refresh item's action view is expanded, so collapsing
     * it stops the animation. The flag is cleared so a menu built later does not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Expands the action view at once if the menu item exists; otherwise it records the request so
     * onCreateOptionsMenu can start the animation when the item is created.
     */
    private void updateRefreshState() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Picks the control tint and applies it to the play, pause and stop buttons and to the title
     * and time text. A style of -1 means the tint comes from the toolbar theme's control color;
     * any other value is used as the color itself.
     */
    private void applyToolbarColors(int style) {
        if (style == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme and a style of -1, controlColor keeps its previous value.
            if (toolbarThemeId != 0) {
                style = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                controlColor = style;
            }
        } else {
            controlColor = style;
        }

        toolbarTextColor = controlColor;

        // The text color is the control color tinted for the toolbar theme, or the control color
        // unchanged when there is no such theme.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the screen: it inflates the controls, restores saved dialog and refresh state, and
     * then either builds the playlist at once or asks the manager for it. The manager is asked
     * only when it is not already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hadAudioService = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio229882_activity_title);

        // The play, pause and stop buttons live in the layout inflated into this stub, so the stub
        // must be inflated before the button lookups below.
        ViewStub bottomSheetStub = (ViewStub)findViewById(R.id.music_controls);
        if (bottomSheetStub != null) {
            bottomSheetStub.setLayoutResource(R.layout.radio_controls);
            bottomSheetStub.setInflatedId(0xffffffff);
            View bottomSheet = bottomSheetStub.inflate();
            if (bottomSheet == null) {
                bottomSheetStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameRes(this);
        }

        // These keys match the ones written in onSaveInstanceState; they restore the dialog texts,
        // the refresh state and whether the playlist is expandable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // An info fetch was in progress when state was saved; below, this makes the
                // playlist load use a max age of 0.
                hadAudioService = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;


        // The manager is not busy, so this activity starts whatever the playlist needs. When the
        // manager is busy, the playlist will arrive through PlaylistManagerReceiver instead.
        if (!Radio229882_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                               R.array.Radio229882_track_types,
                                               R.array.Radio229882_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 86,400,000 ms is 24 hours. A shown info dialog or an interrupted info fetch
                // lowers it to 0 when the load is requested.
                long staleDurationMillis = 86400000L;
                if (showingTrackInfo || hadAudioService) {
                    staleDurationMillis = 0;
                }

                loadPlaylist(staleDurationMillis);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays. It uses the same path and id (the class name) as expandPlaylist, so both
                // ways produce playlists with matching identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio229882/radio_playlist_790927_260045_229882";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this,
                                R.array.Radio229882_track_files,
                                R.array.Radio229882_track_titles,
                                R.array.Radio229882_track_descriptions,
                                R.array.Radio229882_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getDefaultPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();

                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            // After recreation the saved expandable flag is kept; only a fresh start works it out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Radio229882_track_types,
                                                   R.array.Radio229882_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion started by an earlier instance is still running, so the refresh
            // animation resumes.
            if (Radio229882_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        int style = -1;
        applyToolbarColors(style);
    }

    /**
     * Binds the playback and cache services and registers the playback, ringtone and playlist
     * manager receivers, then refreshes the controls. Each step is skipped if onStop has not yet
     * undone it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so onStop unbinds even if the connection has not been
            // delivered yet.
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Stores the result of bindService, so a failed bind leaves the flag false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)  {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses the service still referenced from an earlier binding, if any; otherwise
        // onServiceConnected runs the same refresh later.
        refreshPlaybackUi();
    }

    /**
     * Stores the info-dialog texts, the scroll offset, the refresh flags, whether the playlist is
     * expandable and the title under the same keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is shown;
        // otherwise no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollRoot = trackInfoView.findViewById(R.id.scrollview);
            if (scrollRoot != null) {
                trackInfoScrollY = scrollRoot.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Resolves the shuffle mode in this order: the saved "PLAYLIST_MODE" preference, the local
     * playlist's mode, the service's mode, then SEQUENTIAL. A saved value must be the name of a
     * ShuffleMode constant for valueOf.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist (which may be the same
     * object), saves it as the default with a synchronous commit, and shows the toast text if one
     * is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
        }

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("PLAYLIST_MODE", mode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist directly; it is
     * stored under "REPEAT_MODE" in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", mode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Preferences file shared under the AudioActivity name, unlike savePreferences, which uses
     * this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and the playlist's
     * playback state name and current index; nothing is written while the layout manager is
     * missing.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (progress while info loads). The info view is kept
     * in trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and clears pendingItem, so
                // showTrackInfo is not expected to run for it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with each section shown only when its text is
     * non-empty. For dialog 3 this is where the info fetch actually starts, so showDialog(3) both
     * shows the progress and launches the task.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // With no title, a fixed "track has no title" string is shown.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    titleText.setText(text);
                }

                // Each section has a heading, a divider line and a text view that are shown or
                // hidden together; artist, album, year, shoutcast and description all follow this
                // pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    // The scroll offset is restored only when a description is shown.
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done
                        final ScrollView scrollRoot = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays the scroll until the view has been laid out; scrolling
                        // right away could have no effect on an unmeasured view.
                        if (scrollRoot != null) {
                            scrollRoot.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollRoot.scrollTo(0, trackInfoScrollY);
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch remote info unless this URI already failed once, in which
                // case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    // Stream item
                    final String uri = item.uri;

                    if (hasNewHtml(uri)) {
                        pendingItem = item;
                        TrackInfoListener infoCallback =
                                new TrackInfoListener() {

                            // will be called when task completes
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(infoCallback);
                        pendingTask = task;
                        task.execute(uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener infoCallback =
                            new TrackInfoListener() {

                        // will be called when task completes
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Local asset?
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        pendingTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String assetFilename = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                StringBuilder builder = new StringBuilder(playlist.folder);
                                builder.append("/");
                                builder.append(assetFilename);
                                assetFilename = builder.toString();
                            }

                            afd = getAssets().openFd(assetFilename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(infoCallback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu. The share item is shown as an action with its icon when allowed and
     * removed otherwise. The refresh item is kept only when needRefresh is set, and a refresh
     * animation requested earlier starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(showAsAction);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(showAsAction);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                updateRefreshState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base class's three-argument variant with its last flag false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the refresh, repeat, shuffle, share and stop items. Items left unhandled go to the
     * base class, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Saves the scroll position first so the rebuilt list can scroll back after the
            // expansion finishes.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            // The repeat items do nothing, and are not marked handled, while there is no playlist.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }

                break;
            }
            // With a track in the service, the share text is "listening to" plus the now-playing
            // text, followed by the item's URI for remote items. Otherwise it is built from the
            // local current item, and as a last resort it names the app.
            case R.id.share: {
                String text = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null 
                            && nowPlayingText.length() > 0 
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem i = audioService.getCurrentItem();
                    if (i != null && i.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + i.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);

                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;

                break;
            }
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Carries out a context menu action on one track. Groups 1–3 set system sounds behind two
     * permission steps, 4 shares, 6 shows info, 11–13 control cache downloads, 14–15 play, 16–18
     * act on the current track, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id carries the action. This is why
        // onCreateTrackContextMenu passes position as the item id.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int option = item.getGroupId();
        switch (option) {
            case 1: {
                if (!ringtoneAllowed) {
                    break;
                }

                // Write-settings permission comes first (needed only on API 23 and above);
                // applySoundWithPermission then handles the storage permission.
                if (canWriteSettings()) {
                    applySoundWithPermission(1, position);
                } else {
                    showWriteSettingsDialog(1, position);
                }

                break;
            }
            case 2: {
                if (!notificationSoundAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    applySoundWithPermission(2, position);
                } else {
                    showWriteSettingsDialog(2, position);
                }

                break;
            }
            case 3: {
                if (!alarmSoundAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    applySoundWithPermission(3, position);
                } else {
                    showWriteSettingsDialog(3, position);
                }

                break;
            }
            case 4: {
                if (!shareAllowed) {
                    break;
                }

                Intent intent = null;
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null) {
                        String text = buildNowPlayingText(item3);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }
            // The item is stored and showDialog(3) is called; onPrepareDialog then starts the
            // fetch that fills the info dialog.
            case 6: {
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        i.type.isLiveStream();

                        pendingItem = i;
                        showDialog(3);
                    }
                }

                break;
            }
            // Downloads the track and starts it afterwards. The play intent is wrapped in a
            // PendingIntent that carries the track index, playlist id, manager action prefix,
            // title and a nested PendingIntent that reloads the playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play intent and the nested load intent do not replace each other.
                        int downloadRequestCode = RequestCodes.next();

                        Playlist p = playlist;
                        String title = item2.title;
                        Intent data = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY", null, this, AudioService.class);
                        data.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
                        data.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            data.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", p.id);
                        }
                        data.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX", Radio229882_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            data.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Radio229882_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        data.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, downloadRequestCode, data, 0);

                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item2.uri, false, true, playIntent);
                            } else {
                                Intent intent2 = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", item2.uri);
                                intent2.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                                intent2.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent2);
                            }

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Queues the download without autoplay; live streams and items that cannot be
            // downloaded are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item2.uri);
                            } else {
                                Intent intent2 = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", item2.uri);
                                intent2.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                }

                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }

                break;
            }
            case 14:
            case 15: {
                playTrack(position);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            // Pause (16) and stop (17) act only when the chosen row is the current track of the
            // playlist the service is playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingThisTrack = playlistIsPlaying && playlist.isCurrentIndex(position);
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingThisTrack = playlistIsPlaying && playlist.isCurrentIndex(position);
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }
            // On the current track the service's playback is reset and the saved progress set to
            // 0; on any other track only the saved progress is reset, which needs a bound cache
            // service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean processed = false;
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean playingThisTrack = playlistIsPlaying && playlist.isCurrentIndex(position);
                    if (playingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }

                        processed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);

                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.uri);
                        } else {
                            Intent intent2 = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", item2.uri);
                            startService(intent2);
                        }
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
     * A background of -1 means no color came with the swatch, so the controls keep their
     * background. The text color goes to applyToolbarColors as the tint, where -1 means the
     * toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout bottomSheetRoot = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomSheetRoot != null) {
                bottomSheetRoot.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it under
     * PLAYLIST_FILENAME. An empty playlist with the usual path, id and modes is registered first
     * as the manager's current playlist. The field itself changes only when PLAYLIST_EXPANDED
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio229882_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio229882/radio_playlist_790927_260045_229882";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist playlist = builder.build();
        Radio229882_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229882_track_files);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229882_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229882_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229882_track_types);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshState();
    }

    /**
     * The playlist is registered with the manager before the SAVE intent is sent, so the manager
     * finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.action.SAVE",
                null,
                this,
                Radio229882_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio229882_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME if it is no older than maxAge milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229882.PlaylistManager.action.LOAD",
                null,
                this,
                Radio229882_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu. Each entry uses the track position as its item id and the action
     * as its group id, and onContextItemSelected depends on both. An invalid position adds
     * nothing. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Both buttons use the same listener, which tells them apart by the which argument; dismissing
     * the dialog runs the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * A device without a TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // type: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also used as permission request code)
    private void applySoundWithPermission(final int type, final int position) {
        // The request is recorded first, because onRequestPermissionsResult needs the position and
        // the pending type once the asynchronous permission prompt returns.
        pendingSoundType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When the system advises a rationale, an explanation is shown first. OK requests the
            // permission, with pendingSoundType as the request code; Cancel or dismissal drops the
            // pending request.
            if (showExplanation) {
                String explanation = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio229882.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(explanation, dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already granted, so the sound is set at once: 1 ringtone, 2
            // notification, 3 alarm. The pending request is then cleared.
            switch (type) {
                case 1: {
                    setSoundFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSoundFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSoundFor(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request and explains why write-settings access is needed. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there;
     * Cancel or dismissal drops the request.
     */
    private void showWriteSettingsDialog(final int type, final int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;

        String explanation = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(explanation, dialogClickListener, cancelListener);
    }

    /**
     * Hands a track to SetRingtoneService as the given RingtoneManager type. This needs mounted
     * external storage, a valid index and an item that is not a live stream; a ringtone also needs
     * phone service. Each failure shows a toast instead.
     */
    private void setSoundFor(int track, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringResId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Carries the service's current track and player state over to the given playlist
    private void sortInto(Playlist newPlaylist) {
        // Does nothing when either the service or the new playlist is missing. Note that the early
        // return below also skips handing the playlist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // If the service's playlist equals the old local playlist, only the playback state
                // is carried over. Otherwise the new playlist must match the service's by
                // identity, or nothing changes.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if its item is the service's
                    // current item. Otherwise the current item is searched in the new list, by
                    // item first and then by URI. Example: index 4 holds a different item and the
                    // current one is found at 2 → the new playlist's index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new playlist (including -1) leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Formats one item for sharing as "Title (Artist, Album, Year)", skipping missing parts and
     * the parentheses when all three are missing, then adds the URI for remote items. Example:
     * title "Morning", no artist, album "Live", year "1999" → "Morning (Live, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(title);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);

                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                } else {
                    builder.append(title);
                }

                if (item.isRemote()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(item.uri);
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    builder.append(item.uri);
                }
            }
        }

        // The result is always passed through the listening_to format string, even when the
        // builder is empty.
        String nowPlayingText = getString(R.string.listening_to, builder.toString());
        return nowPlayingText;
    }
}
