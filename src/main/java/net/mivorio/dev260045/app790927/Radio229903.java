/*
 * Shows a list of radio tracks, plays them through a bound audio service, and shows per-track or
 * stream metadata in a dialog. The playlist is either built at once from resource arrays or, when
 * any track type is expandable, loaded and expanded by a playlist manager service that answers
 * with local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers three receivers, and onStop releases them, so broadcast handling and
 * service callbacks happen between those two calls. Most playback UI decisions depend on
 * isPlayingThisPlaylist, which compares the service's playlist with the local one through
 * isSameAs. When the cache service connects, a CacheSyncTask reconciles each playlist item's cache
 * entry in the background.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as click listener for the control buttons and, through the adapter built in
 * updateTrackList, as listener for track taps and track context menus; the same instance is passed
 * for all three roles.
 */
public class Radio229903 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    // Player type used by this activity when talking to the audio service.
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private int toolbarSwatchColor;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog so it can be rebuilt:
     * showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
     * carry them across recreation under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * Item whose metadata is being fetched. It is set before the progress dialog is shown and
     * cleared by showTrackInfo, by cancelling the progress dialog and in onDestroy. While non-null
     * it is parcelled into the saved state.
     */
    AudioItem trackInfoItem;
    /**
     * Holds the uri of the last live stream whose lookup produced no metadata; hasNewHtml compares
     * against it so a repeat request for that stream skips the remote task. volatile makes a write
     * visible to reads on any thread.
     */
    volatile String lastFetchedHtml;

    /**
     * Dialog ids passed to showDialog and removeDialog and dispatched in onCreateDialog and
     * onPrepareDialog; they must differ from each other.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229903_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * True when any track type in the resource arrays is expandable. It selects manager loading
     * over a static build in onCreate, enables saving in onStop and reloading in onRestart, and is
     * carried through saved state.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once the service and list are ready; onCreate sets it false and
     * both consumers clear it after use.
     */
    private boolean playFirstOnConnect;
    private boolean retaining;

    /**
     * The running metadata task, kept so it can be cancelled from the progress dialog or
     * onDestroy; showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * The local playlist. onServiceConnected may swap it for the service's own instance when both
     * are the same playlist, so the adapter and the service then work on one object.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is absent so it can be
     * saved and restored. It is also compared with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers use local broadcasts, so they only get intents sent inside this
        // app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio229903_activity_title);

        // The shared controls stub is pointed at the radio controls layout before inflating. NO_ID
        // as the inflated id lets the inflated root keep the id from its own layout instead of
        // taking the stub's. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and gets this activity as its click
        // listener; onClick tells them apart by view id.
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

        // The recycler is used without a null check, so the layout set in setContentView must
        // contain it; fixed size means adapter changes do not re-measure the list.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 means unset; the app name resource chosen here is the share text's fallback when no
        // track can be described.
        if (shareFallbackRes == -1) {
            shareFallbackRes = AppInfo.getAppNameRes(this);
        }

        // If we saved any state, restore it now.
        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState; a missing key yields
            // false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed into the title view, which also stores it again
            // in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshInProgress is the deferred progress request and refreshNeeded decides whether
            // the refresh menu item exists; both are applied in onCreateOptionsMenu.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should auto-play. Otherwise the index is used by
            // onServiceConnected or updateTrackList, whichever runs first with both a playlist and
            // a service, and is then reset to -1.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // While the manager is loading or expanding, no new load is started.
        if (!Radio229903_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio229903_track_types, R.array.Radio229903_track_files);
            if (playlistExpandable) {
                // If there are any track types that are expandable then let's refresh.
                refreshNeeded = true;
                // The max age goes to the manager as MAX_AGE_MILLISECS. It is 0 when the restored
                // state shows track info or is fetching it, and otherwise one day, which DateUtils
                // gives as 86,400,000 ms.
                long maxAge = (showingTrackInfo || trackInfoItem != null) ? 0 : (DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAge);
            } else {
                // All of the track types are static.  There is no need to mess around with saving and loading.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio229903/radio_playlist_790927_260045_229903";
                Playlist.PlaylistBuilder trackExpander = expander.fromResources(this, R.array.Radio229903_track_files,
                        R.array.Radio229903_track_titles, R.array.Radio229903_track_descriptions,
                        R.array.Radio229903_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                updateTrackList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start; after
            // recreation the restored flags are kept. Either way the manager's later broadcast
            // supplies the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio229903_track_types, R.array.Radio229903_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the menu does not exist yet, startRefreshProgress only records the request, and
            // onCreateOptionsMenu shows the progress later.
            if (Radio229903_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // Passing Color.WHITE selects the branch of applyToolbarColors that derives the icon color
        // from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheHelper pendingCacheOp;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The reference it holds can come back
            // null, which the checks below and elsewhere guard against.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // updatePlaybackUi returns at once unless the service already plays this screen's
            // playlist, so calling it before the reconciliation below changes nothing in the other
            // cases.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                // A paused service on this playlist starts the blinking time, as the Paused branch
                // of AudioServiceReceiver does.
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Reconciles playlists. A service with no tracks gets the local playlist. A service
            // holding the same playlist keeps its instance, which this activity and its adapter
            // then adopt. A service holding another playlist is left alone, so that playback goes
            // on untouched.
            if (playlist != null && audioService != null) {
                // The service already has a playlist.
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // A requested index wins over playFirstOnConnect, and both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService is set to null in onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the main cache file first, then merges in this activity's backup file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromFile("Radio229903_cache.dat");
            // A new sync task starts on every cache connection and is cancelled in onStop; from
            // its background thread it reads this activity's playlist and service fields.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio229903.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheOp = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action compared here must also be in the filter registered in onStart, or the
            // broadcast never arrives.
            if ("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the old local one. It is true when the service has none or already
                // plays this screen's playlist.
                boolean replaceService = false;
                if (audioService != null) {
                    Playlist ap = audioService.getPlaylist();
                    replaceService = (ap == null || ap.isSameAs(playlist));
                }

                // Loaded playlists get repeat OFF and the shuffle mode from getPlaylistMode,
                // whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Come back with the expanded playlist.
                Playlist loaded = Radio229903_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Here the playlist field and the argument are the same object;
                    // syncServicePlaylist moves the service's current item into it when the
                    // service plays the same playlist.
                    syncServicePlaylist(playlist);

                    updateTrackList();
                    // The freshly loaded playlist is written back through the manager at once.
                    savePlaylist();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays. That request
                // asks the manager to save afterwards, so a later start can load the file instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like PLAYLIST_LOADED, except that nothing is saved here, because the
                // expand request already asked the manager to save. The refresh progress is
                // stopped even when no playlist came back.
                boolean replaceService = false;
                if (audioService != null) {
                    Playlist ap = audioService.getPlaylist();
                    replaceService = (ap == null || ap.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Come back with the expanded playlist.
                Playlist expanded = Radio229903_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateTrackList();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into a PlaylistStatus by name, so it must match one
                // of that enum's constants. Only ERROR_EXPANDING changes anything here.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Turn off progress indicator if it was on.
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current item selected when it is in the list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; when the service has no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.init();
                // An equal service playlist skips the index search. Otherwise the service's
                // playlist must at least be the same playlist, or the method returns and the
                // service keeps what it has. At both call sites the playlist field already refers
                // to newPlaylist.
                if (!ap.isEqualTo(playlist)) {
                    if (!ap.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // object and then by uri. Example: service index 3, with its current item now
                    // at index 5 in the new list, gives index 5.
                    int index = ap.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(ap.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // Search by uri.
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state means saveListState, which writes this state's name,
                // records the real playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMs as the maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.action.LOAD", null,
                this, Radio229903_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229903_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must supply the recycler, the controls stub and the ad container
        // used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the system write-settings screen, the permission is read again and
        // resultCode is not used. If access is now granted, the saved request resumes; otherwise
        // the pending pair is cleared.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Saved before the dialog because the answer arrives later through onActivityResult, which
        // needs both values to resume.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Send the user to the settings page to change value.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app's package;
                        // the result comes back under PERMISSION_REQUEST_WRITE_SETTINGS.
                        Uri packageUri = Uri.parse("package:net.mivorio.dev260045.app790927");
                        intent.setData(packageUri);
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Any button other than OK, Cancel included, drops the pending request so
                        // onActivityResult will not resume it.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // These two fields are cleared at once on the calling thread; everything that touches
        // views is posted to handler.
        infoTask = null;
        trackInfoItem = null;

        // handler is built in a field initializer while the activity is constructed on the main
        // thread, so the posted work runs there.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike dismiss, removeDialog discards the dialog, so the next showDialog
                    // creates and prepares a new progress dialog and starts a new fetch.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String streamStatus = "";

                    // empty() is compared by reference and means no metadata, so only the item
                    // title is shown.
                    if (result != null && result != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String nowPlaying = "";
                        // The song title is appended after two line separators. Example: item
                        // title "Station" and song "Track" give "Station", a blank line, then
                        // "Track"; an empty song title leaves just the item title.
                        if (result.getSongTitle().length() > 0) {
                            nowPlaying = lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        trackInfoTitle = item.title + nowPlaying;

                        // Any nonzero status counts as online.
                        String offlineOnline = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        // The stream section has five lines: status, current and unique listeners,
                        // peak, maximum, and bitrate.
                        streamStatus = offlineOnline + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoShoutcast = streamStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top; a saved scroll offset matters only when the
                    // dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Remembering the uri of a live stream that yielded nothing makes hasNewHtml
                    // false for it. The next info request for that stream then shows the title
                    // without starting a remote task.
                    if ((result == null || result == TrackInfo2.empty()) && item.type.isLiveStream()) {
                        lastFetchedHtml = item.uri;
                    }
                }
            });
        }
    }

    private Toast toast = null;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its button argument; back or
     * a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Clearing the flag on OK or cancel stops onPrepareDialog from filling
                            // the view and onSaveInstanceState from saving the scroll offset.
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
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch and forgets the item; with
                // no task running, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set. Each section's heading,
        // divider and text are shown when its text is non-empty and hidden otherwise, and the
        // title falls back to track_has_no_title.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout; ScrollView
                        // clamps scrollTo to its content height, and before layout that height is
                        // zero.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Preparing the progress dialog is what starts the fetch. With no pending item, the
            // dialog is removed in a posted runnable at the end.
            final AudioItem item = trackInfoItem;
            if (item != null) {

                // Live streams use the remote task unless the uri is the one already known to give
                // nothing; in that case the empty result is shown at once.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            // Cancellation still opens the info dialog, with empty metadata, for
                            // the item the task reports.
                            public void taskCanceled(AudioItem canceledItem) {
                                showTrackInfo(canceledItem, TrackInfo2.empty());
                            }
                        });
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener l = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 loadResult) {
                        showTrackInfo(item, loadResult);
                    }

                    public void taskCanceled(AudioItem canceledItem) {
                        showTrackInfo(canceledItem, TrackInfo2.empty());
                    }
                };
                // Assets are read through a file descriptor from the app's assets, and other items
                // through the stream task using their uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(l);
                    infoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder leaves the uri as it is.
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the fetch is abandoned and the dialog
                        // shows only the item's own text.
                        ex.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask streamTask = new StreamInfoTask(l);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // Removal is posted so it runs after showDialog returns, not during the prepare step
            // of that same dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    private boolean hasNewHtml(String text) {
        // True for a non-null uri that differs from the remembered one. A null uri gives false, so
        // such a live stream goes straight to empty info.
        return text != null && !text.equals(lastFetchedHtml);
    }

    private void setCurrentTime(String time) {
        // Looked up once and cached; the cached view is kept across onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Stored first so the text is kept even when the view is not found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static String getEventName() {
        // Lower-cases the literal, giving "radio_event"; callers discard the result.
        return "Radio".toLowerCase() + "_event";
    }

    private void playTrack(int index) {

        // The local index is set before the adapter lookup, so a failed lookup below still leaves
        // the playlist pointing at index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // No adapter, or no item at that index, stops here before the service is touched.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which writes the title only
            // when that view is null, load the service's now-playing text.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind, and the connection callback
            // then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Expand the playlist to have all of the most recent tracks.
    private void expandPlaylist() {
        // Built with the application context. The extras let the manager build the playlist from
        // the four resource arrays and then save it to the JSON file.
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio229903_PlaylistManager.class);
        Playlist.PlaylistBuilder pl = new Playlist.PlaylistBuilder(this);
        pl.path = "Radio229903/radio_playlist_790927_260045_229903";
        pl.source = Playlist.PlaylistSource.AUTOMATIC;
        pl.shuffleMode = getPlaylistMode();
        pl.repeatMode = Playlist.RepeatMode.OFF;
        pl.id = getClass().getName();

        // The manager is given, through its static setter, an empty playlist carrying the path, id
        // and modes used by the static build in onCreate.
        Radio229903_PlaylistManager.setCurrentPlaylist(pl.build());
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229903_track_files);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229903_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229903_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229903_track_types);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229903_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    // Install the playlist in the track list and restore the list position.
    private void updateTrackList() {

        // Update UI
        if (trackList == null) {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229903));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the position of the list box.
        SharedPreferences settingsPrefs = getPreferences(Context.MODE_PRIVATE);
        if (settingsPrefs != null) {
            // The list position written by saveListState is restored, defaulting to the top.
            int listIndex = settingsPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Because && binds tighter than ||, playback starts when the service is stopped, or
            // when it is paused on a different playlist. Example: a service paused on this same
            // playlist stays paused, but the index is still cleared.
            if (autoPlayIndex >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending index or playFirstOnConnect, nothing more is done.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    // For working with the audio service notifying that playback state has changed.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another screen's playlist, so its
            // state does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking, leaves the time visible
                    // and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seekbar is looked up here if not cached yet; the title is blanked unless
                    // it already shows the no_track text.
                    case Stopped:

                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:

                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the blinking time; the Preparing, Stopped and Playing
                    // branches stop it and make the time visible.
                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Make the track list re-draw itself. Any track whose play status has changed
                // will get re-drawn to show the right image.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                // The same SEEK_POSITION value feeds both the seekbar and the formatted time, so
                // both use one unit.
                if (progressBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The service got the name of the song that is playing from the remote stream.
                String title = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track string. A real title that arrives while the
                // service is stopped is blanked unless the current text is no_track. Example:
                // stopped, showing "Song A", receiving "Song B" gives "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    private SharedPreferences getSettingsPrefs() {
        // A named preferences file, separate from the per-activity getPreferences file that stores
        // the list position.
        return getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: the saved preference, then the local playlist's mode, then the service's,
        // then SEQUENTIAL. A saved name that matches no ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settingsPrefs = getSettingsPrefs();
        String savedMode = settingsPrefs != null ? settingsPrefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes to the local playlist, to the service's playlist object and to the
        // preference; commit writes the preference before returning.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode reaches the service through its setter, unlike shuffle, which is written
        // into the service's playlist object. It is also stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settingsPrefs = getSettingsPrefs();
        if (settingsPrefs != null) {
            SharedPreferences.Editor editor = settingsPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called on pause and before a refresh. It also records the playlist's player state and
     * current index. playbackState must be non-null, because name() is called on it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // If no items are completely visible, this indicates that
                // there are fewer items than can fit on the screen.  So it is fine to position them at 0.
                index = 0;
            }
            SharedPreferences settingsPrefs = getPreferences(Context.MODE_PRIVATE);
            if (settingsPrefs != null) {
                SharedPreferences.Editor editor = settingsPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playlist's playback state and current index are stored next to the
                        // list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise isSameAs decides whether the service holds
        // this screen's playlist.
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist p = audioService.getPlaylist();
        return playlist.isSameAs(p);
    }

    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        // The title is written only when the title view is not cached, which is the case after
        // playTrack or onStop clear it.
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // -1 means no position is available, and "0:00" is shown.
            int position = audioService.getPosition();
            setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
            boolean isPlaying = audioService.isPlaying();
            // While playing, the progress updater is scheduled one second later on the time view,
            // and it reschedules itself while playback lasts.
            if (isPlaying && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * This runnable periodically reads the current position of the audio service
     * and updates the progress of the UI.  It reschedules itself while the service
     * reports it is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // progressBar is assigned only in the Stopped branch of AudioServiceReceiver and
                // is cleared in onStop; until then this takes the text-only path below.
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                    return;
                }
                // Update the formatted time.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // When both buttons exist, exactly one is visible; playing counts only when the service
        // plays this screen's playlist.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the service this screen's playlist and asks for its current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            // Pause and stop go to the service whatever playlist it holds.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // When this playlist is playing, prev and next go to the service; otherwise only the
            // local index moves and the list redraws to show it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, saved preference
            // included, and toasts the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
            // or mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
    public void onTrackClick(int index) {

        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu group ids; the group picks the action in onContextItemSelected, and the item id
     * carries the track index.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIF_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Feature switches for the menus; with these values, only track info and share are offered per
     * track.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Decides between showing share as a toolbar action and removing it from the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The first three codes serve both as permission request codes and as the kind of sound to
     * set; 50 marks the return from the write-settings screen.
     */
    private static final int PERMISSION_REQUEST_RING = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The request kind and the track waiting for a permission answer; -1 means none. The paths
     * that finish or abandon a request reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Flipped on each blink tick, so the time shows on one tick and hides on the next.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each tick flips the visibility, so the time blinks at the BlinkTimer's period.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Posts track info dialog updates to the UI thread.
    private final Handler handler = new Handler();

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {

        // A missing playlist or an invalid index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track's index is stored as the menu item id so onContextItemSelected can find
            // the item again.
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs a phone radio as well as the switch.
        boolean isRingtoneEnabled = ringtoneEnabled && hasTelephony();
        if (isRingtoneEnabled) {
            menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(MENU_NOTIF_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    private String describeTrack(AudioItem item) {
        String tit = "";

        // Builds "title (album, artist, year)" from the parts present. Example: title "Song",
        // album "A", no artist, year "1999" give "Song (A, 1999)"; a remote item then gets a space
        // and its uri.
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            tit = item.title;
            if (hasAlbum || hasArtist || hasYear) {
                tit += " (";
                if (hasAlbum) {
                    tit += album;
                    if (hasArtist) {
                        tit += ", " + artist;
                    }
                    if (hasYear) {
                        tit += ", " + year;
                    }
                } else if (hasArtist) {
                    tit += artist;
                    if (hasYear) {
                        tit += ", " + year;
                    }
                } else if (hasYear) {
                    tit += year;
                }
                tit += ")";
            }
            if (item.isRemote()) {
                tit += (tit.length() > 0 ? " " : "") + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            tit = item.uri;
        }

        // The result passes through the listening_to format even when no title or uri was found.
        tit = getString(R.string.listening_to, tit);
        return tit;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        AudioItem audioItem;
        // -1 is not a track index, so the superclass handles it.
        if (id == -1) {
            // Try accessing as a non-menu selection.
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id chooses the action, and the item id is the track index set in
        // onCreateTrackContextMenu.
        switch (groupId) {
            case MENU_GROUP_TRACK_INFO:
                // Track info only sets the pending item and opens the progress dialog;
                // onPrepareDialog starts the actual fetch.
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        this.showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case MENU_RINGTONE:
                // With write-settings access, the storage-permission step runs next; otherwise the
                // user is first sent to the system screen and onActivityResult resumes.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RING, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RING, id);
                    }
                }
                break;
            case MENU_NOTIF_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String tit = describeTrack(audioItem);
                            // The fallback names the app when describeTrack produced empty text.
                            if (tit.length() == 0) {
                                // If the track is not yet set, just insert the name of the app.
                                tit = getString(R.string.listening_to, AppInfo.getAppName(this, shareFallbackRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, tit);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when the download is done.
                if (playlist != null) {
                    // Only downloadable, non-live items are fetched.
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two request codes from RequestCodes.next keep the play and load
                        // PendingIntents apart, since the system reuses a PendingIntent whose
                        // request code and intent match.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", id);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio229903_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", title);
                        }
                        // The play intent carries the manager prefix and a pending load intent,
                        // next to the index, player type, playlist id and title, and is fired once
                        // the download finishes.
                        Intent loadIntent = Radio229903_PlaylistManager.createLoadIntent(this, "Radio229903_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent starts the service with the same autoplay intent.
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false, true, service);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", service);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    // Queues the download without autoplay, through the bound service or a
                    // DOWNLOAD intent.
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it, nothing is done.
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups just play the track at that index.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    // For the current track, playback is reset and its cached progress set to
                    // zero; for another track only the cached progress is reset, which needs the
                    // cache service. The list redraws when anything changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the track from the cache.
                if (playlist != null) {
                    // Deletion goes through the bound cache service when connected, otherwise
                    // through a DELETE intent.
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; handled groups return true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The refresh menu item, set only when refreshNeeded is true while the menu is created.
     */
    private MenuItem refreshItem;
    /**
     * Deferred request to show refresh progress once the menu item exists; it is kept in saved
     * state.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the menu; onCreate sets it from expandability or restores
     * it.
     */
    private boolean refreshNeeded;

    // Shows the progress icon on the refresh menu item if there is one; otherwise sets a flag
    // so that it is shown when the refresh menu item is set up.
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    // Clears a flag indicating that when the refresh menu item is set up, the progress
    // icon should be shown.  If there is already a refresh item, clears the
    // progress icon.
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share appears as an always-visible toolbar action when enabled and is removed otherwise.
        if (shareActionEnabled) {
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
        // The refresh item is kept only when a refresh is possible, and any deferred progress
        // request is applied now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android 6.0 (M) there is no runtime write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void setRingtoneWithPermission(final int requestCode, final int index) {

        // The pending pair is set first because the storage-permission answer arrives in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permResult = ContextCompat.checkSelfPermission(this, permission);
        if (permResult != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog explains it before the
            // request; otherwise the request goes out directly with requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio229903.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With storage permission held, the request code picks the RingtoneManager type and
            // the pending pair is cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_RING:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, and the track comes from the pending index. The
        // pending pair is cleared after any result, codes passed to the superclass included.
        switch (requestCode) {
            case PERMISSION_REQUEST_RING: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * @param index
     * @param type  should be RingtoneManager.TYPE_RINGTONE,
     *              RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
     */
    private void setRingtone(int index, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item and, for ringtones, a phone radio; each failure shows a toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // Inform user this is not supported for a streaming item.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService gets the item, the playlist folder and the type; its
                    // outcome comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int id = 0;
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means no phone
        // radio.
        return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // ok false hands the item to the superclass as well. Shuffle items are passed on after
        // acting; repeat items are passed on only when there is no playlist.
        boolean ok = true;
        if (id == R.id.goto_current_track) {

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_on) {

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            ok = false;
        } else if (id == R.id.shuffle_mode_off) {

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            ok = false;
        } else if (id == R.id.repeat_mode_single) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                ok = false;
            }
        } else if (id == R.id.repeat_mode_all) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                ok = false;
            }
        } else if (id == R.id.repeat_mode_off) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                ok = false;
            }
        } else if (id == R.id.share) {

            String tit = "";
            // With a current service track, the share text uses its now-playing text, unless that
            // is empty or no_track, and appends the uri of a remote item.
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(getString(R.string.no_track))) {
                    tit = getString(R.string.listening_to, currentTitle);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.isRemote()) {
                    tit += (tit.length() > 0 ? " " : "") + ai.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                tit = describeTrack(playlist.getCurrentItem());
            }
            // Fallback when nothing could be described.
            if (tit.length() == 0) {
                // If the track is not yet set, just insert the name of the app.
                tit = getString(R.string.listening_to, AppInfo.getAppName(this, shareFallbackRes));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, tit);
            startActivity(sendIntent);
        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.refresh) {
            // The list position is saved before the expand request.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else {
            ok = false;
        }

        if (!ok) {
            ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and the playlist state each time the screen leaves the
        // foreground.
        saveListState();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status triggers a new expand, SAVED
        // reloads the file with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio229903_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop, so onStart does not bind twice while a
     * connection is pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Holds bindService's return value from onStart, and is set true again when the connection
     * arrives.
     */
    private boolean cacheBound;
    /**
     * Track to auto-play from the launching intent; -1 means none.
     */
    private int autoPlayIndex = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is under way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View tmp = trackInfoView.findViewById(R.id.scrollview);
            if (tmp != null) {
                trackInfoScrollY = tmp.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * -1 until onCreate resolves the app name resource used as the share fallback.
     */
    int shareFallbackRes = -1;

    private AudioServiceReceiver audioServiceReceiver;

    private PlayerType audioSourceType = PlayerType.STREAM;

    @Override
    protected void onStart() {
        super.onStart();
        audioSourceType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and the radio player type; serviceBindRequested
        // prevents a second bind before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's result, so a failed bind is tried again on the next
        // onStart.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when absent and are set to null in onStop, so each start
        // registers each of them once.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from any service reference kept from an earlier start.
        updatePlaybackUi();
    }

    // Checks whether the cached file with the given name exists.
    private boolean isCachedFilePresent(String fileName) {
        // False without a bound cache service or a file name; otherwise checks that the service's
        // path for the file exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles cache entries with files on disk and with the player's state, off the main
     * thread. It reads the activity's fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio229903 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Queued downloads are restarted only on Wi-Fi.
                boolean isOnWifi = NetworkState.isWifi();
                if (player != null) {

                    // When the playlists differ, the current-track updates below are skipped and
                    // any PLAYING or STREAMING entry becomes STOPPED.
                    boolean playlistsMatch = currentPlaylist.isSameAs(player.getPlaylist());
                    AudioItem current = (playlistsMatch ? player.getCurrentItem() : AudioItem.empty());

                    int count = currentPlaylist.size();
                    // isCancelled is checked for each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String id = item.uri;
                        // Flag rules: a flagged entry whose file is missing loses the flag; a
                        // DOWNLOADED entry gains the flag when its file exists and drops to NONE
                        // when it does not.
                        boolean isCurrentTrack = item.isSameAs(current);
                        if (activity.cacheService.hasItem(id)) {
                            CacheItem cacheItem = activity.cacheService.getItem(id);
                            // A preferred item keeps the flag only while its file is present.
                            if (cacheItem.cached) {
                                // The item is preferred.  See if it should still be preferred.
                                if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(id, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item becomes preferred when its file is present.
                                // Otherwise its state is reset to NONE.
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(id, true);
                                } else {
                                    activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // On Wi-Fi, QUEUED items that are downloadable and not live are
                            // enqueued again; PLAYING or STREAMING entries that are not the
                            // player's current track become STOPPED.
                            if (isOnWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistsMatch || !isCurrentTrack)) {
                                activity.cacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The player's current track is marked STREAMING or PLAYING while playing,
                        // or PAUSED while paused.
                        if (playlistsMatch && isCurrentTrack) {
                            if (player.isPlaying()) {
                                CacheItem.CacheState newState = player.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemState(id, newState);
                                changed = true;
                            } else if (player.isPaused()) {
                                activity.cacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the flag and DOWNLOADED rules run; no downloads are
                    // queued and no playback states change.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String id = item.uri;
                        if (activity.cacheService.hasItem(id)) {
                            CacheItem cacheItem = activity.cacheService.getItem(id);
                            if (cacheItem.cached) {
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(id, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(id, true);
                                } else {
                                    activity.cacheService.setItemState(id, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object argument) {
            Boolean changed = (Boolean) argument;
            // The list redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio229903_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption lets the loop stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was at least requested, then clears both flags so the next onStart
        // binds anew.
        if (serviceBound || serviceBindRequested) {

            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next updatePlaybackUi reload the title and makes the
        // seekbar be looked up afresh.
        trackTitleView = null;
        progressBar = null;

        // Progress and blinking stop and the time is left visible, so the screen does not come
        // back frozen mid-blink.
        stopRefreshProgress();
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending metadata fetch and drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself reaches the manager through
        // its static setter before the service starts.
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229903.PlaylistManager.action.SAVE", null,
                this, Radio229903_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229903_playlist.json");
        Radio229903_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int muted) {
        // -1 means no vibrant color was found; otherwise it colors the controls background.
        if (vibrant != -1) {
            toolbarSwatchColor = vibrant;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(muted);
    }

    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;

    private void applyToolbarColors(int muted) {
        // Color.WHITE means no muted color: the icon color then comes from the toolbar theme's
        // control color when a theme is set, and otherwise the previous icon color stays. Any
        // other value is used directly.
        if (muted == Color.WHITE) {
            // Derive the color from the toolbar theme, if there is one.
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                muted = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarIconColor = muted;
            }
        } else {
            toolbarIconColor = muted;
        }
        toolbarColor = toolbarIconColor;
        // toolbarColor is the icon color tinted by the toolbar theme when one exists.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
        }

        ImageView icon;
        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
        // the same color.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }
}
