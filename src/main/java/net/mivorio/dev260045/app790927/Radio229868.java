/*
 * Activity that lists audio tracks defined by resource arrays and plays them through a bound
 * AudioService, with play, pause, stop, prev/next, shuffle and repeat controls. onCreate either
 * builds the playlist straight from the arrays or asks Radio229868_PlaylistManager to load or
 * expand it, and the manager's broadcasts later swap in the finished playlist. onStart binds
 * AudioService and AudioCacheService and registers local broadcast receivers; onStop saves,
 * unbinds and unregisters them, so every service-dependent path must tolerate a null service. The
 * audio connection hands this activity's playlist to the service and runs any pending auto-play,
 * while AudioServiceReceiver keeps the title, time, seek bar and buttons in step with playback.
 * Track details use managed dialogs filled by background info tasks, and setting a ringtone passes
 * through storage and write-settings permission prompts whose pending state lives in two fields.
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
 * The activity is its own click listener for the control buttons and receives row clicks and
 * context-menu building from PlaylistAdapter.
 */
public class Radio229868 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Texts shown in the track details dialog: showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the details dialog should be on screen; the dialog's OK and cancel handlers clear
     * it, and in onCreate a true value forces a fresh playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the details dialog, read from its scroll view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; it must be set before DIALOG_GETTING_TRACK_INFO is shown,
     * because onPrepareDialog removes the progress dialog straight away when it is null.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it;
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch came back empty; isNewHtml compares against it
     * so a repeated request for the same stream shows empty info at once instead of starting
     * another network task.
     */
    volatile String lastBadHtml;
    /**
     * Ids for the managed dialogs, shared by showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_DETAILS = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Both statics are set only in the static initializer; parentChecker serves isParentReachable.
     */
    private static boolean defaultOn;
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Created and started in the cache service connection callback and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private int swatchColor;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameRes; it then picks the app name used in
     * fallback share text.
     */
    int themeIndex;
    /**
     * Together with pendingRingtoneType, holds a ringtone request that is waiting on a permission
     * dialog or the system settings screen; -1 in either means nothing is pending. Codes 1, 2 and
     * 3 map to ringtone types 1, 2 and 4.
     */
    private int permissionRequestCode;
    /**
     * Although named as a type, this holds the playlist index of the chosen track, since the
     * context menu passes its item id here and setRingtone receives it as the position.
     */
    private int pendingRingtoneType;
    /**
     * Both service references arrive through the ServiceConnection callbacks and stay null until
     * the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate; playTrack and several handlers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Root view of the details dialog, inflated once in onCreateDialog and filled again in each
     * onPrepareDialog.
     */
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * These views are looked up lazily by findViewById; onStop and playTrack set some of them back
     * to null so that the next access finds them again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Built synchronously in onCreate for non-expandable lists, otherwise replaced by
     * PlaylistManagerReceiver; it may be the same instance the service holds.
     */
    private Playlist playlist;
    private CacheHelper playlistLoader;
    /**
     * Refresh menu item when the menu has one; startRefreshAnimation and stopRefreshAnimation
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean progressRequested;
    /**
     * Whether the refresh menu item is kept; onCreate sets it when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes from resources that Radio229868_PlaylistManager must load or
     * expand; it controls loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Last title text given to setTrackTitle, kept even while the view is missing and saved in the
     * instance bundle.
     */
    private String statusText;
    private PlayerType playerType;
    /**
     * serviceBindRequested marks a bind already issued but not yet connected, so onStart binds
     * only once and onStop unbinds if either flag is set.
     */
    private boolean serviceBound;
    /**
     * Set from the bindService return value in onStart and cleared by onStop or a disconnect.
     */
    private boolean cacheBound;
    private boolean serviceBindRequested;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once by the connection callback or updateList.
     */
    private int autoPlayTrack;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are ready; cleared
     * after it is handled.
     */
    private boolean autoPlayPending;
    /**
     * These flags decide which context-menu entries exist and whether their selections act; with
     * these defaults only sharing is on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * One Toast is reused so that each new message replaces the text of the one already showing.
     */
    private Toast toast;
    /**
     * Current phase of the blinking time text; each BlinkTimer tick shows or hides the view and
     * flips this.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; info
     * callbacks go through it before touching dialogs.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation;
    /**
     * applyThemeColors replaces primaryColor and secondaryColor; these initial values remain only
     * when no explicit colour is given and the toolbar theme attribute does not resolve.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it, so only in-process
     * local broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Connection callbacks are built in the constructor so they capture this activity instance.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the blinking of the time text while playback is paused.
     */
    private BlinkTimer blinkScheduler;
    /**
     * Self-reposting one-second tick that refreshes the time text and seek bar while the service
     * is playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets field defaults and builds the anonymous callbacks; the -1 values mean that no theme
     * index, permission request, auto-play track or rotation is known yet.
     */
    public Radio229868() {
        this.themeIndex = -1;
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Later code checks audioService for null, so a connection whose serviceRef yields
                // null leaves the activity treated as having no service.
                Radio229868.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio229868.this.serviceBound = true;
                // updatePlaybackUi returns at once unless the service's playlist is this one, so a
                // service busy with another playlist leaves the controls alone.
                Radio229868.this.updatePlaybackUi();
                // A service already paused on this playlist makes the time text blink straight
                // away, matching what the Paused broadcast does.
                if (Radio229868.this.audioService != null && Radio229868.this.isPlaylistActive() && Radio229868.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio229868.this.startBlinking();
                }
                // An expandable playlist may still be loading here; PlaylistManagerReceiver then
                // syncs it with the service when it arrives.
                if (Radio229868.this.playlist == null || Radio229868.this.audioService == null) {
                    return;
                }
                final Playlist servicePlaylist = Radio229868.this.audioService.getPlaylist();
                // A service with a non-empty playlist is adopted only when it holds the same
                // playlist, so both share one instance with its current index and state; a
                // different playlist in the service is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio229868.this.playlist.isSameAs(servicePlaylist)) {
                        Radio229868.this.playlist = servicePlaylist;
                        Radio229868.this.audioService.playerType = 3;
                        Radio229868.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio229868.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is handed this activity's list
                    // without starting playback.
                    Radio229868.this.audioService.setPlaylist(Radio229868.this.playlist);
                    Radio229868.this.audioService.playerType = 3;
                    Radio229868.this.audioService.setAutoPlay(false);
                }
                // An explicit auto-play track wins over autoPlayPending, and both are cleared so
                // that auto-play happens at most once per launch.
                if (Radio229868.this.autoPlayTrack >= 0) {
                    Radio229868.this.playTrack(Radio229868.this.autoPlayTrack);
                    Radio229868.this.autoPlayTrack = -1;
                    Radio229868.this.autoPlayPending = false;
                    return;
                }
                // With no explicit track, a pending auto-play starts at index 0.
                if (Radio229868.this.autoPlayPending) {
                    Radio229868.this.playTrack(0);
                    Radio229868.this.autoPlayPending = false;
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; the audioService reference stays, so later calls still
                // go to the old object.
                Radio229868.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Reaching this callback means the bind succeeded, so cacheBound is set again
                // here.
                Radio229868.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio229868.this.cacheBound = true;
                // Selects the shared cache file and then merges this activity's own cache file
                // into it, before the sync task begins reading items.
                Radio229868.this.audioCacheService.selectFile("audio_cache.dat");
                Radio229868.this.audioCacheService.mergeFromFile("Radio229868_cache.dat");
                // The task reads activity fields from its background thread, so activity must be
                // assigned before execute.
                Radio229868.this.cacheTask = new CacheSyncTask();
                Radio229868.this.cacheTask.activity = Radio229868.this;
                Radio229868.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio229868.this.cacheBound = false;
                // Disconnection also drops playlistLoader along with the bound flag.
                Radio229868.this.playlistLoader = null;
            }
        };
        // Each tick alternates the time text: with blinkOn false the view is hidden and the flag
        // becomes true, and the next tick shows it again.
        this.blinkScheduler = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The tick does nothing while the time view has not been looked up.
                if (Radio229868.this.currentTimeView != null) {
                    if (Radio229868.this.blinkOn) {
                        Radio229868.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio229868.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio229868.this.blinkOn = !Radio229868.this.blinkOn;
                }
            }
        });
        // Position -1 shows "0:00". The runnable reposts itself only while the service reports
        // playing, so a pause or stop ends the loop after the current tick.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // No service means no position to show and no repost.
                if (Radio229868.this.audioService == null) {
                    return;
                }
                if (Radio229868.this.seekBar != null) {
                    final int position = Radio229868.this.audioService.getPosition();
                    // The seek bar branch also receives -1 when the position is unknown, along
                    // with the "0:00" text.
                    if (position != -1) {
                        Radio229868.this.seekBar.setProgress(position);
                        Radio229868.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio229868.this.seekBar.setProgress(position);
                        Radio229868.this.setTimeText("0:00");
                    }
                    // The repost uses the seek bar as the poster when it exists, otherwise the
                    // time view.
                    if (Radio229868.this.audioService.isPlaying()) {
                        Radio229868.this.seekBar.postDelayed(Radio229868.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is refreshed.
                final int position2 = Radio229868.this.audioService.getPosition();
                if (position2 != -1) {
                    Radio229868.this.setTimeText(TimeFormatter.format(position2));
                } else {
                    Radio229868.this.setTimeText("0:00");
                }
                if (Radio229868.this.audioService.isPlaying()) {
                    Radio229868.this.currentTimeView.postDelayed(Radio229868.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Builds the "listening to" sentence for sharing. For title "Song", artist "A", no album and
     * year "1999" the core is "Song (A, 1999)"; a remote item appends a space and its uri, and an
     * item without a title falls back to its uri alone.
     */
    private String getTrackDescription(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String string = title + " (";
                    if (hasArtist) {
                        string = string + artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasAlbum) {
                        string = string + album;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasYear) {
                        string = string + year;
                    }
                    title = string + ")";
                }
                // Remote items carry their uri, with a separating space only when the title text
                // is non-empty.
                if (audioItem.isRemote()) {
                    String string4 = title;
                    if (title.length() > 0) {
                        string4 = title + " ";
                    }
                    s = string4 + audioItem.uri;
                } else {
                    s = title;
                }
            } else {
                // An untitled item with no uri leaves the text empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        // Even an empty core is wrapped in the listening_to string, so the result is never the
        // empty string itself.
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. When not granted it either explains
     * first or asks directly, and onRequestPermissionsResult finishes with the same code; when
     * granted it sets the ringtone now and clears the pending request.
     */
    private void setRingtoneWithPermission(final int permissionRequestCode, final int pendingRingtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) for a granted permission.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the message dialog comes first and
            // the request happens only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // The one listener serves both buttons: -2 is the negative button and -1
                        // the positive one, following DialogInterface's button constants. Anything
                        // other than OK drops the pending request.
                        switch (n) {
                            case -2: {
                                Radio229868.this.permissionRequestCode = -1;
                                Radio229868.this.pendingRingtoneType = -1;
                                return;
                            }
                            case -1: {
                                // The request code is read from the field so it comes back
                                // unchanged in onRequestPermissionsResult, where it picks the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio229868.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio229868.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Radio229868.this.permissionRequestCode = -1;
                                Radio229868.this.pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio229868.this.permissionRequestCode = -1;
                        Radio229868.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // The pending fields stay set here because the permission result is delivered later.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; any other code sets nothing
        // but still clears the pending request.
        switch (permissionRequestCode) {
            case 1: {
                this.setRingtone(pendingRingtoneType, 1);
                break;
            }
            case 2: {
                this.setRingtone(pendingRingtoneType, 2);
                break;
            }
            case 3: {
                this.setRingtone(pendingRingtoneType, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Clearing here means a finished request cannot be replayed by onActivityResult.
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Used when the app cannot modify system settings. After the user agrees, the system
     * write-settings screen opens with request code 50, and onActivityResult checks again and
     * continues into setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int pendingRingtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2: {
                        Radio229868.this.permissionRequestCode = -1;
                        Radio229868.this.pendingRingtoneType = -1;
                        return;
                    }
                    case -1: {
                        // The package: uri opens the settings screen for this app's own package
                        // rather than the general list.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                        // Request code 50 is the value onActivityResult tests for.
                        Radio229868.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio229868.this.permissionRequestCode = -1;
                        Radio229868.this.pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio229868.this.permissionRequestCode = -1;
                Radio229868.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * position is a track index and ringtoneType a ringtone type (1, 2 or 4). It refuses when
     * external storage isn't mounted, for live streams, and for type 1 on devices without
     * telephony. Otherwise it hands the item, its folder and the type to SetRingtoneService.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            // An out-of-range index yields a null item and ends in the "could not get selected
            // item" toast.
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist folder and the type;
                // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 have labels; any other value throws IllegalArgumentException, so callers
     * must pass one of the three type values.
     */
    private String getRingtoneLabel(final int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio229868_PlaylistManager to rebuild the playlist from the resource arrays. The
     * playlist template travels through setSharedPlaylist while the intent carries the array ids,
     * and the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio229868_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio229868/radio_playlist_790927_260045_229868";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        // The template must be placed in the shared slot before the service starts.
        Radio229868_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        // The four extras name the parallel arrays of files, titles, descriptions and track types,
        // in the same order onCreate passes them to fromResources.
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229868_track_files);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229868_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229868_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229868_track_types);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229868_playlist.json");
        // With this flag the expanded list is saved to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh item stays spinning until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // stops it.
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll row, and then runs any
     * pending auto-play once both playlist and service exist.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and reused afterwards, with only its playlist
        // swapped.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio229868));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // "listIndex" is the first fully visible row stored by savePlaybackState.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a service the auto-play flags stay set, so the connection callback
        // can handle them later.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Auto-play only starts when the service is stopped, or paused on a different playlist, so
        // ongoing playback of this playlist is not restarted.
        if (this.autoPlayTrack >= 0) {
            final boolean a = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Example: service paused on this same playlist leaves the track alone; service paused
            // on another playlist switches to autoPlayTrack.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                this.playTrack(this.autoPlayTrack);
            }
            // The requested track is consumed even if it was not played.
            this.autoPlayTrack = -1;
        } else {
            // Neither an explicit track nor a pending auto-play means there is nothing more to do.
            if (!this.autoPlayPending) {
                return;
            }
            final boolean a2 = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
                this.playTrack(0);
            }
        }
        // Reached only after a pending auto-play has been considered.
        this.autoPlayPending = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat choices, separate from the
     * per-activity file returned by getPreferences.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: stored PLAYLIST_MODE, then the playlist's mode, then the service's, then
     * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        final String stored = appPreferences != null ? appPreferences.getString("PLAYLIST_MODE", null) : null;
        // A missing preference yields null here and falls through to the other sources.
        final Playlist.ShuffleMode random = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (random != null) {
            return random;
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
     * Sets the mode on this playlist and the service's playlist (possibly the same object), stores
     * it under PLAYLIST_MODE, and shows the message only when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            // Changing both objects keeps them in agreement when the service holds a separate
            // instance.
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
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the value on its next call.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Repeat mode goes through the service setter and onto this playlist, and is stored under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Looks the view up on first use and ignores the text when the layout has no time view.
     */
    private void setTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored before the view lookup, so it is saved and restored even when the view is
     * missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Marks index n current, hands the playlist to the service and sends its play action with
     * TRACK_INDEX n. Nothing is played unless the adapter returns an item and the service exists.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        // The item comes from the adapter, so the adapter must already exist; updateList creates
        // it.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(n);
        } else {
            item = null;
        }
        // A service that is still null makes the click do nothing beyond moving the playlist's
        // current index.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing the title view makes updatePlaybackUi look it up again and refresh the
            // now-playing text.
            this.trackTitleView = null;
            // After a disconnect the same play intent is used to bind again, and the connection
            // callback updates the UI.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only while the service plays this
     * activity's playlist.
     */
    private void updatePlaybackUi() {
        if (this.audioService == null || !this.isPlaylistActive()) {
            return;
        }
        // The title is set only when the title view has not been found yet, which is true after
        // onStop, after playTrack and before the first lookup.
        if (this.audioService.hasTrack()) {
            // setTrackTitle looks the view up itself, so once this runs later calls skip it until
            // the view reference is cleared again.
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            if (position != -1) {
                this.setTimeText(TimeFormatter.format(position));
            } else {
                this.setTimeText("0:00");
            }
            // While playing, the progress tick is scheduled one second ahead and then keeps
            // reposting itself.
            if (this.audioService.isPlaying() && this.currentTimeView != null) {
                this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.setTimeText("0:00");
        }
        this.updatePlayButtons(this.audioService.isPlaying());
    }

    /**
     * Play and pause are exclusive: pause is visible only when playing and the playlist is the
     * service's; otherwise play is.
     */
    private void updatePlayButtons(final boolean playing) {
        // Example: a service playing another playlist still shows the play button here.
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the first fully visible row, the playback state and the current track index in the
     * per-activity preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, and it is stored as row 0.
        int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (findFirstCompletelyVisibleItemPosition == -1) {
            findFirstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                if (this.playlist != null) {
                    // Playback fields are written only when a playlist exists; the scroll row is
                    // written regardless.
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than n milliseconds;
     * onCreate and onRestart pass 86400000 (24 hours), or 0 while the details dialog state is
     * being restored.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.action.LOAD", null, this, Radio229868_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229868_playlist.json");
        // A PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver expand the playlist instead.
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Saves the current playlist to the JSON file, passing the playlist through the shared slot
     * rather than the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.action.SAVE", null, this, Radio229868_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229868_playlist.json");
        // The slot must hold the playlist before the service starts, as in expandPlaylist.
        Radio229868_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * True only when the service exists and its playlist is the same playlist as this one; most UI
     * updates and receivers check this first.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, such as a tablet without a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path for it exists on disk.
     */
    private boolean isCachedFile(final String s) {
        return this.audioCacheService != null && s != null && s.length() > 0 && new File(this.audioCacheService.getItemPath(s)).exists();
    }

    // Hands the freshly loaded playlist to the service, carrying over the current track and state.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service, or with a null list, nothing is handed over.
        if (this.audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.init();
            // If the service's list equals this activity's current list, only the playback state
            // is copied before the handover.
            if (!servicePlaylist.isEqualTo(this.playlist)) {
                // A service on a different playlist is left alone and the new list is not handed
                // over.
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's index is kept when it still points at the item being played;
                // otherwise the item is looked up in the new list, first by item and then by uri.
                int index = servicePlaylist.getCurrentIndex();
                // Example: the service's index 5 no longer matches its current item, so the new
                // list is searched and that item, found at index 2, becomes current.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOf(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index that is not found (-1) leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state so row indicators show the
            // right state.
            newPlaylist.playbackState = this.audioService.getState();
        }
        // Reached also when the service had no playlist, which then receives the new one directly.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 3;
    }

    /**
     * Starts the blink ticks; blinking stops again in stopBlinking or onDestroy.
     */
    private void startBlinking() {
        if (this.blinkScheduler != null) {
            this.blinkScheduler.start();
        }
    }

    /**
     * Stopping also forces the time view visible, so blinking never leaves it hidden; nothing
     * happens before the view has been found.
     */
    private void stopBlinking() {
        if (this.blinkScheduler != null && this.currentTimeView != null) {
            this.blinkScheduler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00", looking up the seek bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Result callback for all info tasks. Task and item are cleared first, then the progress
     * dialog is swapped for the details dialog on the handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        // With trackInfoItem null, a later onPrepareDialog for the progress dialog removes it
        // instead of starting another fetch.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler == null) {
            return;
        }
        // Dialog and field work is posted to the handler so it runs on the thread that built the
        // activity.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                Radio229868.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                String trackInfoShoutcast;
                // Both null info and the shared empty instance fall back to the item's own title
                // and no stream statistics.
                if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                    final String property = System.getProperty("line.separator");
                    if (trackInfo2.getSongTitle().length() > 0) {
                        // Example: item "Station" with song "Song" becomes "Station", two line
                        // breaks, then "Song".
                        Radio229868.this.trackInfoTitle = audioItem.title + property + property + trackInfo2.getSongTitle();
                    } else {
                        Radio229868.this.trackInfoTitle = audioItem.title;
                    }
                    // A non-zero status selects the online text; the listener, peak, maximum and
                    // bitrate lines follow, each on its own line.
                    trackInfoShoutcast = Radio229868.this.getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + property + Radio229868.this.getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners)
                            + property + Radio229868.this.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners)
                            + property + Radio229868.this.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners)
                            + property + Radio229868.this.getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                } else {
                    Radio229868.this.trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                Radio229868.this.trackInfoShoutcast = trackInfoShoutcast;
                // Artist, album and year are always emptied here, so onPrepareDialog hides those
                // sections for track info shown this way.
                Radio229868.this.trackInfoArtist = "";
                Radio229868.this.trackInfoAlbum = "";
                Radio229868.this.trackInfoYear = "";
                Radio229868.this.trackInfoDescription = audioItem.description;
                Radio229868.this.trackInfoScrollY = 0;
                Radio229868.this.showingTrackInfo = true;
                Radio229868.this.showDialog(DIALOG_TRACK_DETAILS);
                // An empty result for a live stream records its uri, so isNewHtml skips the
                // network fetch the next time the same stream is asked for.
                if (audioItem.type.isLiveStream() && (trackInfo2 == null || trackInfo2 == TrackInfo2.empty())) {
                    Radio229868.this.lastBadHtml = audioItem.uri;
                }
            }
        });
    }

    /**
     * A null uri counts as not new, which leads straight to empty info.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        // The toast is created once and only its text changes afterwards.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * If the menu item does not exist yet, only progressRequested is recorded; onCreateOptionsMenu
     * starts the animation when refreshNeeded keeps the item.
     */
    private void startRefreshAnimation() {
        boolean progressRequested = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressRequested = false;
        }
        this.progressRequested = progressRequested;
    }

    /**
     * Also clears the recorded request so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRequested = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services and registers the three local receivers; each step is guarded so that
     * repeated starts without a stop do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind is skipped while a bind request is already pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 3 matches the playerType value set everywhere else in this class.
            intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound reflects whether bindService accepted the request.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers exist only between onStart and onStop, so broadcasts sent while stopped are
        // not seen here.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
            // The DEFAULT category is added so intents that carry it still match the filter.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Called last so a service that is already connected updates the controls at once.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
     * both services and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding.
        if (this.playlistExpandable && !Radio229868_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync task works on the cache service, which is unbound a few steps later.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A pending but unconnected bind is also unbound, and both flags are reset so onStart can
        // bind again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing these views forces fresh lookups after the next start, and lets
        // updatePlaybackUi set the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Saving here covers the case where the activity is killed without reaching onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist, reads the manager's stored status: EXPANDED runs expansion
     * again, SAVED reloads the file with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built in memory and need nothing here.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio229868_PlaylistManager.readStatus(this);
            // AdManager.refresh runs before the status is read.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels the info task and stops the blinker before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        // blinkScheduler is never null here because the constructor always creates it.
        this.blinkScheduler.stop();
        super.onDestroy();
    }

    /**
     * A delayed ad load also fills the content ad area of this layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Shuffle items, unhandled items and repeat items without a
     * playlist fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            // This menu entry only shows the "no current track" message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            // The scroll row and playback state are saved before the list is rebuilt.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            // Repeat changes are accepted only when a playlist exists; no toast is shown from the
            // menu.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            // Share text comes from the service's now-playing text when it has a track, with the
            // uri appended for remote items; otherwise from this playlist's current item;
            // otherwise it names the app.
            case R.id.share: {
                String string2 = "";
                // This branch uses the service's current track even when that track belongs to
                // another playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The "no track" text is not shared, so the share text stays empty and may
                    // fall back to the app name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        string2 = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        String string = string2;
                        if (string2.length() > 0) {
                            string = string2 + " ";
                        }
                        string2 = string + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Used only when the playlist has a current index.
                    string2 = this.getTrackDescription(this.playlist.getCurrentItem());
                }
                String string3 = string2;
                // Empty text is replaced by a sentence that names the app.
                if (string2.length() == 0) {
                    string3 = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string3);
                this.startActivity(intent);
                b = true;
                break;
            }
            // Shuffle changes return false so the superclass also sees the selection.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            // The stop action goes to the service as an intent rather than a direct call.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        // Unhandled items reach the superclass.
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // If permission is still refused, the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both fields must still be set, so a request already cleared by a dialog button
                // is not replayed.
                if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prepares views, restores saved state, reads the auto-play extra, and then either builds the
     * playlist now or waits for the playlist manager's broadcasts.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart, which registers receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio229868_activity_title);
        // The control bar is inflated from its stub before the buttons are looked up, otherwise
        // they would not be found.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list is set up here, before updateList can attach an adapter.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeIndex is resolved once, unless it was already known.
        if (this.themeIndex == -1) {
            this.themeIndex = AppInfo.getAppNameRes(this);
        }
        // b ends up true when the details dialog was showing or an info fetch was in progress;
        // either case makes the load below use a max age of 0.
        boolean b = false;
        if (bundle != null) {
            b = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = b;
            // Bundle keys must match onSaveInstanceState exactly, including this one.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A saved fetch item means the progress dialog will be recreated and will start
                // its fetch again.
                b = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restored title text is shown straight away, before any service connects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRequested = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // The "fromNotification" extra is read but does not change anything here.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While a previous instance's load or expansion is still running, no new request is made;
        // its broadcast will deliver the playlist.
        if (!Radio229868_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio229868_track_types, R.array.Radio229868_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Expandable lists load asynchronously, and the list stays empty until
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                this.loadPlaylist((!this.showingTrackInfo && !b) ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio229868/radio_playlist_790927_260045_229868";
                final Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.fromResources(this, R.array.Radio229868_track_files, R.array.Radio229868_track_titles, R.array.Radio229868_track_descriptions, R.array.Radio229868_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.id = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.updateList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio229868_track_types, R.array.Radio229868_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion already under way keeps the refresh item spinning.
            if (Radio229868_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display of the window service.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the control colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Stores the dialog, info text, refresh and title state under the keys that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live only while the details dialog is showing; otherwise the
        // key is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRequested);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: each id is created once and reused, and onPrepareDialog runs before every
     * showing to fill or start it.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it; OK and
            // cancel both clear showingTrackInfo.
            case DIALOG_TRACK_DETAILS: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Radio229868.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio229868.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Indeterminate progress dialog; the work itself starts in onPrepareDialog, not here.
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so that the next request
                // creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio229868.this.trackInfoTask != null) {
                            Radio229868.this.trackInfoTask.cancel(true);
                            Radio229868.this.trackInfoTask = null;
                            Radio229868.this.trackInfoItem = null;
                            Radio229868.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * For the details dialog, fills the title and shows each of the artist, album, year, stream
     * and description sections only when its text is non-empty; for the progress dialog, starts
     * the right info task.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == DIALOG_TRACK_DETAILS) {
            // Nothing is filled unless the dialog is meant to be shown and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackInfoTitle = this.trackInfoTitle;
                // A missing title shows the "track has no title" text.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                textView.setText(trackInfoTitle);
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Heading, divider line and text of a section appear or disappear together.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            } else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    // The scroll offset is restored only when there is a description.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio229868.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        } else if (n == DIALOG_GETTING_TRACK_INFO) {
            // A null item, for example after a cancel or a finished fetch, removes the progress
            // dialog through the handler instead of fetching.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem == null) {
                // Removal is posted rather than done during preparation.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio229868.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live streams query their uri over the network unless the last empty result was for
            // this same uri.
            if (trackInfoItem.type.isLiveStream()) {
                // Example: a second request for the uri stored in lastBadHtml goes straight to
                // showTrackInfo with empty info.
                if (this.isNewHtml(trackInfoItem.uri)) {
                    this.trackInfoItem = trackInfoItem;
                    final TrackInfoListener callback2 = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 info) {
                            Radio229868.this.showTrackInfo(trackInfoItem, info);
                        }
                    };
                    final RemoteInfoTask task3 = new RemoteInfoTask(callback2);
                    this.trackInfoTask = task3;
                    task3.execute(new String[]{trackInfoItem.uri});
                    return;
                }
                // The empty info still goes through showTrackInfo, which removes the progress
                // dialog.
                this.showTrackInfo(trackInfoItem, TrackInfo2.empty());
                return;
            }
            this.trackInfoItem = trackInfoItem;
            final TrackInfoListener callback = new TrackInfoListener() {
                @Override
                public void onTrackInfo(final TrackInfo2 info) {
                    Radio229868.this.showTrackInfo(trackInfoItem, info);
                }
            };
            // Assets are opened under the playlist folder: folder "Radio229868" and uri "a.mp3"
            // give "Radio229868/a.mp3", and an empty folder leaves the uri as it is.
            if (trackInfoItem.isAsset()) {
                final AssetInfoTask task = new AssetInfoTask(callback);
                this.trackInfoTask = task;
                try {
                    final String uri = trackInfoItem.uri;
                    final String folder = this.playlist != null ? this.playlist.folder : null;
                    // A null or empty folder leaves the uri unprefixed.
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                } catch (IOException e) {
                    // If the asset cannot be opened, the fetch state is cleared and empty info is
                    // shown, so the progress dialog does not stay on screen.
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.trackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio229868.this.showTrackInfo(trackInfoItem, TrackInfo2.empty());
                            }
                        });
                    }
                }
                return;
            }
            // Any other item is queried by its uri with StreamInfoTask.
            final StreamInfoTask task2 = new StreamInfoTask(callback);
            this.trackInfoTask = task2;
            task2.execute(new String[]{trackInfoItem.uri});
        }
    }

    /**
     * Inflates the menu, pins or removes the share item, keeps the refresh item only when
     * refreshNeeded, and replays a pending refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar instead of
                // the overflow.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item reference is set before startRefreshAnimation, which needs it to expand
        // the action view.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRequested) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument overload with the inflater already used.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A swatch colour of -1 leaves the control bar background unchanged; n goes on to
     * applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int a, final int n) {
        if (a != -1) {
            this.swatchColor = a;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets primaryColor, derives secondaryColor from it through the toolbar theme, then tints
     * play, pause and stop and colours the title and time text with primaryColor.
     */
    private void applyThemeColors(int n) {
        // With -1 and no resolvable toolbar theme, primaryColor keeps its previous value.
        if (n == -1) {
            final int e = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (e != 0) {
                n = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, e));
                this.primaryColor = n;
            }
        } else {
            this.primaryColor = n;
        }
        // secondaryColor equals primaryColor unless the toolbar theme supplies a tint.
        this.secondaryColor = this.primaryColor;
        final int e2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.secondaryColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, e2), this.primaryColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Routes the control bar: play, pause and stop go to the service as intents; prev and next go
     * to the service only while it plays this playlist; shuffle toggles; repeat cycles.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands over this playlist first, so the service always plays the list this
                // screen shows.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // The current index is sent; with no playlist, index 0 is sent.
                int index;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                } else {
                    index = 0;
                }
                intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, it decides what comes before the current
            // track.
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            // Otherwise only the playlist's cursor moves, and the list is redrawn to show the new
            // current row.
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode through getShuffleMode, so a stored preference
            // wins over the playlist's own field.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message for
            // each step; a missing playlist or mode counts as OFF.
            final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Item ids are track indexes set by onCreateTrackContextMenu, and group ids pick the action.
        // Group 6 is track info; 1 to 3 set the ringtone, notification or alarm sound; 4 shares;
        // 11 to 19 are cache and playback actions. A case that breaks out still returns true,
        // which consumes the item.
        final int itemId = menuItem.getItemId();
        // Item id -1 is not a track index, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 opens the progress dialog; its onPrepareDialog starts the fetch for
        // trackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.trackInfoItem = selected;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone groups 1 to 3 map to request codes 1 to 3. Without write-settings access
            // the settings screen comes first; with it, the storage permission check follows. A
            // disallowed type falls through and still returns true.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // The share text is built the same way as the menu share, and falls back to a sentence
            // naming the app.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem shared = this.playlist.getItem(itemId);
                        if (shared != null) {
                            String trackDescription = this.getTrackDescription(shared);
                            // Checking for an empty result keeps the same fallback as the menu
                            // share path.
                            if (trackDescription.length() == 0) {
                                trackDescription = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download-then-play for a non-live downloadable track. A PendingIntent to
            // AudioService plays the track once the cache has it, and carries a second
            // PendingIntent that reloads this playlist.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem cachedItem = this.playlist.getItem(itemId);
                    if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                        // RequestCodes.next gives each PendingIntent its own request code, so the
                        // play and load intents to the same service are not treated as one.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = cachedItem.title;
                        final Intent playIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX", Radio229868_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", title);
                        }
                        // The load intent points the service at the same JSON playlist file this
                        // activity uses.
                        final Intent loadIntent = Radio229868_PlaylistManager.createLoadIntent(this, "Radio229868_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Failure to create the play intent is reported but still consumes the
                        // item.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly and fires the play intent;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                        // PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(cachedItem.uri, false, true, service);
                        } else {
                            final Intent downloadIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", cachedItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Download only: queued on the bound cache service, or sent as a DOWNLOAD intent with
            // AUTOPLAY false when it is not bound.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(downloadItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the item falls through and is
            // still consumed.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both play groups start the selected track through playTrack.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause, like stop below, acts only when the row is the current track of the playlist
            // the service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Resets the saved progress of the selected track to 0. For the current track of the
            // active playlist the service also resets playback; the list is then redrawn.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean stopTracksBroadcast = false;
                    // Other rows only need the cache service, which stores the zero progress.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        stopTracksBroadcast = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        stopTracksBroadcast = true;
                    }
                    // A missing adapter skips the redraw and falls through to the final return
                    // true.
                    if (stopTracksBroadcast) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound cache service, or with a DELETE intent
            // when it is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(deleteItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", deleteItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the long-press menu for row n. Each entry's group id names the action and its item id
     * is the row index, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The info entry is added only when the item exists.
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (this.ringtoneAllowed && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A row click plays that track.
     */
    @Override
    public void onTrackClick(final int n) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio229868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Finishes a storage permission request: a first grant result of 0 (PERMISSION_GRANTED) sets
     * ringtone type 1, 2 or 4 for request codes 1, 2 or 3.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                // An empty results array, which Android delivers when the request is interrupted,
                // counts as a denial.
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        // The pending request is cleared in every case, including denial and codes handled by the
        // superclass.
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    static {
        // Runs once per class load, before any instance uses parentChecker.
        Radio229868.defaultOn = true;
        Radio229868.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; it only
     * reads the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager replies: LOADED and EXPANDED adopt the shared playlist and sync it
     * with the service, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // b is computed before the playlist is replaced. It is true when the service has
                // no playlist or holds the previous one, so the service follows the new list only
                // in those cases.
                final boolean b = Radio229868.this.audioService != null && (Radio229868.this.audioService.getPlaylist() == null || Radio229868.this.audioService.getPlaylist().isSameAs(Radio229868.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio229868.this.getShuffleMode();
                // The manager leaves its result in the shared slot; a null slot means no change.
                final Playlist sharedPlaylist = Radio229868_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio229868.this.playlist = sharedPlaylist;
                    Radio229868.this.playlist.repeatMode = repeatMode;
                    Radio229868.this.playlist.shuffleMode = shuffleMode;
                    Radio229868.this.syncServicePlaylist(Radio229868.this.playlist);
                    Radio229868.this.updateList();
                    // The loaded list is saved back to the JSON file after it is adopted.
                    Radio229868.this.savePlaylist();
                    if (b) {
                        Radio229868.this.audioService.setPlaylist(Radio229868.this.playlist);
                        Radio229868.this.audioService.playerType = 3;
                    }
                    Radio229868.this.updatePlaybackUi();
                    if (Radio229868.this.audioService != null && Radio229868.this.isPlaylistActive() && Radio229868.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio229868.this.startBlinking();
                    }
                }
                return;
            }
            // A missing or stale saved file falls back to rebuilding from the resource arrays.
            if ("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio229868.this.expandPlaylist();
                return;
            }
            // Same adoption as LOADED without the extra save, since expandPlaylist already asks
            // the manager to save after expanding; the spinner stops even when the shared slot is
            // empty.
            if ("net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean b3 = Radio229868.this.audioService != null && (Radio229868.this.audioService.getPlaylist() == null || Radio229868.this.audioService.getPlaylist().isSameAs(Radio229868.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode2 = Radio229868.this.getShuffleMode();
                final Playlist sharedPlaylist2 = Radio229868_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist2 != null) {
                    Radio229868.this.playlist = sharedPlaylist2;
                    Radio229868.this.playlist.repeatMode = repeatMode2;
                    Radio229868.this.playlist.shuffleMode = shuffleMode2;
                    Radio229868.this.syncServicePlaylist(Radio229868.this.playlist);
                    Radio229868.this.updateList();
                    if (b3) {
                        Radio229868.this.audioService.setPlaylist(Radio229868.this.playlist);
                        Radio229868.this.audioService.playerType = 3;
                    }
                }
                // Stops the spinner whether or not a playlist arrived.
                Radio229868.this.stopRefreshAnimation();
                return;
            }
            // A SAVED broadcast is not acted on; only ERROR with a STATUS extra is examined.
            if (!"net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app790927.Radio229868.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (stringExtra == null) {
                    return;
                }
                // Enum.valueOf throws IllegalArgumentException for a status text that is not a
                // PlaylistStatus name.
                final PlaylistStatus value = PlaylistStatus.valueOf(stringExtra);
                switch (value) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        Radio229868.this.stopRefreshAnimation();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with AudioService broadcasts: state changes, position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // All broadcasts are ignored unless the service is playing this activity's playlist.
            if (!Radio229868.this.isPlaylistActive()) {
                return;
            }
            // Each state sets the buttons and blinking, and the list is then redrawn so row
            // indicators match.
            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the pause button and zeroes the progress before audio
                    // starts.
                    case Preparing:
                        if (Radio229868.this.audioService != null) {
                            Radio229868.this.setTrackTitle(Radio229868.this.audioService.getNowPlayingText());
                        }
                        Radio229868.this.updatePlayButtons(true);
                        Radio229868.this.stopBlinking();
                        if (Radio229868.this.seekBar != null) {
                            Radio229868.this.seekBar.setProgress(0);
                        }
                        Radio229868.this.setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the "no track" text.
                    case Stopped:
                        Radio229868.this.resetProgress();
                        Radio229868.this.updatePlayButtons(false);
                        Radio229868.this.stopBlinking();
                        // Example: a title of "Song A" becomes empty, while "no track" stays.
                        if (Radio229868.this.statusText != null && !Radio229868.this.statusText.equals(Radio229868.this.getString(R.string.no_track))) {
                            Radio229868.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio229868.this.updatePlaybackUi();
                        Radio229868.this.updatePlayButtons(true);
                        Radio229868.this.stopBlinking();
                        break;
                    // Paused blinks the time text until playback resumes or stops.
                    case Paused:
                        Radio229868.this.updatePlayButtons(false);
                        Radio229868.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change.
                final RecyclerView.Adapter adapter = Radio229868.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position updates the bar when present, and always the time text.
            if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio229868.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    Radio229868.this.seekBar.setProgress(intExtra);
                    Radio229868.this.setTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                final int intExtra2 = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                Radio229868.this.setTimeText(TimeFormatter.format(intExtra2));
                return;
            }
            // Empty text becomes "no track". When the service is stopped and the title is not
            // already "no track", the title is blanked instead of showing the new text.
            if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                // Example: a stopped service sending "Song B" while the title shows "Song A"
                // leaves the title empty.
                if (s == null || s.length() == 0) {
                    s = Radio229868.this.getString(R.string.no_track);
                } else if (Radio229868.this.audioService != null && Radio229868.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio229868.this.statusText != null && !Radio229868.this.statusText.equals(Radio229868.this.getString(R.string.no_track))) {
                    s = "";
                }
                Radio229868.this.setTrackTitle(s);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR shows its message as the title when one is
            // given.
            if (!"net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Radio229868.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state for
     * each playlist track, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; it is read from the background thread.
         */
        Radio229868 activity;

        /**
         * Returns true when any cache record was changed, which leads onPostExecute to redraw the
         * list.
         */
        @Override
        protected final Boolean doInBackground(final Void... array) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads are resumed only when NetworkState.isWifi() returns true.
                final boolean downloadAllowed = NetworkState.isWifi();
                if (activity.audioService != null) {
                    // Playback states are compared only against the service's current item when
                    // the service plays this playlist; otherwise the empty item is used.
                    final boolean active = playlist.isSameAs(activity.audioService.getPlaylist());
                    // The empty item stands in for the current track when the service plays
                    // something else.
                    final AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    // The loop checks for cancellation before each track, so onStop's cancel ends
                    // it early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String uri = track.uri;
                        final boolean isCurrent = track.isSameAs(current);
                        // Tracks with no cache record are skipped unless they are the service's
                        // current track.
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem item = activity.audioCacheService.getItem(uri);
                            // A cached flag whose file is gone is cleared; a DOWNLOADED record
                            // without the flag gets the flag if its file exists, and otherwise
                            // drops back to NONE.
                            if (item.cached) {
                                if (!activity.isCachedFile(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFile(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = item.state;
                            // QUEUED records are enqueued again only for downloadable, non-live
                            // tracks; PLAYING or STREAMING records for tracks that are not
                            // currently playing become STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (active && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A stopped or preparing service leaves the current record as it
                                // is.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the disk reconciliation runs, with the same cached
                    // and DOWNLOADED rules as above.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String uri = track.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            final CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.cached) {
                                if (activity.isCachedFile(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFile(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // changed is true if any record was updated, for example a cached flag cleared because
            // its file is missing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task, or a run that changed nothing, leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(final Boolean b) {
            if (!this.isCancelled() && b && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
