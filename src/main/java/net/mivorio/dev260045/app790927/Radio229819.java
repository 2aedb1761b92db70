/*
 * Runs a radio screen. It shows a track list, sends playback commands to a bound AudioService and
 * tracks download state through a bound AudioCacheService. The playlist is built straight from
 * resource arrays, or, when Playlist.isExpandable reports true, it is requested from
 * Radio229819_PlaylistManager with LOAD, EXPAND and SAVE intents, and the result arrives in
 * PlaylistManagerReceiver. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes each of these, so every service call must cope with a null or
 * unbound service. The playlist field is shared by the connection callbacks, receivers, menus and
 * the background CacheSyncTask. Track info is shown through two managed dialogs whose text sits in
 * fields that survive recreation.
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

/**
 * Implements the click listener and both adapter listeners itself, so button taps, row taps and
 * row context menus all come back to methods of this activity.
 */
public class Radio229819 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Returned as the analytics activity type, and lower-cased with "_event" appended by
     * getEventName, so "Radio" becomes "radio_event".
     */
    private static final String EVENT_NAME = "Radio";

    // The player type passed to the audio service.
    private static final int PLAYER_TYPE = 3;

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while a track's info is fetched; its onPrepareDialog starts the
     * lookup, and the result reaches DIALOG_TRACK_INFO through showTrackInfo.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code for the write settings screen.
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm groups double as permission request codes:
     * requestSetRingtone passes the group id to requestPermissions, and onRequestPermissionsResult
     * switches on it to pick the RingtoneManager type.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    /**
     * Share builds a text/plain ACTION_SEND from nowPlayingText for the chosen row.
     */
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Track info stores the row's item in pendingTrackItem and opens the progress dialog, which
     * starts the lookup.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The download groups pass the item's uri to AudioCacheService, calling it directly when bound
     * and otherwise sending it a DOWNLOAD intent.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    /**
     * Cancel works only through a bound cache service; it has no intent fallback.
     */
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    /**
     * Both play groups run the same branch, playTrack on the chosen index.
     */
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALT = 15;
    /**
     * Pause and stop act only when the chosen index is the current track of the playlist the
     * service holds.
     */
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    /**
     * Restart resets the service's playback for the current track and sets the cached progress of
     * the chosen item to 0.
     */
    private static final int MENU_GROUP_RESTART = 18;
    /**
     * Delete removes the cached copy, calling the service directly when bound and sending a DELETE
     * intent otherwise.
     */
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, well inside int range; widened to long when passed to
     * startPlaylistLoad as the MAX_AGE_MILLISECS extra.
     */
    private static final int MILLISECS_IN_DAY = 60 * 60 * 24 * 1000;

    private static boolean enabled = true;
    /**
     * One ParentChecker is shared by every instance of this class; isParentReachable asks it with
     * the string "material".
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    // Colors.
    private int controlsBackgroundColor;
    /**
     * Starting colors; applyToolbarTheme replaces iconColor before any view is tinted, then
     * derives themeShadeColor from it.
     */
    private int iconColor = -536870913;
    private int themeShadeColor = -536870913;

    // Now playing text.
    private String statusText;

    // Audio service.
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding marks a bindService
     * call not yet undone. onStart uses both to avoid a second bind, and onStop unbinds when
     * either is set, which covers a bind still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Allow caching.
    private boolean cacheBound;
    /**
     * Set in the cache connection callback and read from the background thread of CacheSyncTask
     * through activityRef.
     */
    protected AudioCacheService audioCacheService;
    /**
     * Like audioServiceReceiver, these two are created in onStart and unregistered and nulled in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers the three receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on each cache connection and cancelled in onStop before the cache service is
     * unbound.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. It stays null until that dialog is first
     * built.
     */
    private View trackInfoView;

    // Fields for the track info dialog.
    int trackInfoScrollY;
    /**
     * showTrackInfo fills these strings, onPrepareDialog shows the non-empty ones, and
     * onSaveInstanceState and onCreate carry them across recreation. Artist, album and year are
     * set to empty for every item by showTrackInfo.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onSaveInstanceState saves it as a Parcelable, and it is cleared when info arrives,
     * the lookup fails or the dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup gave no info; isNewTrackInfo compares against it so
     * the same stream is not fetched again. volatile makes a write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable; decides whether the playlist goes through the manager,
     * whether onStop saves it and whether onRestart checks the saved status.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service are present; onCreate sets
     * it false, and it is cleared once consumed.
     */
    private boolean playOnLoad;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefreshAction
     * is false; updateRefreshMenu then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to expand the refresh action view once the menu exists; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK button and its cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the adapter shows. It is replaced when the manager broadcasts a loaded or
     * expanded list, and by the service's own instance when the connection finds the two are
     * isSameAs.
     */
    private Playlist playlist;
    private CacheHelper playlistListener;
    /**
     * These views are looked up lazily with findViewById and cached; onStop drops trackTitleView
     * and seekBar so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameRes; share text uses it for the app name
     * when no track text exists.
     */
    int stationIndex = -1;

    // Pending ringtone request.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, holds a ringtone request across a permission prompt or the
     * settings screen. -1 in both means no request, and every path that ends a request resets
     * both.
     */
    private int pendingPosition = -1;

    /**
     * Overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Made once by showToast and reused, so a new message replaces the one on screen.
     */
    private Toast toast = null;

    // Features that are shown or enabled.
    private boolean ringtoneAllowed = false;
    /**
     * Switches for the context menu: ringtone, notification and alarm start off, so their items
     * and handlers do nothing unless these are changed; share starts on.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the options menu keeps the share item, which is then shown as an action.
     */
    private boolean shareVisible = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips on each tick.
     */
    private boolean blinkVisible = false;

    // Handler to run things on the UI thread.
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation taken in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none. Whichever of
     * onServiceConnected or refreshPlaylistView first finds both the playlist and the service
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Allows reattaching to the audio service in multiple methods.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // We now have AudioService. Bind views to it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef; the result can be null, so the code
            // below tests audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes before the playlists are synced; it draws only if the service already
            // holds a playlist the same as ours.
            refreshPlayerUi();
            // A paused service on this playlist shows a steady time, so blinking stops.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            // Without a local playlist, for example while the manager is still loading, nothing is
            // synced here; PlaylistManagerReceiver does it later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds this list, our field adopts the service's
                    // instance, so both share one current index and state instead of the service's
                    // copy being replaced.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        // Update the UI (icon).
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist gets ours, so a later play command has
                    // something to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // A track from the launch intent wins over playOnLoad, and both are cleared so a
                // later reconnection does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                    return;
                }
                // playOnLoad starts from the first track.
                if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is reset; serviceBinding stays as it was, so onStop still unbinds.
            Radio229819.this.serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        // We now have an AudioCacheService object. Sync it up.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file, merges this screen's cache file into it, then starts
            // CacheSyncTask to check each item's state against the files on disk.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromFile("Radio229819_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads activity fields through activityRef, so it must be set before
            // execute.
            cacheSyncTask.activityRef = Radio229819.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // playlistListener is dropped along with the flag; audioCacheService keeps its
            // reference.
            cacheBound = false;
            playlistListener = null;
        }
    };

    // Blinks the current time while not playing.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText or refreshPlayerUi has looked up the time
            // view.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                // Each tick applies blinkVisible and then flips it, so the text goes visible,
                // invisible, visible on successive ticks.
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the progress views once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself one second later for as long as the service reports it is playing,
            // and stops once it is not. refreshPlayerUi removes any pending copy before posting,
            // which keeps a single chain running.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position; the bar gets -1 and the text shows
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If it's still playing, run again.
                    if (audioService.isPlaying()) {
                        // Reposts on the seek bar when one exists, otherwise on the time view
                        // below.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                // If it's still playing, run again.
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Get text to describe an AudioItem.
     */
    private String nowPlayingText(AudioItem audioItem) {
        // Builds "title (album, artist, year)" from only the parts that are present, then appends
        // the uri for remote items. For example title "Song", no album, artist "A" and year "1999"
        // give "Song (A, 1999)". The text is then wrapped by the listening_to string.
        String nowPlayingInfo = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title the item's uri is used alone; the album, artist and year checks only
            // run when a title exists.
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                nowPlayingInfo = title;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and commas separate whichever are present.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingInfo += " (";
                    if (hasAlbum) {
                        nowPlayingInfo += album;
                        if (hasArtist) {
                            nowPlayingInfo += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingInfo += artist;
                        if (hasYear) {
                            nowPlayingInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingInfo += year;
                    }
                    nowPlayingInfo += ")";
                }
                // Remote items add their uri after a space; the text already holds the title at
                // this point.
                if (audioItem.isRemote()) {
                    String originalSource = audioItem.uri;
                    if (nowPlayingInfo.length() > 0) {
                        nowPlayingInfo += " ";
                    }
                    nowPlayingInfo += originalSource;
                }
            } else {
                // With an empty uri as well, nowPlayingInfo stays empty and only the listening_to
                // text with an empty argument comes back.
                String originalSource = audioItem.uri;
                if (originalSource != null && originalSource.length() > 0) {
                    nowPlayingInfo = audioItem.uri;
                }
            }
        }

        // The result is never empty, because the listening_to resource surrounds the built text.
        return getString(R.string.listening_to, nowPlayingInfo);
    }

    /**
     * Set a ringtone once the storage permission is available, or ask for it.
     */
    private void requestSetRingtone(int requestCode, int position) {
        // The request is stored first, so the rationale dialog, the permission callback or
        // onActivityResult can finish or cancel it.
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        // Three outcomes: a rationale dialog, a direct permission request, or, when writing to
        // storage is already granted, setting the sound right away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user confirms before the system prompt, and choosing No
            // or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is the menu group, so
                                    // onRequestPermissionsResult can tell ringtone, notification
                                    // and alarm apart.
                                    ActivityCompat.requestPermissions(Radio229819.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Radio229819.this.pendingRequestCode);
                                    return;
                                }
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // A direct request leaves the pending fields set for onRequestPermissionsResult, which
            // uses pendingPosition and then clears both.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: the group maps to a RingtoneManager type, and any other code
        // sets nothing.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is done, so both pending fields go back to -1.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Ask the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Holds the request while the user visits the system write settings screen;
        // onActivityResult checks canWriteSettings again and resumes through requestSetRingtone.
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens this package's own write settings page; the result comes back
                            // with PERMISSION_REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                            Radio229819.this.startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            return;
                        }
                        // Declining clears the request so a later result cannot act on it.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Queue a playlist load in the playlist manager.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Sends LOAD to the manager service with the JSON playlist file name and a max age; the
        // outcome comes back as a broadcast that PlaylistManagerReceiver handles, with
        // PLAYLIST_NOT_LOADED falling through to expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.action.LOAD", null,
                this, Radio229819_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229819_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Yes/No permission dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; Back or a
        // touch outside calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Show the track info dialog for an item.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 expectedTrackInfo) {

        // Allow garbage collection.
        trackInfoTask = null;
        // Clearing these first means onSaveInstanceState no longer saves the item, and the
        // progress dialog's cancel listener finds no task to cancel.
        pendingTrackItem = null;

        // Update stuff that must run on the UI thread.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so the next showDialog builds a
                    // new one through onCreateDialog and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastDesc;
                    // TrackInfo2.empty() is treated like null: the title is only the item title and
                    // there is no station text.
                    if (expectedTrackInfo != null && expectedTrackInfo != TrackInfo2.empty()) {
                        // TrackInfo2.empty() is compared by reference, so only that shared
                        // instance counts as no info. With info, an item titled "Live" and song
                        // "Tune" give "Live", two line separators, then "Tune"; an empty song
                        // title leaves "Live" alone.
                        String newLine = System.getProperty("line.separator");

                        // Set the title with the song name on its own line.
                        trackInfoTitle = expectedTrackInfo.getSongTitle().length() > 0
                                ? audioItem.title + newLine + newLine + expectedTrackInfo.getSongTitle()
                                : audioItem.title;

                        // Five lines: online or offline chosen by status != 0, then current with
                        // unique listeners, peak, max and bitrate.
                        shoutcastDesc = Radio229819.this.getString(expectedTrackInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + Radio229819.this.getString(R.string.metadata_current_listeners,
                                Integer.valueOf(expectedTrackInfo.currentListeners),
                                Integer.valueOf(expectedTrackInfo.uniqueListeners))
                                + newLine + Radio229819.this.getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(expectedTrackInfo.peakListeners))
                                + newLine + Radio229819.this.getString(R.string.metadata_max_listeners,
                                Integer.valueOf(expectedTrackInfo.maxListeners))
                                + newLine + Radio229819.this.getString(R.string.metadata_bitrate,
                                Integer.valueOf(expectedTrackInfo.bitrate));
                    } else {
                        // Without info the dialog shows only the item title and its description,
                        // since the station text is empty.
                        trackInfoTitle = audioItem.title;
                        shoutcastDesc = "";
                    }
                    trackInfoShoutcast = shoutcastDesc;
                    // Artist, album and year are blank for every item here, so onPrepareDialog
                    // hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new item's dialog starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set just above, so
                    // they must be assigned first.
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no info is recorded in lastBadHtml, so the next
                    // request for it shows the dialog without fetching.
                    if (audioItem.type.isLiveStream() && isNewTrackInfo(audioItem.uri)
                            && (expectedTrackInfo == null || expectedTrackInfo == TrackInfo2.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Repeat/shuffle modes.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessageIfChanged) {
        // The mode is set on our playlist and on the service's, which may be different objects,
        // then saved under PLAYLIST_MODE, where getDefaultPlaylistMode reads it back first.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
        }

        // Save the last state as the new first state.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the next getDefaultPlaylistMode sees the new
                // value.
                editor.commit();
            }
        }

        // A null or empty message shows no toast; the options menu passes null, the indicator
        // buttons pass a message.
        if (toastMessageIfChanged != null) {
            if (toastMessageIfChanged.length() > 0) {
                showToast(toastMessageIfChanged);
            }
        }
    }

    /**
     * Repeat/shuffle modes.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessageIfChanged) {
        // The service is changed through setRepeatMode and our playlist through its field; the
        // mode is saved under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Save the last state as the new first state.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessageIfChanged != null) {
            if (toastMessageIfChanged.length() > 0) {
                showToast(toastMessageIfChanged);
            }
        }
    }

    /**
     * Show or hide the play and pause buttons.
     */
    private void updatePlayControls(boolean changePlaying) {
        // Pause is shown only when the caller says playing and the service holds this playlist;
        // otherwise play is shown. For example, true while the service plays another screen's list
        // still shows play.
        boolean playing = false;
        if (changePlaying && isPlayingThisPlaylist()) {
            playing = true;
        }

        // Buttons are looked up once and cached; a missing button is skipped.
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
     * To prevent loops, don't retry the same page.
     */
    private boolean isNewTrackInfo(String sourceAddress) {
        // A null uri counts as not new, so no lookup starts; any other uri is new unless it equals
        // lastBadHtml.
        return sourceAddress != null && !sourceAddress.equals(lastBadHtml);
    }

    /**
     * Whether a cached file with this name exists.
     */
    private boolean cacheFileExists(String fileName) {
        // Resolves the name to a path through the cache service and checks the file; false when
        // the service is not bound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reuse one toast for messages.
     */
    private void showToast(String newText) {
        // Null or empty text is ignored, and the toast is created on first use.
        if (newText != null && newText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(newText);
                toast.show();
            }
        }
    }

    /**
     * Give a playlist from the manager to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the manager's playlist to the service. When the service's list differs from ours
        // but is the same list as the new one, the service's playing index is carried over; a
        // service list unrelated to both makes the method return without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Runs before the isEqualTo and isSameAs comparisons below.
                Playlist.init();
                // Playlist.init() has already run just before, as the existing comment requires;
                // an equal list skips the index fix.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its item matches the service's current
                    // item; otherwise the current item is searched in the new list by object, then
                    // by uri. For example, index 3 holding another item, with the playing item
                    // found at 5 by uri, gives 5.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {

                        // Index of the playing track.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // -1 or any other invalid index leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, so a fresh service gets the
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Apply toolbar theme in response to toolbar swatch.
     */
    private void applyToolbarTheme(int newIconColor) {
        // -1 means take the icon color from the toolbar theme's control color; without a toolbar
        // theme iconColor keeps its old value.
        if (newIconColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newIconColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = newIconColor;
            }
        } else {
            iconColor = newIconColor;
        }
        // The shade starts as the icon color and is tinted when a toolbar theme exists; only
        // iconColor is applied to views below.
        themeShadeColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeShadeColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // Apply the icon color.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the drawable's shape and fills it with this one color; the title and time
        // text take the same color, as does the stop icon.
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the text colors.
        TextView audioTitleText = (TextView) findViewById(R.id.track_title);
        if (audioTitleText != null) {
            audioTitleText.setTextColor(iconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(iconColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set a ringtone, notification or alarm sound from a track.
     */
    private void setRingtone(int position, int ringtoneType) {
        // Checks in order that storage is mounted, a playlist exists, the index holds an item, the
        // item is not a live stream, and a phone exists for ringtones. Each failure shows a long
        // toast and returns.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony can still set notification and alarm sounds.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work goes to SetRingtoneService with the item, the playlist folder and
                    // the type; its result arrives at SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Set the current time text.
     */
    private void setCurrentTimeText(String timeText) {
        // Looks the view up on first use and does nothing if the layout has none.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Play a track of this playlist in the service.
     */
    private void playTrack(int trackIndex) {
        // The index is set on our playlist first, so the service receives a list whose current
        // index matches the play intent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Needs an item at that index in the adapter and a service; otherwise only the index
        // changes.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            // The play intent uses the service's own play action and class and carries the index.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing trackTitleView makes the next refreshPlayerUi take the title from the
            // service again.
            trackTitleView = null;
            // When not yet bound, the bind is started and onServiceConnected refreshes the UI, so
            // the direct refresh is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Set the now playing text.
     */
    private void setTrackTitle(String text) {
        // statusText keeps the text even without a view, for onSaveInstanceState and for the
        // Stopped checks in AudioServiceReceiver.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Gives "radio_event".
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Queue a playlist expansion in the playlist manager.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio229819_PlaylistManager.class);

        // Gives the manager a fresh playlist with this screen's path, id, saved or default shuffle
        // mode and repeat off, then sends EXPAND with the four resource arrays and asks it to save
        // afterwards. PLAYLIST_EXPANDED later swaps the result in.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio229819/radio_playlist_790927_260045_229819";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getDefaultPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, as in onCreate, so lists built either way carry the same id.
        playlistBuilder.id = getClass().getName();
        Radio229819_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229819_track_files);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229819_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229819_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229819_track_types);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229819_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or defers it until the menu exists.
        updateRefreshMenu();
    }

    /**
     * Refresh the whole playlist view.
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has set up recyclerView.
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as the click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229819));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Set the scroll position based on the last time the activity was used.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Restores the row saved by savePlaylistPosition, 0 when none is stored.
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Start playback if loading was pending.
        if (playlist != null && audioService != null) {
            // Pending playback runs only if the service is stopped, or paused on a different list;
            // a service paused on this list keeps its place. For example, a stopped service with
            // autoPlayTrack 2 plays track 2.
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the launch extra is used once.
                autoPlayTrack = -1;
            } else {
                // With neither request pending, the method ends here.
                if (!playOnLoad) {
                    return;
                }
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    /**
     * Get app shared preferences.
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity getPreferences(MODE_PRIVATE)
        // file that holds the list position.
        return getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        // A saved PLAYLIST_MODE wins; otherwise our playlist's mode, then the service's, then
        // SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not in the
        // enum.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * Save the list position and playlist state.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; -1, when no row is fully visible, is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    // The playback state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service and the playlist both exist and the service's list isSameAs ours;
        // most service-driven UI updates and the prev/next routing depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void startBlinking() {
        // Needs the time view; it is made visible at the start, and the timer then toggles it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing settings, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Show refresh progress, or remember to show it once the menu exists.
     */
    private void updateRefreshMenu() {
        boolean startLater;
        // Expanding the action view shows progress; without the item, startProgressWhenReady makes
        // onCreateOptionsMenu call back here once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // The bar goes to 0 and the text to 0:00.
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears a deferred request, so a later menu build does not show progress.
        startProgressWhenReady = false;
    }

    /**
     * Service update and resource updates.
     */
    private void refreshPlayerUi() {
        // Does nothing unless the service holds this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when trackTitleView is null, which
                // playTrack and onStop arrange.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps one update chain, however often this runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The buttons follow isPlaying, and updatePlayControls checks the playlist again.
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Only the file name goes in the intent; the playlist itself is handed over through the
        // static setCurrentPlaylist before startService.
        Intent saveIntent = new Intent("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.action.SAVE", null,
                this, Radio229819_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229819_playlist.json");
        Radio229819_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        // Stops the ticks; the time view keeps whatever visibility the last tick set.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Called when the user chooses a track to play.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fill the context menu of a track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Item ids carry the track index and group ids carry the action, and onContextItemSelected
        // reads both back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a real item; a null item gets the generic header.
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs telephony, matching the check in setRingtone.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229819_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_NAME;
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
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continue a ringtone request after the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write settings screen: if writing is now allowed and a request waits, it
        // continues through requestSetRingtone, which may still ask for storage; otherwise the
        // request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestSetRingtone(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int itemId = v.getId();
        // Play resumes at the playlist's current index, or 0 without a playlist, after handing the
        // service our list.
        if (itemId == R.id.play) {
            if (audioService != null) {
                // Update playlist since it might not have been associated with the service yet.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (itemId == R.id.prev) {
            // Prev and next go to the service only while it plays this list; otherwise they only
            // move our current index and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.indicator_shuffle) {
            // Toggles against the effective mode from getDefaultPlaylistMode, so a saved
            // preference counts even if the field differs.
            if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (itemId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts from
            // OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Context item selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 goes to the
        // superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                    if (selectedAudioItem != null) {
                        selectedAudioItem.type.isLiveStream();
                        // onPrepareDialog of the progress dialog reads pendingTrackItem and starts
                        // the lookup, so it must be set before showDialog.
                        pendingTrackItem = selectedAudioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Write settings first, then storage, then setRingtone; without write settings
                    // the settings screen comes first and onActivityResult resumes.
                    if (canWriteSettings()) {
                        requestSetRingtone(MENU_GROUP_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackIndex);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(MENU_GROUP_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(MENU_GROUP_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, trackIndex);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = nowPlayingText(audioItem);
                            // If the item's text is empty, the share text falls back to the app
                            // name chosen by stationIndex.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since PendingIntents with matching intents and
                        // the same code are shared.
                        int requestCode = RequestCodes.next();
                        Playlist trackListForPending = playlist;
                        String trackTitleForPending = audioItem.title;
                        // The play intent carries index, player type, playlist id, manager prefix
                        // and title, plus a PendingIntent that loads the playlist file; it becomes
                        // the cache service's autoplay intent.
                        Intent playIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (trackListForPending != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", trackListForPending.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX", Radio229819_PlaylistManager.getActionPrefix());
                        if (trackTitleForPending != null && !trackTitleForPending.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", trackTitleForPending);
                        }
                        Intent playlistLoadIntent = Radio229819_PlaylistManager.createLoadIntent(this, "Radio229819_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded and an error toast is
                        // shown.
                        if (playIntentPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same download
                        // goes as an intent with AUTOPLAY true and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, true, playIntentPending);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", playIntentPending);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without autoplay, directly or by intent with
                        // AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Needs a bound cache service; with none, nothing is cancelled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ALT:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_PAUSE:
                // Only the current track of the service's list can be paused from its menu.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case MENU_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the current track the service resets playback and, if bound, the cache
                    // progress goes to 0; other tracks only have cache progress reset. Without the
                    // cache service a non-current track changes nothing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The same direct-or-intent pattern as the downloads.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Link to the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The toolbar title comes from the same string that getActivityTitleForAnalytics returns.
        setToolbarTitle(R.string.Radio229819_activity_title);

        // If inflating fails, hide the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates radio_controls into the stub; NO_ID lets the inflated view keep its own id.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View replacer = controlsStub.inflate();
            if (replacer == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Assign button click listeners.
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

        // recyclerView and its layout manager are set before any playlist is shown, since
        // refreshPlaylistView and playTrack use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppInfo.getAppNameRes(this);
        }

        boolean savedIsTrackInfo;

        // Recover the application states.
        if (savedInstanceState != null) {
            // Restores the dialog text, pending lookup and menu flags saved by
            // onSaveInstanceState; a saved pending item counts as showing track info.
            savedIsTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedIsTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                savedIsTrackInfo = true;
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
                // The title is put back before any service update arrives.
                setTrackTitle(statusText);
            }
            // The refresh flags are restored before the menu is built, so onCreateOptionsMenu can
            // apply them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedIsTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation does not play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;
        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // delivers the list; otherwise an expandable list is loaded through the manager and any
        // other list is built from resources now.
        if (!Radio229819_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio229819_track_types, R.array.Radio229819_track_files);

            if (playlistExpandable) {

                // Make sure a refresh is available so the user can expand.
                needRefreshAction = true;

                // 0 when track info was showing or being fetched, otherwise one day (86,400,000
                // ms).
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !savedIsTrackInfo) {
                    maxAgeMillis = MILLISECS_IN_DAY;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {

                // Load the list of tracks from resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Built from the four resource arrays with repeat off and the saved or default
                // shuffle mode; refreshPlaylistView shows it at once and handles any pending
                // autoplay.
                playlistBuilder.path = "Radio229819/radio_playlist_790927_260045_229819";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio229819_track_files,
                        R.array.Radio229819_track_titles, R.array.Radio229819_track_descriptions,
                        R.array.Radio229819_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getDefaultPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start still works out whether the list is expandable, to decide on the
            // refresh item; a restored instance already has both values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio229819_track_types, R.array.Radio229819_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already running shows refresh progress.
            if (Radio229819_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Allow volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display of the window manager.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the icon color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog can fill this layout each time the
                // dialog shows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the dialog as open.
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner; cancelling it cancels the lookup, clears the pending
                // item and discards the dialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task, as after a failed or finished lookup, cancel only closes
                        // the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Without shareVisible the share item is removed from the menu.
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item for optional progress.
        if (needRefreshAction) {
            // The refresh item is kept only when needRefreshAction is set, and a deferred progress
            // request is applied now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and drops the references to it, the pending item and the
        // service before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen has no current-track jump; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back once the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String message = "";

                // Share the service now playing.
                if (audioService != null && audioService.hasTrack()) {
                    // Share text prefers the service's now-playing text, skipping the no_track
                    // placeholder, plus the uri of a remote item; without a track it uses our
                    // playlist's current item, and failing both the app name.
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem serviceAudioItem = audioService.getCurrentItem();
                    if (serviceAudioItem != null && serviceAudioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += serviceAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share current playlist item if the service is not playing.
                    message = nowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the app name chosen by stationIndex.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also gets them and its
            // result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, station, description) shows its heading, line
                // and text only when its field is non-empty; an empty title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistBar = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                        if (artistBar != null) artistBar.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                        if (artistBar != null) artistBar.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumBar = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                        if (albumBar != null) albumBar.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                        if (albumBar != null) albumBar.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearBar = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                        if (yearBar != null) yearBar.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                        if (yearBar != null) yearBar.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastBar != null) shoutcastBar.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastBar != null) shoutcastBar.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionBar = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionBar != null) descriptionBar.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the dialog has been laid
                            // out.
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
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                        if (descriptionBar != null) descriptionBar.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
                // The lookup depends on the item: live streams use RemoteInfoTask unless the uri
                // already failed, assets use AssetInfoTask on an asset file descriptor, and other
                // items use StreamInfoTask; each result goes to showTrackInfo.
                if (pendingTrackItem != null) {
                    final AudioItem pendingAudioItem = pendingTrackItem;
                    if (pendingAudioItem.type.isLiveStream()) {
                        // Don't retry a page that failed before.
                        if (isNewTrackInfo(pendingAudioItem.uri)) {
                            // The task is stored in trackInfoTask so the progress dialog's cancel
                            // can stop it.
                            pendingTrackItem = pendingAudioItem;
                            TrackInfoListener trackInfoListener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfo(pendingAudioItem, trackInfo);
                                }
                            };
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{pendingAudioItem.uri});
                        } else {
                            // A stream that failed before skips the fetch and shows the dialog
                            // with empty info.
                            showTrackInfo(pendingAudioItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = pendingAudioItem;
                        TrackInfoListener assetInfoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                // Non-live items pass null, so the dialog shows only the title and
                                // description whatever the task returns.
                                showTrackInfo(pendingAudioItem, null);
                            }
                        };

                        if (pendingAudioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String useTrackAddress = pendingAudioItem.uri;
                                // The asset path is prefixed with the playlist folder when one is
                                // set; folder "a" and uri "b.mp3" give "a/b.mp3".
                                String audioFolderName = playlist != null ? playlist.folder : null;
                                if ((audioFolderName != null) && (!"".equals(audioFolderName))) {
                                    useTrackAddress = audioFolderName + "/" + useTrackAddress;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(useTrackAddress)});
                            } catch (IOException ex) {
                                // If openFd fails, the lookup is dropped and the progress dialog
                                // is removed through uiHandler.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{pendingAudioItem.uri});
                        }
                    }
                } else {
                    // No pending item, for example after a cancel or a restore without one, so the
                    // dialog is removed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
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
            case MENU_GROUP_RINGTONE:
                // When storage was granted for this group, the sound is set for pendingPosition; a
                // denial only clears the request below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every result clears the request, including codes passed to the superclass.
        pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists check the manager's saved status: EXPANDED runs the expand again,
        // SAVED loads with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            // Reload the playlist to see if it was expanded.
            PlaylistStatus status = Radio229819_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLISECS_IN_DAY);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when non-null, so a restore reads null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // lastBadHtml is saved so a restored screen still skips a stream that failed before.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog while it shows; otherwise no value is
        // written and the restore uses 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View dialogScroller = trackInfoView.findViewById(R.id.scrollview);
            if (dialogScroller != null) {
                trackInfoScrollY = dialogScroller.getScrollY();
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
     * Bind to the AudioService and register receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds unless already bound or binding; the START intent also carries PLAYER_TYPE.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound stores the return of bindService, which is true once the bind is
            // accepted, before the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register service broadcast receiver.
        if (audioServiceReceiver == null) {
            // Listens for state, now-playing text, position, track and error broadcasts from the
            // audio service.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register set ringtone broadcast receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager broadcast receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Draws from the current service reference, if any, before the new connection arrives.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio229819_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service it uses is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even a bind still in progress, and resets both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers.
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and set to null, so onStart registers a new one.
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

        // The views are dropped so the next refresh looks them up again and takes the title from
        // the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int controlsBackgroundColor, int newIconColor) {
        // A background color of -1 leaves the controls uncolored; the icon color goes to
        // applyToolbarTheme every time, where -1 means the theme default.
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyToolbarTheme(newIconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives results from the SetRingtoneService.
     */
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
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // restartAfterReturning is set when the service has no playlist or one the same as our
            // old list, and it is read before playlist is replaced.
            boolean restartAfterReturning = false;
            if ("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    restartAfterReturning = true;
                }
                // The loaded list gets repeat OFF and the effective shuffle mode, then goes to the
                // service, the view and the save file in that order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist newPlaylist = Radio229819_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();
                    // A service that held nothing or our old list is pointed at the new instance.
                    if (restartAfterReturning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    refreshPlayerUi();
                    // A paused service on this list shows a steady time, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
                return;
            }
            // No saved list could be loaded, so the list is expanded from resources instead.
            if ("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, without saving, and the refresh progress is hidden afterwards.
            if ("net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    restartAfterReturning = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist newPlaylist = Radio229819_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (restartAfterReturning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app790927.Radio229819.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error carries a PlaylistStatus name; only an expand failure changes the UI,
                // by hiding refresh progress. valueOf throws for a name not in the enum.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receive broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts while the service plays another list are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing sets the title from the service, shows pause, starts the blink and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and clears the title unless it already
                    // shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the UI, which restarts the one-second progress chain.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayControls(true);
                        startBlinking();
                        break;
                    // Paused shows play and stops the blink.
                    case Paused:
                        updatePlayControls(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = Radio229819.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the bar is updated only when it has been
                // looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, any other text is
                // blanked unless the title already shows no_track.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it unchanged.
                String text = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Brings cache states of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads and writes activity
         * fields through it from a worker thread.
         */
        Radio229819 activityRef;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activityRef.playlist;
            boolean itemChanged = false;
            if (currentPlaylist != null && activityRef.audioCacheService != null) {
                // Queued items are re-enqueued only on Wi-Fi.
                boolean canDownload = NetworkState.isWifi();
                AudioService audioService = activityRef.audioService;
                if (audioService != null) {
                    boolean playlistMatches = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // With another playlist in the service, empty() makes no item count as playing.
                    AudioItem playingItem = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    // Checks isCancelled between items, so a cancel stops the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String itemSource = audioItem.uri;
                            boolean itemIsPlaying = audioItem.isSameAs(playingItem);
                            if (activityRef.audioCacheService.hasItem(itemSource)) {
                                CacheItem cacheItem = activityRef.audioCacheService.getItem(itemSource);

                                // Check the cached files.
                                if (cacheItem.cached) {
                                    // A cached flag without its file is cleared; a DOWNLOADED item
                                    // gains the flag if its file exists and drops to NONE if not.
                                    if (!activityRef.cacheFileExists(cacheItem.fileName)) {
                                        activityRef.audioCacheService.setItemFlag(itemSource, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activityRef.cacheFileExists(cacheItem.fileName)) {
                                        activityRef.audioCacheService.setItemFlag(itemSource, true);
                                    } else {
                                        activityRef.audioCacheService.setItemState(itemSource, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                // Check queued and playing files.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued, downloadable, non-live items are enqueued again when on
                                // Wi-Fi.
                                if (canDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activityRef.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !itemIsPlaying)) {
                                    // A PLAYING or STREAMING state left on an item that is no
                                    // longer playing becomes STOPPED.
                                    activityRef.audioCacheService.setItemState(itemSource, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // Check the playing item.
                            if (playlistMatches && itemIsPlaying) {
                                // The item the service plays gets STREAMING, PLAYING or PAUSED
                                // from the service's live state.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activityRef.audioCacheService.setItemState(itemSource, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activityRef.audioCacheService.setItemState(itemSource, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (audioService.isPaused()) {
                                    activityRef.audioCacheService.setItemState(itemSource, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no play states change.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String itemSource = audioItem.uri;
                            if (activityRef.audioCacheService.hasItem(itemSource)) {
                                CacheItem cacheItem = activityRef.audioCacheService.getItem(itemSource);
                                // An item still cached with its file is skipped; only changed
                                // items set itemChanged.
                                if (cacheItem.cached) {
                                    if (activityRef.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activityRef.audioCacheService.setItemFlag(itemSource, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activityRef.cacheFileExists(cacheItem.fileName)) {
                                        activityRef.audioCacheService.setItemFlag(itemSource, true);
                                    } else {
                                        activityRef.audioCacheService.setItemState(itemSource, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            // The boxed flag tells onPostExecute whether to redraw.
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean) result;
            // The redraw is skipped when the task was cancelled or nothing changed.
            if (!isCancelled() && itemChanged && activityRef.recyclerView != null) {
                RecyclerView.Adapter adapter = activityRef.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
