/*
 * Runs a radio screen that lists a playlist in a RecyclerView, drives AudioService for playback
 * and AudioCacheService for cache state, and mirrors service broadcasts into play and pause
 * buttons, a title and elapsed-time text. A non-expandable playlist is built straight from
 * resource arrays. An expandable one is loaded, expanded and saved by Radio229784_PlaylistManager,
 * which answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop undoes this, so service-dependent code
 * null-checks audioService and cacheService. The track context menu starts track-info fetches,
 * ringtone setting behind permission dialogs, sharing and cache actions.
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

public class Radio229784
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * A single checker shared by every instance; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when a real swatch color arrives, and painted onto the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * The visibility the next blink tick applies to the elapsed-time text; it flips after each
     * tick.
     */
    private boolean blinkVisible;
    /**
     * Resource code for the app name, resolved once in onCreate while still -1. Share text falls
     * back to that name when no track text is available.
     */
    int appInfoCode = -1;
    /**
     * Index from the AutoPlayTrack intent extra, with -1 meaning none. It is consumed once, either
     * by refreshList or by the service connection callback, and then reset to -1.
     */
    private int autoPlayTrack;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and shown again after recreation.
     */
    private String statusText;
    private PlayerType playerType;
    /**
     * textColor paints the control icons and labels, and tintedColor is textColor run through the
     * toolbar theme's tint. Both start at the same fixed value until applyColors replaces them.
     */
    private int textColor;
    private int tintedColor;
    /**
     * Bound playback service, filled by playerConnection. onStop does not clear it; only onDestroy
     * does, so code reached between the two may still see the earlier instance.
     */
    private AudioService audioService;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, and serviceBound
     * the time after it. onStop clears both after unbinding.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioCacheService cacheService;
    /**
     * Set true straight after bindService, before the connection arrives, so a second onStart does
     * not bind the cache service again.
     */
    private boolean cacheBound;
    /**
     * When true, and both a playlist and a service are present, refreshList or the connection
     * callback starts track 0 and then clears the flag.
     */
    private boolean playFirst;
    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) and track index, carried across
     * permission dialogs and system screens. -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Gates for the matching context-menu entries; the ringtone entry also needs a phone radio. Of
     * these four, only shareAllowed starts true.
     */
    private boolean notificationAllowed;
    private boolean ringtoneAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item in the action bar or removes it.
     */
    private boolean shareVisible;
    /**
     * Set when showRefresh runs before the refresh menu item exists, so that onCreateOptionsMenu
     * can start the spinner once the item is inflated.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Playlist shown by the adapter. It can be swapped for the service's own object in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Single reused toast, so a new message replaces the text of the previous one instead of
     * queuing another.
     */
    private Toast toast;
    /**
     * Bound to the looper of the thread that constructs the activity. Track-info results are
     * posted through it, so dialog work runs on that thread.
     */
    private final Handler handler;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved while the dialog shows and reapplied by
     * a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts written by showTrackInfo and read by onPrepareDialog. A null or empty value
     * hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value in saved state tells onCreate that a
     * fetch was under way.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Live-stream uri compared by isNewHtml. A stream whose uri equals it skips the remote fetch
     * and shows empty info. Volatile makes writes from other threads visible here.
     */
    volatile String lastBadHtml;
    /**
     * True from a configuration-change retain until the next onPause.
     */
    private boolean retaining;
    private CacheHelper cacheHelper;
    /**
     * Each receiver is non-null only while registered. onStop unregisters and nulls it, so the
     * next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh action item. It is null when the menu has not been built or when the item was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Looked up lazily. onStop nulls seekBar and trackTitle so stale views are not touched and
     * trackTitle is re-read on the next refresh.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index, rotation and pending-request fields start at -1 sentinels, and playerType starts at
     * STREAM until onStart reads the preference.
     */
    public Radio229784() {
        this.toast = null;
        this.textColor = -536870913;
        this.tintedColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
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
        return this.getString(R.string.Radio229784_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable((Context) this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbarColor of -1 means no swatch color, so the controls background is left alone.
     * applyColors still runs, and falls back to the theme when contentColor is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(contentColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: controls and list are set up first, then saved state is restored
        // because it decides the playlist's max age, and only then is the playlist built or
        // requested.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance((Context) this);
        this.setToolbarTitle(R.string.Radio229784_activity_title);
        // The controls are inflated from a stub. -1 is View.NO_ID, so the inflated root keeps the
        // id its own layout gives it. If inflate returns nothing, the stub is hidden.
        ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not cached yet, and gets this activity as its
        // click listener. A missing button is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        // recyclerView is used without a null check, so the layout must provide the recycler id.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        // Resolved only once; a value kept from earlier is reused.
        if (this.appInfoCode == -1) {
            this.appInfoCode = AppInfo.getAppNameRes((Context)this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A stored item means a track-info fetch was running. gettingTrackInfo carries that
            // into the max-age choice below.
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown again at once, before any service connection.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent passedInIntent = this.getIntent();
        if (passedInIntent != null) {
            // This is -1 when the intent has no AutoPlayTrack extra.
            this.autoPlayTrack = passedInIntent.getIntExtra("AutoPlayTrack", -1);
            passedInIntent.getBooleanExtra("fromNotification", false);
        }
        this.playFirst = false;
        // If the manager is not already loading, the screen picks the playlist source itself.
        // Otherwise it waits for the manager's broadcast.
        if (!Radio229784_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Radio229784_track_types, R.array.Radio229784_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, and is passed to the manager as the
                // allowed playlist age. When the track-info dialog was showing or being fetched, 0
                // is passed instead.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with
                // repeat off and the stored shuffle mode, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder((Context)this);
                builder.path = "Radio229784/radio_playlist_790927_260045_229784";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources((Context)this, R.array.Radio229784_track_files, R.array.Radio229784_track_titles, R.array.Radio229784_track_descriptions, R.array.Radio229784_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id; expandPlaylist uses the same id and path.
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Radio229784_track_types, R.array.Radio229784_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // Restarts the spinner while the manager is still expanding.
            if (Radio229784_PlaylistManager.isExpanding(this)) {
                this.showRefresh();
            }
        }
        this.setVolumeControlStream(3);
        // The content ad is loaded into contentAdLayout here, and again from onDelayedAdLoad.
        AdManager.loadContentAd((MivorioActivity)this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyColors take the toolbar theme's control color until onToolbarSwatchReady
        // supplies one.
        this.applyColors(-1);
    }

    private void applyColors(int contentColor) {
        // With -1, the toolbar theme's control color is used, and if the theme attribute resolves
        // to 0, textColor keeps its old value. Any other value is taken as is. tintedColor is then
        // textColor tinted through the same theme.
        if (contentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId((Context)this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                contentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext((Context)this, toolbarTheme));
                this.textColor = contentColor;
            }
        } else {
            this.textColor = contentColor;
        }
        this.tintedColor = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeResId((Context)this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context tintTheme = ThemeUtils.getThemedContext((Context)this, toolbarTheme);
            this.tintedColor = ThemeUtils.getTintedColor(tintTheme, this.textColor);
        }
        // SRC_IN keeps each icon's shape and alpha but replaces its color with textColor. Only
        // textColor reaches the views; tintedColor is not applied here.
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }
        ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshList() {
        SharedPreferences pref2;
        // Binds the playlist to the list, restores the saved scroll index, and, once both playlist
        // and service exist, starts any requested autoplay.
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls hand the new playlist to the existing
        // adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter((Context)this, (PlaylistAdapter.OnTrackClickListener)this, (PlaylistAdapter.OnTrackContextMenuListener)this, this.playlist, R.layout.audio_list_row_radio229784));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        if ((pref2 = this.getPreferences(Context.MODE_PRIVATE)) != null) {
            // listIndex is written by savePosition on pause and on refresh; it reads 0 when never
            // saved.
            int index = pref2.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // Without a service the autoplay request stays pending, and onServiceConnected handles it
        // when the connection arrives.
        if (this.playlist != null && this.audioService != null) {
            // Example: autoPlayTrack 2 with the service stopped plays track 2. With the service
            // already playing this same list, nothing starts, yet autoPlayTrack is still reset to
            // -1.
            if (this.autoPlayTrack < 0) {
                // Without autoplay and without playFirst, nothing more is done.
                if (!this.playFirst) return;
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Playback is only started when the service is stopped, or is paused on a
                // different playlist. Otherwise, what the service is already doing is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
            } else {
                boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            this.playFirst = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Priority is the stored PLAYLIST_MODE name, then the current playlist's mode, then the
        // service's, then SEQUENTIAL. Example: nothing stored, no playlist yet and the service in
        // SHUFFLE gives SHUFFLE. Enum.valueOf throws IllegalArgumentException if the stored name
        // matches no constant.
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private boolean isCurrentlyPlaying() {
        // True when the service holds a playlist that isSameAs this one, whatever its playback
        // state. Callers that need actual playback also check isPlaying. False with no service or
        // no playlist.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. The
        // decision rests on canWriteSettings, not on resultCode: if writing is now allowed and a
        // request is pending, startRingtoneSet resumes it; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.startRingtoneSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * serviceBinding is set before bindService, so a second onStart while a connection is pending
     * does not bind twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerType is re-read from PodcastPreferences on every start.
        this.playerType = PodcastPreferences.getPlayerType((Context)this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The binding intent carries the START action and player-type extra 3, the same value
            // that playTrack and onClick give the service.
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, (Context)this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            this.cacheBound = true;
        }
        if (this.audioReceiver == null) {
            // These receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // through it inside this process reach them.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // The manager's loaded, not-loaded, saved, expanded and error broadcasts all go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistReceiver, filter);
            }
        }
        // Repaints the controls right away when audioService still holds an instance from an
        // earlier binding; otherwise the connection callback does it.
        this.refreshPlayback();
    }

    private void refreshPlayback() {
        int position;
        // Does nothing unless the service holds this playlist.
        if (this.audioService != null && this.isCurrentlyPlaying()) {
            if (this.audioService.hasTrack()) {
                // The title is refilled only when the cached title view is null, as onStop and
                // playTrack leave it.
                if (this.trackTitle == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                // -1 from getPosition means no position and is shown as 0:00.
                if ((position = this.audioService.getPosition()) != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrent != null) {
                    // Removing any pending tick before posting keeps a single one-second progress
                    // chain.
                    this.timeCurrent.removeCallbacks(this.progressRunnable);
                    this.timeCurrent.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            // The buttons follow isPlaying even when the service has no track.
            this.updateControls(this.audioService.isPlaying());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED manager status triggers a fresh expansion,
        // a SAVED status reloads the file with the one-day age limit, and other statuses change
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio229784_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // The flag stays set only until onPause clears it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll index and playback state are written on every pause, so a later onCreate or
        // refreshList can restore them.
        this.savePosition();
        this.retaining = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys here mirror the reads in onCreate; renaming a key on one side loses that value on
        // recreation.
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is stored, and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless a save is already running. Cache sync, both
        // bindings and the three receivers are then torn down.
        if (this.playlistExpandable && !Radio229784_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // unbindService is also called when binding was only requested, which releases a
            // connection that is still pending.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next refreshPlayback re-read the title from the
        // service.
        this.trackTitle = null;
        this.seekBar = null;
        this.hideRefresh();
        // The blink may have left the time text invisible, so it is forced visible after stopping.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.timeCurrent != null) {
                this.timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its AsyncTask result is not delivered to onPostExecute,
        // then drops the pending item and the service reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    private void showRefresh() {
        // Expands the refresh action view as a spinner when the item exists. Otherwise it records
        // the request in progressPending for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    private void hideRefresh() {
        // Collapses the spinner if possible, and in every case clears any pending request.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd((MivorioActivity)this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) or removed,
        // depending on shareVisible.
        if (this.shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only while needRefresh is set, replaying a spinner request that arrived
        // before the menu existed.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefresh();
            }
        } else {
            // refreshItem is nulled, so later showRefresh calls only set progressPending.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Returns true for items handled here; otherwise it defers to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat choices need a playlist; with none, the item is not marked handled.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // Shuffle choices change and persist the mode but leave handled false, so the
            // superclass also sees the item.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            }
            // Always reports that there is no current track, and counts as handled.
            case R.id.goto_current_track: {
                Toast.makeText((Context)this, (int)R.string.no_current_track, (int)1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list can scroll
                // back to it.
                this.savePosition();
                this.expandPlaylist();
                Radio229784.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // Text comes from the service's now-playing text plus the current item's uri for
                // remote items, else from the playlist's current item via getNowPlayingText, else
                // a listening_to line naming the app. Example: now-playing T on a remote item with
                // uri U gives the listening_to text for T, a space, then U.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder are not used as share text.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName((Context)this, this.appInfoCode)}) : text;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Sends the service's own stop action. With no service, the item is still reported
                // handled.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (handled) return handled;
        if (super.onOptionsItemSelected(item)) return true;
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 the indeterminate progress while fetching. Both
        // are created once and refreshed by onPrepareDialog; any other id goes to the superclass.
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder((Context)this);
                // OK and cancel both clear showingTrackInfo, so the dialog is not brought back
                // after recreation.
                builder.setTitle(R.string.track_info_dialog_title).setView((View)this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialogInterface, int which) {
                        Radio229784.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public void onCancel(DialogInterface dialogInterface) {
                        Radio229784.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog((Context)this);
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch, drops the pending item
                        // and removes dialog 3, so the next request builds it again.
                        if (Radio229784.this.trackInfoTask != null) {
                            Radio229784.this.trackInfoTask.cancel(true);
                            Radio229784.this.trackInfoTask = null;
                            Radio229784.this.pendingTrackItem = null;
                            Radio229784.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        // For dialog 2 it fills the info rows from the trackInfo fields. For dialog 3 it starts
        // the fetch, so each showDialog(3) triggers a new request.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String newText;
                    // An empty or missing title falls back to the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        newText = this.trackInfoTitle;
                    } else {
                        newText = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText((CharSequence)newText);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow one pattern. Heading,
                // divider line and text are shown together when the value is non-empty, and are
                // all hidden otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence)this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence)this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence)this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence)this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText((CharSequence)this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                public void run() {
                                    scrollView.scrollTo(0, Radio229784.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no item to look up, NoTrackHandler is posted instead of starting a task.
            if (this.pendingTrackItem == null) {
                if (this.handler != null) {
                    this.handler.post(new NoTrackHandler(this));
                }
                return;
            }
            AudioItem item = this.pendingTrackItem;
            // Recorded items are read locally; live streams go to the remote path below.
            if (!item.type.isLiveStream()) {
                this.pendingTrackItem = item;
                LocalInfoCallback callback = new LocalInfoCallback(this, item);
                // Assets are opened through the AssetManager with the playlist folder as a prefix.
                // Example: folder music and uri a.mp3 give music/a.mp3. A null or empty folder
                // leaves the uri unchanged.
                if (item.isAsset()) {
                    String uri = item.uri;
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = uri;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + uri;
                        }
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetErrorHandler(this, item));
                        }
                        return;
                    }
                } else {
                    // Other non-live items are read by StreamInfoTask from their uri.
                    StreamInfoTask task = new StreamInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            } else {
                // A live stream whose uri equals lastBadHtml gets empty info at once instead of
                // another remote request.
                boolean newHtml = this.isNewHtml(item.uri);
                if (newHtml) {
                    this.pendingTrackItem = item;
                    RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    this.showTrackInfo(item, TrackInfo2.empty());
                }
            }
        }
    }

    private boolean isNewHtml(String html) {
        // True only for a non-null uri that differs from lastBadHtml; null gives false.
        boolean value = false;
        if (html != null && !html.equals(this.lastBadHtml)) {
            value = true;
        }
        return value;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void savePosition() {
        if (this.layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible (-1), plus the
            // playlist's playback-state name and current index. commit writes synchronously before
            // returning.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        Playlist current;
        // Sets the mode on the screen's playlist and on the service's playlist, which may be the
        // same object. Its name is stored under PLAYLIST_MODE, which getShuffleMode reads first.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            current = this.audioService.getPlaylist();
        } else {
            current = null;
        }
        if (current != null) {
            current.shuffleMode = mode;
        }
        SharedPreferences pref = this.getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The toast appears only for non-empty text; the options menu passes null, so it changes
        // the mode silently.
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service is told through setRepeatMode, the local playlist field is set, and the name
        // is stored under REPEAT_MODE. Playlists arriving from the manager are set to OFF in
        // PlaylistManagerReceiver regardless of this stored value.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences pref = this.getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", (int)0);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)text);
                this.toast.show();
            }
        }
    }

    /**
     * This named file holds the playback modes. The list scroll position uses getPreferences(Context.MODE_PRIVATE),
     * which is a separate file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", Context.MODE_PRIVATE);
    }

    private void playTrack(int position) {
        PlaylistAdapter adapter;
        AudioItem item;
        // The playlist index moves even when the adapter has no item at that position. Playback
        // starts only when the adapter returns an item and the service is set.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        if ((item = (adapter = (PlaylistAdapter)this.recyclerView.getAdapter()) != null ? (AudioItem)adapter.getItem(position) : null) != null && this.audioService != null) {
            // The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to this
            // list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlayback fetch the new now-playing text.
            this.trackTitle = null;
            // If the service is not yet bound, the same PLAY intent is used to bind it, and
            // onServiceConnected then repaints. Otherwise the controls are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayback();
            }
        }
    }

    private void updateControls(boolean isPlaying) {
        // Play is shown when not playing and pause when playing, never both. Playback counts only
        // if the service holds this playlist.
        boolean playing = false;
        if (isPlaying && this.isCurrentlyPlaying()) {
            playing = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitle == null) {
            this.trackTitle = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitle != null) {
            this.trackTitle.setText((CharSequence)text);
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText((CharSequence)text);
        }
    }

    @Override
    public void onClick(View v) {
        // Transport buttons reach the service as intents. Prev and next move the local cursor
        // instead when the service is on another playlist. The indicators toggle shuffle and cycle
        // repeat.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
                // The playlist's current index is sent, or 0 when there is no playlist.
                intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio229784.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is not on this playlist, only the local cursor moves and the rows
            // repaint; no audio starts.
            if (!this.isCurrentlyPlaying()) {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter n = this.recyclerView.getAdapter();
                    if (n != null) {
                        n.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText((Context)this, (int)R.string.error_no_playlist, (int)1).show();
                }
            } else {
                // Here isCurrentlyPlaying has already shown that audioService is non-null.
                Intent intent = new Intent(this.audioService.getPrevAction(), null, (Context)this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.next) {
            if (!this.isCurrentlyPlaying()) {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter n = this.recyclerView.getAdapter();
                    if (n != null) {
                        n.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText((Context)this, (int)R.string.error_no_playlist, (int)1).show();
                }
            } else {
                Intent intent = new Intent(this.audioService.getNextAction(), null, (Context)this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toast describes the new state. Example: SEQUENTIAL shows audio_shuffle_is_on and
            // switches to SHUFFLE.
            Playlist.ShuffleMode mode = this.getShuffleMode();
            String text = mode == Playlist.ShuffleMode.SEQUENTIAL ? this.getString(R.string.audio_shuffle_is_on) : this.getString(R.string.audio_shuffle_is_off);
            this.setShuffleMode(mode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, text);
        } else if (id == R.id.indicator_repeat) {
            String text;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist or mode. Any other mode returns without change.
            Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    text = this.getString(R.string.repeating_current_song);
                    break;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    text = this.getString(R.string.repeating_all_songs);
                    break;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    text = this.getString(R.string.repeat_is_off);
                    break;
                }
                default: {
                    return;
                }
            }
            this.setRepeatMode(mode, text);
        }
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, appends the uri for
        // remote items, and uses the bare uri when there is no title. Example: title Blue, artist
        // A, no album and year 1999 give Blue (A, 1999).
        String playingText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                playingText = item.isRemote() ? (text.length() > 0 ? text + " " : text) + item.uri : text;
            } else if (item.uri != null && item.uri.length() > 0) {
                playingText = item.uri;
            }
        }
        // The result is always formatted through listening_to, even when the inner text is empty.
        playingText = this.getString(R.string.listening_to, new Object[]{playingText});
        return playingText;
    }

    private ServiceConnection playerConnection = new ServiceConnection(){

        // Stores the service and repaints, restarts the blink if this playlist is paused, then
        // reconciles playlists and runs any pending autoplay.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Radio229784.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio229784.this.serviceBound = true;
            Radio229784.this.refreshPlayback();
            if (Radio229784.this.audioService != null && Radio229784.this.isCurrentlyPlaying() && Radio229784.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio229784.this.blinkTimer != null) {
                Radio229784.this.blinkTimer.start();
            }
            if (Radio229784.this.playlist != null && Radio229784.this.audioService != null) {
                Playlist audioPlaylist = Radio229784.this.audioService.getPlaylist();
                // If the service already holds an equivalent list, this screen adopts the
                // service's object so both share index and state. If the service has none or an
                // empty one, it is given this screen's list.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (Radio229784.this.playlist.isSameAs(audioPlaylist)) {
                        Radio229784.this.playlist = audioPlaylist;
                        Radio229784.this.audioService.playerType = 3;
                        Radio229784.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio229784.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    Radio229784.this.audioService.setPlaylist(Radio229784.this.playlist);
                    Radio229784.this.audioService.playerType = 3;
                    Radio229784.this.audioService.setAutoPlay(false);
                }
                // A pending autoPlayTrack wins over playFirst; both are cleared after use.
                if (Radio229784.this.autoPlayTrack >= 0) {
                    Radio229784.this.playTrack(Radio229784.this.autoPlayTrack);
                    Radio229784.this.autoPlayTrack = -1;
                    Radio229784.this.playFirst = false;
                } else if (Radio229784.this.playFirst) {
                    Radio229784.this.playTrack(0);
                    Radio229784.this.playFirst = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            Radio229784.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared audio_cache.dat first, then merges this screen's file into it,
            // and only then starts CacheSyncTask, so the sync sees the merged entries.
            Radio229784.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio229784.this.cacheBound = true;
            Radio229784.this.cacheService.selectFile("audio_cache.dat");
            Radio229784.this.cacheService.mergeFromFile("Radio229784_cache.dat");
            Radio229784.this.cacheSyncTask = new CacheSyncTask();
            Radio229784.this.cacheSyncTask.activity = Radio229784.this;
            Radio229784.this.cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            // With cacheService null, the context-menu cache actions start AudioCacheService with
            // intents instead of calling it.
            Radio229784.this.cacheBound = false;
            Radio229784.this.cacheService = null;
        }
    };
    /**
     * Each tick toggles the time text between visible and invisible. It is started while paused,
     * and stopped on other states and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        public void run() {
            if (Radio229784.this.timeCurrent != null) {
                if (Radio229784.this.blinkVisible) {
                    Radio229784.this.timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    Radio229784.this.timeCurrent.setVisibility(View.INVISIBLE);
                }
                Radio229784.this.blinkVisible = !Radio229784.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the position once per run and reschedules itself one second later only while the
     * service is playing, so the chain ends when playback stops. It posts on the seek bar when
     * present, else on the time text.
     */
    private Runnable progressRunnable = new Runnable(){

        public void run() {
            if (Radio229784.this.audioService != null) {
                int position;
                if (Radio229784.this.seekBar != null) {
                    position = Radio229784.this.audioService.getPosition();
                    if (position != -1) {
                        Radio229784.this.seekBar.setProgress(position);
                        Radio229784.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio229784.this.seekBar.setProgress(position);
                        Radio229784.this.setTimeText("0:00");
                    }
                    if (Radio229784.this.audioService.isPlaying()) {
                        Radio229784.this.seekBar.postDelayed(Radio229784.this.progressRunnable, 1000L);
                    }
                } else {
                    position = Radio229784.this.audioService.getPosition();
                    if (position != -1) {
                        Radio229784.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio229784.this.setTimeText("0:00");
                    }
                    if (Radio229784.this.audioService.isPlaying()) {
                        Radio229784.this.timeCurrent.postDelayed(Radio229784.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void startRingtoneSet(int requestCode, int trackIndex) {
        // Records the request, then checks storage write permission. Without it, a rationale
        // dialog or a direct permission request follows, using the request code so
        // onRequestPermissionsResult can match it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission((Context)this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener doClick = new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button and requests the permission. -2, the negative
                        // button, and any other value drop the pending request.
                        switch (which) {
                            case -2: {
                                Radio229784.this.pendingRequestCode = -1;
                                Radio229784.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio229784.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio229784.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Radio229784.this.pendingRequestCode = -1;
                                Radio229784.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener doCancel = new DialogInterface.OnCancelListener(){

                    public void onCancel(DialogInterface dialog) {
                        Radio229784.this.pendingRequestCode = -1;
                        Radio229784.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), doClick, doCancel);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // With permission granted, request codes 1, 2 and 3 become ringtone types 1, 2 and 4,
            // and the pending values are cleared.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int code, int trackIndex) {
        // Stores the request, then asks the user. The positive button opens the system
        // write-settings screen for this package with request code 50, and onActivityResult
        // resumes from there.
        this.pendingRequestCode = code;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener doClick = new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        Radio229784.this.pendingRequestCode = -1;
                        Radio229784.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                        Radio229784.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio229784.this.pendingRequestCode = -1;
                        Radio229784.this.pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener doCancel = new DialogInterface.OnCancelListener(){

            public void onCancel(DialogInterface dialog) {
                Radio229784.this.pendingRequestCode = -1;
                Radio229784.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), doClick, doCancel);
    }

    private boolean canWriteSettings() {
        boolean allow = false;
        // Below API 23 writing settings needs no runtime grant, so true is reported; from 23 on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= 23) {
            allow = Settings.System.canWrite((Context)this);
        } else {
            allow = true;
        }
        return allow;
    }

    private void showPermissionDialog(String desc, DialogInterface.OnClickListener doClick, DialogInterface.OnCancelListener doCancel) {
        // One listener serves both buttons and reads which to tell them apart; cancelling goes to
        // doCancel.
        android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder((Context)this).setMessage((CharSequence)desc).setPositiveButton(android.R.string.ok, doClick).setNegativeButton(android.R.string.cancel, doClick).setOnCancelListener(doCancel).create();
        dlg.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone requests from startRingtoneSet, and a first result of
        // 0 (PERMISSION_GRANTED) sets the sound. Pending values are cleared on every path,
        // including denial and other codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The task and pending item are cleared at once, and the dialog work is posted to the handler.
     * Only the exact object returned by TrackInfo2.empty() counts as no info.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            final TrackInfo2 trackInfo = info;
            final AudioItem trackItem = item;
            this.handler.post(new Runnable(){

                public void run() {
                    String shoutcast;
                    // The progress dialog is removed before the info dialog appears.
                    Radio229784.this.removeDialog(3);
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title Station and song title X make the dialog title
                        // Station, two line separators, then X. An empty song title leaves just
                        // Station.
                        Radio229784.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? trackItem.title + separator + separator + trackInfo.getSongTitle() : trackItem.title;
                        // A status of 0 shows offline and any other value online. Lines for
                        // current, peak and maximum listeners and for bitrate follow, one per
                        // line.
                        String status = Radio229784.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current = Radio229784.this.getString(R.string.metadata_current_listeners, new Object[]{trackInfo.currentListeners, trackInfo.uniqueListeners});
                        String peak = Radio229784.this.getString(R.string.metadata_peak_listeners, new Object[]{trackInfo.peakListeners});
                        String maxListeners = Radio229784.this.getString(R.string.metadata_max_listeners, new Object[]{trackInfo.maxListeners});
                        String bitrate = Radio229784.this.getString(R.string.metadata_bitrate, new Object[]{trackInfo.bitrate});
                        shoutcast = status + separator + current + separator + peak + separator + maxListeners + separator + bitrate;
                    } else {
                        Radio229784.this.trackInfoTitle = trackItem.title;
                        shoutcast = "";
                    }
                    Radio229784.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so their rows hide. The description comes
                    // from the playlist item, and the scroll resets to the top.
                    Radio229784.this.trackInfoArtist = "";
                    Radio229784.this.trackInfoAlbum = "";
                    Radio229784.this.trackInfoYear = "";
                    Radio229784.this.trackInfoDescription = trackItem.description;
                    Radio229784.this.trackInfoScrollY = 0;
                    Radio229784.this.showingTrackInfo = true;
                    Radio229784.this.showDialog(2);
                    Radio229784.this.isNewHtml(trackItem.uri);
                }
            });
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; others play through playTrack.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio229784.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the track position and the group id the action: 6 track info, 1
        // ringtone (only with a phone radio), 2 notification, 3 alarm, 4 share. An invalid index
        // gets no entries.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle((CharSequence)item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // Decodes the group id and position set by onCreateTrackContextMenu. An item id of -1
        // belongs to another menu and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroup = item.getGroupId();
        // An info request just records the item and shows dialog 3, whose onPrepareDialog starts
        // the fetch.
        if (itemGroup == 6) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    this.pendingTrackItem = trackItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (itemGroup) {
            // Ringtone, notification and alarm go straight to startRingtoneSet when settings are
            // writable, and through requestWriteSettings otherwise. A disallowed choice breaks out
            // of the switch and still returns true.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.startRingtoneSet(1, position);
                    } else {
                        this.requestWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.startRingtoneSet(2, position);
                    } else {
                        this.requestWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.startRingtoneSet(3, position);
                    } else {
                        this.requestWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            }
            // Share sends the text from getNowPlayingText. If the item or playlist is missing, a
            // toast is shown and the case breaks out of the switch.
            case 4: {
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            String text2 = this.getNowPlayingText(trackItem);
                            if (text2.length() == 0) {
                                text2 = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName((Context)this, this.appInfoCode)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text2);
                        } else {
                            Toast.makeText((Context)this, (int)R.string.error_could_not_get_selected_item, (int)1).show();
                        }
                    } else {
                        Toast.makeText((Context)this, (int)R.string.error_no_playlist, (int)1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download then play: a PLAY intent for this track carries the playlist id, the
            // manager prefix, the title and a PendingIntent that reloads the saved playlist. It is
            // wrapped in a PendingIntent handed to the cache. Each PendingIntent gets its own code
            // from RequestCodes.next, so one does not replace another.
            case 11: {
                AudioItem trackItem;
                if (this.playlist != null && (trackItem = this.playlist.getItem(position)) != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    int startAction = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String trackTitle = trackItem.title;
                    Intent playIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY", null, (Context)this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX", Radio229784_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Radio229784_PlaylistManager.createLoadIntent((Context)this, "Radio229784_playlist.json");
                    playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService((Context)this, startAction, playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service gets the call directly. Otherwise a DOWNLOAD
                        // intent starts AudioCacheService with the same autoplay PendingIntent.
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(trackItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(downloadIntent);
                        }
                        Radio229784.getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText((Context)this, (int)R.string.error_unable_to_start_audio_service, (int)1).show();
                    return true;
                }
                break;
            }
            // Queues a download without autoplay, either by a direct call or by an intent, as
            // above.
            case 12: {
                AudioItem trackItem;
                if (this.playlist != null && (trackItem = this.playlist.getItem(position)) != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    if (this.cacheService != null) {
                        this.cacheService.enqueueDownload(trackItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                    return true;
                }
                break;
            }
            // Cancelling needs a bound cache service; with none, the case breaks out and still
            // returns true.
            case 13: {
                AudioItem trackItem;
                if (this.playlist != null && this.cacheService != null && (trackItem = this.playlist.getItem(position)) != null) {
                    this.cacheService.cancelDownload(trackItem.uri);
                    return true;
                }
                break;
            }
            // Both groups simply play the track.
            case 14: 
            case 15: {
                this.playTrack(position);
                Radio229784.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop apply only when the position is the service's current track on this
            // playlist.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                break;
            }
            // Resets stored progress to 0, and for the service's current track resets playback as
            // well. Rows repaint only when something changed and the adapter exists.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean invalidate = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        }
                        invalidate = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                        invalidate = true;
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, by a direct call when bound or by a DELETE intent
            // otherwise.
            case 19: {
                AudioItem trackItem;
                if (this.playlist != null && (trackItem = this.playlist.getItem(position)) != null) {
                    if (this.cacheService != null) {
                        this.cacheService.deleteItem(trackItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", trackItem.uri);
                        this.startService(deleteIntent);
                    }
                    return true;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Cases that break out of the switch still report the item as consumed.
        return true;
    }

    private void setRingtone(int position, int type) {
        // Needs external storage in state mounted and a valid playlist item. Live streams are
        // refused, and type 1 (ringtone) is refused without a phone radio. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type. Each refusal shows a
        // toast naming the kind of sound.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneLabel(type)}), (int)1).show();
                    } else if (!this.hasPhoneService() && type == 1) {
                        Toast.makeText((Context)this, (int)R.string.unable_to_set_ringtone_on_wifi, (int)1).show();
                    } else {
                        Intent setToIntent = new Intent((Context)this, SetRingtoneService.class);
                        setToIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", item);
                        setToIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setToIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setToIntent);
                    }
                } else {
                    Toast.makeText((Context)this, (int)R.string.error_could_not_get_selected_item, (int)1).show();
                }
            } else {
                Toast.makeText((Context)this, (int)R.string.error_no_playlist, (int)1).show();
            }
        } else {
            Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneLabel(type)}), (int)1).show();
        }
    }

    private String getRingtoneLabel(int type) {
        int desc = 0;
        // Only types 1, 2 and 4 have labels; any other throws IllegalArgumentException. Request
        // code 3 must therefore be mapped to type 4 before it reaches here.
        switch (type) {
            case 1: {
                desc = R.string.ringtone;
                break;
            }
            case 2: {
                desc = R.string.notification_sound;
                break;
            }
            case 4: {
                desc = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(desc);
    }

    private static String getEventName() {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasPhoneService() {
        // Without a TelephonyManager a phone is assumed. Otherwise phone type 0 (PHONE_TYPE_NONE)
        // means there is no phone radio.
        boolean allowed = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        if (manager != null) {
            allowed = manager.getPhoneType() != 0;
        }
        return allowed;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON file, passing maxAge in milliseconds. The
        // outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.action.LOAD", null, (Context)this, Radio229784_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229784_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.action.SAVE", null, (Context)this, Radio229784_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229784_playlist.json");
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // SAVE intent starts the service.
        Radio229784_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void expandPlaylist() {
        // Builds an empty base playlist with the same path, id and modes as the fixed resource
        // playlist. It asks the manager to expand that playlist from the four resource arrays and
        // to save it afterwards.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio229784_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder((Context)this);
        builder.path = "Radio229784/radio_playlist_790927_260045_229784";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist base = builder.build();
        Radio229784_PlaylistManager.setCurrentPlaylist(base);
        expandIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229784_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229784_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229784_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229784_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229784_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        this.showRefresh();
    }

    // Hands the new playlist to the audio service, keeping the current track position when the service already holds the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service with no playlist yet is
        // simply handed the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                // Callers set this.playlist to newPlaylist first. If the service's list differs
                // from it and is not the same playlist by isSameAs, the service is left untouched.
                if (!oldPlaylist.isEqualTo((Object)this.playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by uri, giving -1 if absent.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem oldTrack = this.audioService.getCurrentItem();
                        if (oldTrack != null) {
                            index = newPlaylist.indexOf(oldTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(oldTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new playlist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so that the new list reports the same
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the manager's results: a new list replaces the playlist, is reconciled with
            // the service, and is redrawn.
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameContent is computed before the playlist is replaced. It is true when the
                // service has no list or holds the same one as the old screen playlist, and it
                // also implies that audioService is non-null.
                boolean sameContent = false;
                if (Radio229784.this.audioService != null && (Radio229784.this.audioService.getPlaylist() == null || Radio229784.this.audioService.getPlaylist().isSameAs(Radio229784.this.playlist))) {
                    sameContent = true;
                }
                // Loaded lists always get repeat OFF and the shuffle mode from getShuffleMode,
                // which is read before the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio229784.this.getShuffleMode();
                Playlist loadedList = Radio229784_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Radio229784.this.playlist = loadedList;
                    Radio229784.this.playlist.repeatMode = repeatMode;
                    Radio229784.this.playlist.shuffleMode = shuffleMode;
                    Radio229784.this.syncServicePlaylist(Radio229784.this.playlist);
                    Radio229784.this.refreshList();
                    // The loaded list is written back through savePlaylist straight away.
                    Radio229784.this.savePlaylist();
                    if (sameContent) {
                        Radio229784.this.audioService.setPlaylist(Radio229784.this.playlist);
                        Radio229784.this.audioService.playerType = 3;
                    }
                    Radio229784.this.refreshPlayback();
                    // Restarts the blink if the adopted list is paused in the service.
                    if (Radio229784.this.audioService != null && Radio229784.this.isCurrentlyPlaying() && Radio229784.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio229784.this.blinkTimer != null) {
                        Radio229784.this.blinkTimer.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources.
                Radio229784.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded lists are applied like loaded ones but not saved here, since
                // expandPlaylist asked the manager to save after expanding. The spinner is hidden
                // even when no list came back.
                boolean sameContent = false;
                if (Radio229784.this.audioService != null && (Radio229784.this.audioService.getPlaylist() == null || Radio229784.this.audioService.getPlaylist().isSameAs(Radio229784.this.playlist))) {
                    sameContent = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio229784.this.getShuffleMode();
                Playlist loadedList = Radio229784_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Radio229784.this.playlist = loadedList;
                    Radio229784.this.playlist.repeatMode = repeatMode;
                    Radio229784.this.playlist.shuffleMode = shuffleMode;
                    Radio229784.this.syncServicePlaylist(Radio229784.this.playlist);
                    Radio229784.this.refreshList();
                    if (sameContent) {
                        Radio229784.this.audioService.setPlaylist(Radio229784.this.playlist);
                        Radio229784.this.audioService.playerType = 3;
                    }
                }
                Radio229784.this.hideRefresh();
            } else if (!"net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app790927.Radio229784.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // PlaylistStatus.valueOf throws if the STATUS extra is not a constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio229784.this.hideRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Mirrors service broadcasts into the controls, but only while the service holds this
            // playlist.
            if (!Radio229784.this.isCurrentlyPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                // Stopped resets the seek bar, time and title. Preparing and Playing show the
                // pause button and stop the blink. Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        if (Radio229784.this.seekBar == null) {
                            Radio229784.this.seekBar = (SeekBar) Radio229784.this.findViewById(R.id.seekbar);
                        }
                        if (Radio229784.this.seekBar != null) {
                            Radio229784.this.seekBar.setProgress(0);
                        }
                        Radio229784.this.setTimeText("0:00");
                        Radio229784.this.updateControls(false);
                        if (Radio229784.this.blinkTimer != null && Radio229784.this.timeCurrent != null) {
                            Radio229784.this.blinkTimer.stop();
                            Radio229784.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (Radio229784.this.statusText != null && !Radio229784.this.statusText.equals(Radio229784.this.getString(R.string.no_track))) {
                            Radio229784.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (Radio229784.this.audioService != null) {
                            Radio229784.this.setTrackTitle(Radio229784.this.audioService.getNowPlayingText());
                        }
                        Radio229784.this.updateControls(true);
                        if (Radio229784.this.blinkTimer != null && Radio229784.this.timeCurrent != null) {
                            Radio229784.this.blinkTimer.stop();
                            Radio229784.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (Radio229784.this.seekBar != null) {
                            Radio229784.this.seekBar.setProgress(0);
                        }
                        Radio229784.this.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Radio229784.this.refreshPlayback();
                        Radio229784.this.updateControls(true);
                        if (Radio229784.this.blinkTimer != null && Radio229784.this.timeCurrent != null) {
                            Radio229784.this.blinkTimer.stop();
                            Radio229784.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        Radio229784.this.updateControls(false);
                        if (Radio229784.this.blinkTimer != null) {
                            Radio229784.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows repaint after every state change so the adapter re-reads each track.
                RecyclerView.Adapter n = Radio229784.this.recyclerView.getAdapter();
                if (n != null) {
                    n.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio229784.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    Radio229784.this.seekBar.setProgress(position);
                    Radio229784.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    Radio229784.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text while stopped blanks
                // the title, unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = Radio229784.this.getString(R.string.no_track);
                } else if (Radio229784.this.audioService != null && Radio229784.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio229784.this.statusText != null && !Radio229784.this.statusText.equals(Radio229784.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio229784.this.setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                String text = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (text != null) {
                    Radio229784.this.setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback, off the main thread, then repaints the list if any entry changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it.
         */
        Radio229784 activity;

        @Override
        protected final Object doInBackground(Object ... params) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            if (playlist != null && this.activity.cacheService != null) {
                // A kept or downloaded file is only treated as usable while the cached file exists
                // on disk. Re-queuing downloads needs NetworkState.isOnline.
                boolean allowDownloading = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    boolean currentTrack = playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // item, and later checks also require currentTrack.
                    AudioItem playTrack = currentTrack ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    // The loop stops early once cancelled, as onStop does.
                    for (int trackIndex = 0; trackIndex < numTracks && !this.isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean playing = item.isSameAs(playTrack);
                        if (this.activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            // A cached entry whose file name is empty or whose file is missing
                            // loses its cached flag. A DOWNLOADED entry is marked cached when its
                            // file exists and reset to NONE when it does not; either way this
                            // counts as a change.
                            if (cacheItem.cached) {
                                boolean keep = false;
                                if (this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    keep = true;
                                }
                                if (!keep) {
                                    this.activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keep = false;
                                if (this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    keep = true;
                                }
                                if (keep) {
                                    this.activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries are re-queued only when online and when the item is
                            // downloadable and not live. PLAYING or STREAMING entries become
                            // STOPPED unless they belong to the service's current track.
                            if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentTrack || !playing)) {
                                this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track then gets STREAMING or PLAYING while
                        // playing, or PAUSED while paused; other states leave it unchanged.
                        if (!currentTrack) continue;
                        if (!playing) continue;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                            continue;
                        }
                        if (!this.activity.audioService.isPaused()) continue;
                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                } else {
                    // Without a service only the file checks run; play states and queued downloads
                    // are left as they are.
                    int numTracks = playlist.size();
                    for (int trackIndex = 0; trackIndex < numTracks && !this.isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (!this.activity.cacheService.hasItem(uri)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                            boolean keep = false;
                            if (this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                keep = true;
                            }
                            if (keep) continue;
                            this.activity.cacheService.setItemFlag(uri, false);
                            changed = true;
                            continue;
                        }
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                        boolean keep = false;
                        if (this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                            keep = true;
                        }
                        if (keep) {
                            this.activity.cacheService.setItemFlag(uri, true);
                        } else {
                            this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            // The adapter is refreshed only after an uncancelled run that changed something.
            // Example: one DOWNLOADED entry with its file present sets the cached flag, so the
            // list repaints.
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
