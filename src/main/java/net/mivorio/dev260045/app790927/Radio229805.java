/*
 * Runs a screen that lists audio tracks and controls their playback through a bound AudioService,
 * while a bound AudioCacheService records which tracks have downloaded copies. onStart binds both
 * services and registers three local broadcast receivers. The connection callbacks then match the
 * activity's playlist against the service's, and a CacheSyncTask checks cache entries against the
 * files on disk in the background. Playlists arrive asynchronously: LOAD, EXPAND and SAVE intents
 * go to Radio229805_PlaylistManager, and PlaylistManagerReceiver collects the result from the
 * manager's shared playlist when the matching broadcast comes back. Playback broadcasts drive the
 * play and pause buttons, the time display, the blinking while paused and list redraws, and
 * long-press actions set sounds, share, show track info or manage downloads.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio229805 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    // Saved instance state keys
    private static final String HAND_SHOWING_INFO = "ShowingTrackInfo"; // bool. Was showing info when destroyed?
    /**
     * Bundle key for lastBadHtml, the last live-stream URL whose status page gave no usable data.
     * Restoring it after recreation stops the activity from fetching that page again when the user
     * reopens info for the same stream.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Bundle key for pendingTrackInfoItem, the item whose info was still being fetched when the
     * state was saved. onCreate treats a restored item as though the info dialog were showing,
     * which changes the maximum age passed to loadPlaylist.
     */
    private static final String SAVED_PENDING_HANDLER_ITEM = "GettingTrackInfo";

    /**
     * Bundle keys for the text shown in the track info dialog. They let onPrepareDialog refill the
     * dialog after recreation without running a background fetch again.
     */
    private static final String INFO_DIALOG_TITLE = "TrackInfoTitle";
    private static final String INFO_DIALOG_ALBUM = "TrackInfoAlbum";
    private static final String INFO_DIALOG_ARTIST = "TrackInfoArtist";
    private static final String INFO_DIALOG_YEAR = "TrackInfoYear";
    private static final String INFO_DIALOG_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INFO_DIALOG_DESCRIPTION = "TrackInfoDescription";
    /**
     * Bundle key for the dialog's vertical scroll offset. onCreate reads it back into
     * trackInfoScrollY, and a scrollTo posted from onPrepareDialog applies it once the description
     * has been laid out.
     */
    private static final String INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle key for statusText. onCreate hands a restored value straight to setTrackTitle, so the
     * panel shows the same line after a rotation.
     */
    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Bundle key for refreshAnimating. A refresh that was requested before the options menu
     * existed can then still start its animation when the new menu is built.
     */
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Bundle key for refreshNeeded. onCreateOptionsMenu keeps the Refresh item only when this is
     * true.
     */
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Bundle key for playlistIsExpandable. onRestart and onStop read this flag to decide whether
     * the playlist manager is involved at all.
     */
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. onCreateDialog builds each dialog once for its id, and onPrepareDialog
     * fills it on every showDialog call.
     */
    private static final int DIALOG_GET_INFO_PROGRESS = 3;

    // Request codes
    private static final int RESULT_WRITE_PERMISSION = 50;
    /**
     * Request codes for the storage permission, one per sound type. Each equals the pendingType
     * value for that type, so onRequestPermissionsResult can choose the RingtoneManager type from
     * the code alone. RESULT_WRITE_PERMISSION is a separate code, used for the system
     * write-settings screen.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    /**
     * -1 means unset, and onCreate replaces it with AppInfo.getAppNameRes. The value is later
     * passed to AppInfo.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    /**
     * Swatch colour received in onToolbarSwatchReady and painted as the background of the music
     * control panel.
     */
    private int toolbarColor;
    /**
     * pendingType and pendingIndex hold a sound request while a confirmation dialog, the
     * permission prompt or the settings screen is open. pendingType is one of the
     * PERMISSIONS_REQUEST_SET_ codes and pendingIndex a playlist position; -1 in both means
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, created lazily by showToast and reused afterwards; each new message is set as its
     * text and shown again.
     */
    private Toast toast = null;
    /**
     * Colour for the play, pause and stop icons and for the title and time text. applyToolbarColor
     * replaces it with the toolbar theme's control colour or the colour passed in.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * controlColor run through ThemeUtils.getTintedColor with the toolbar theme. When that theme
     * cannot be resolved it equals controlColor.
     */
    private int tintedControlColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once
     * onServiceConnected runs. onStart binds only when both are false. onStop unbinds when either
     * is true, so a bind that is still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the long-press menu entries and their handlers for setting a
     * ringtone, a notification sound or an alarm sound. They start false here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the Share entry of the long-press menu and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Last live-stream URL whose status fetch returned null or TrackInfo2.empty(). It is written
     * from the info task's listener and read by isNewHtml; volatile makes each read see the latest
     * write.
     */
    volatile String lastBadHtml;

    View trackInfoView; // Inflated contents of track info dialog
    boolean showingTrackInfo; // True while the dialog is showing
    int trackInfoScrollY; // Scroll position at the time of screen rotation
    /**
     * Text fields for the track info dialog. setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose value is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background info fetch currently running, or null. It is cancelled when the progress
     * dialog is cancelled and in onDestroy, and it is cleared by showTrackInfo once the result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info has been requested. It is set before showDialog(DIALOG_GET_INFO_PROGRESS),
     * read by onPrepareDialog to choose the fetch, and cleared by showTrackInfo or by a cancel.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * When true the Share item is forced into the action bar with an icon; when false it is
     * removed from the menu.
     */
    private boolean shareMenuShown = true;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers the receiver,
     * and onStop unregisters it and sets the field back to null, so non-null means registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and again after onDestroy, so the code checks it before most uses.
     */
    private AudioService audioService;
    /**
     * Cache service taken from its binder. It is set back to null in onServiceDisconnected; while
     * null, download and delete actions fall back to startService intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set in onStart as soon as bindService is called and cleared in onStop or on disconnect. It
     * keeps onStart from binding the cache service twice.
     */
    private boolean cacheBound;
    /**
     * List of playlist rows. onCreate sets it up with a vertical LinearLayoutManager, and the
     * adapter is attached later by refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It comes from the resource arrays in onCreate or from the
     * manager's shared playlist in PlaylistManagerReceiver, and onServiceConnected may replace it
     * with the service's equivalent object.
     */
    private Playlist playlist;
    private CacheHelper pendingPlaylistTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The Stopped
     * handling compares it with R.string.no_track to decide whether to clear the title.
     */
    private String statusText;
    /**
     * The running cache sync task. onStop cancels it; each new cache connection starts another.
     */
    private CacheSyncTask cacheTask;
    /**
     * Visibility that the next blink tick applies to the time view. Each tick flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Control buttons, looked up lazily the first time they are needed and cached afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Created with no looper argument while the activity is being constructed, so it posts to the
     * main thread. It carries dialog work back from the info fetch paths.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and the service uses it,
     * then sets it back to -1 so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to play once the service is connected. onCreate sets it to false, and both
     * consumers clear it after acting.
     */
    private boolean playFirstOnConnect;
    /**
     * The Refresh menu item while the menu shows it; null before the menu exists or when the item
     * has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation has been requested but could not start because
     * refreshMenuItem was still null. onCreateOptionsMenu starts the animation when the item
     * appears.
     */
    private boolean refreshAnimating;
    /**
     * When false, onCreateOptionsMenu removes the Refresh item. It is set to true when the
     * playlist can be expanded from resources.
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable says the resource arrays describe tracks that need
     * expanding. Such a playlist is loaded from and saved to the JSON file through the manager
     * instead of being built directly.
     */
    private boolean playlistIsExpandable;
    // Keep a reference to the parentChecker as a static class variable.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Receives the AudioService binding. The service returns a ServiceBinder whose serviceRef
     * yields the service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // get() can give null, so the steps below check audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Does nothing unless the service holds this playlist. Otherwise it fills in the
            // title, the time and the buttons from the service's current state.
            updateNowPlaying();

            // A service that is already paused on this playlist sends no new state change, so the
            // paused blink is started here.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }
            // Both sides have a playlist here. If the service holds a non-empty list that isSameAs
            // ours, the activity adopts the service's object so both work on one instance with its
            // current index and state. If the service's list is null or empty, the service is
            // given ours. A non-empty list belonging to another playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        // Use the service playlist
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object so the rows read the same
                        // playlist the service uses.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending AutoPlayTrack index takes priority over playFirstOnConnect. Both are
                // cleared here so the track starts only once, even if the service connects again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        // The platform calls this when the service's process is lost, not after unbindService.
        // Only the bound flag is dropped; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding through the same ServiceBinder type.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // We've bound to the service, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // selectFile chooses the cache file before mergeFromFile adds this screen's own cache
            // file. The sync task is started only after both calls.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFromFile("Radio229805_cache.dat");
            // A new CacheSyncTask is created for each connection because an AsyncTask runs only
            // once. The task reads the activity's fields through the activity reference set here.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio229805.this;
            cacheTask.execute();
        }

        // Clearing audioCacheService makes the download, delete and progress actions use their
        // fallback paths.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing happens until currentTimeView has been looked up. Each tick applies
            // titleBlinkVisible and then flips it, so two ticks make one blink.
            if (currentTimeView != null)
            {
                if (titleBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the playback position once per second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable posts itself again one second later only while the service reports
            // playing, so the chain ends by itself after a pause or stop. updateNowPlaying starts
            // it again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none. The clock then shows 0:00,
                    // while the seek bar is given the same -1.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The next tick is posted through the seek bar when it exists and through
                        // the time view otherwise.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the clock is updated, and the next tick is posted
                // through the time view.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item. It starts with the title, adds any of artist, year and album
     * in parentheses joined by commas, and appends the URI for a remote item; an item with no
     * title uses its URI alone. The result is always passed through the R.string.listening_to
     * format, so a null item still gives that format applied to an empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // Only the fields that are present are joined. Example: title Song, artist Band,
                // no year, album LP gives "Song (Band, LP)"; title Song with only a year of 1999
                // gives "Song (1999)".
                if (hasArtist || hasYear || hasAlbum)
                {
                    nowPlaying = title + " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                            if (hasAlbum)
                            {
                                nowPlaying += ", " + album;
                            }
                        }
                        else if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                    }
                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = title;
                }
                // For a remote item the URI follows after one space, for example "Song (Band)"
                // followed by a space and the item's uri.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // With no title the URI is the whole text, and the remote check above is skipped.
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a track as the ringtone, notification sound or alarm sound once storage write
     * permission is held. type must be one of the PERMISSIONS_REQUEST_SET_ codes; it also serves
     * as the permission request code, so the result callback knows which sound to set and takes
     * the track from pendingIndex. With the permission already granted, setRingtone runs at once
     * and the pending pair is cleared.
     */
    private void setAsSoundWithPermission(int type, int trackNumber)
    {
        // The request is stored first, so the asynchronous answer to either the explanation dialog
        // or the permission prompt can find it.
        pendingType = type;
        pendingIndex = trackNumber;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; request the permission
                // again if the user agrees.
                DialogInterface.OnClickListener moreListener
                        = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK requests the permission with pendingType as the request code. Cancel,
                        // or any other button value, drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio229805.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside closes the dialog through onCancel rather than onClick,
                // so the pending request is dropped here as well.
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                // The explanation is shown first, and the permission prompt appears only after the
                // user presses OK.
                showConfirmDialog(message, moreListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // We already have the permission, so set the ringtone
            switch (type)
            {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM:
                    setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been carried out or ignored here, and no callback will read the
            // pair, so it is reset. A type matching no case does nothing.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks Radio229805_PlaylistManager to read the saved JSON playlist, passing maxAgeMillis as
     * its maximum age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist. Callers pass 86400000 ms,
     * which is 24 hours, or 0 from onCreate when an info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.action.LOAD",
                null,
                this,
                Radio229805_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the load intent built for
        // autoplay downloads, so all of them read and write one file.
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229805_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /*
    Show the Track Info dialog with the given item and its metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // The task and item are cleared before anything else. onSaveInstanceState then no longer
        // saves an item that would make the next onCreate behave as if a fetch were still running.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            // The dialog work is posted to the handler, so it runs on the main thread whichever
            // path delivered the result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog instead of hiding it, so
                    // onCreateDialog builds a new one for the next request.
                    removeDialog(DIALOG_GET_INFO_PROGRESS);
                    setTrackInfo(item, result);
                    // New info always starts at the top. Only a restore after recreation supplies
                    // a saved trackInfoScrollY.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog makes onPrepareDialog copy the fields just set into the dialog's
                    // views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /*
    Fill the Track Info fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result)
    {
        // Holds the stream status text, left empty when there is no stream data.
        String shoutcast;
        // TrackInfo2.empty() is compared by identity; it and null both mean no stream data.
        if (result != null && result != TrackInfo2.empty())
        {
            // The platform line separator is used between lines of the title and of the status
            // text.
            String nl = System.getProperty("line.separator");
            // When the stream reports a non-empty current song title, it appears below the item
            // title after one blank line.
            trackInfoTitle = (result.getSongTitle().length() > 0
                    ? item.title + nl + nl + result.getSongTitle()
                    : item.title);
            // Status text with one value per line: online or offline chosen by a non-zero
            // result.status, then current and unique listeners, peak listeners, maximum listeners
            // and bitrate, each through its format string.
            shoutcast = getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    nl +
                    getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            // Null or TrackInfo2.empty() means no stream data, so the title is the item's own and
            // the status section stays empty.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are taken from the result even when it is TrackInfo2.empty();
        // only a null result gives empty strings.
        trackInfoArtist = result != null ? result.artist : "";
        trackInfoAlbum = result != null ? result.album : "";
        trackInfoYear = result != null ? result.year : "";
        // The description always comes from the playlist item, never from the fetched result.
        trackInfoDescription = item.description;
    }

    /*
    Return true if the URL is not the last one found without usable stream info.
     */
    private boolean isNewHtml(String url)
    {
        // A null URL counts as not new, so no status fetch is started for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it. CacheSyncTask calls it from its background thread, and it
     * touches no views.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null &&
                fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Sets the mode on both the activity's playlist and the service's, which may be different
     * objects, then commits it under PLAYLIST_MODE in the preferences that getShuffleMode reads.
     * commit writes synchronously, so the value is stored before the toast appears.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
        }
        // These named preferences are shared with getShuffleMode and setRepeatMode, unlike the
        // activity's own preferences file that holds the list position.
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the repeat mode through setRepeatMode, while ours is set directly on
     * the playlist field. The value is committed under REPEAT_MODE, but PlaylistManagerReceiver
     * sets OFF on each playlist it loads or expands.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            // Runs whichever playlist the service currently holds.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows exactly one of play and pause for each button that is found. Pause appears only when
     * playing is true and the service holds this playlist, so playback of another playlist still
     * shows play here.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the user to allow modifying system settings, then opens the system settings screen. The
     * answer returns through onActivityResult with RESULT_WRITE_PERMISSION, which resumes the
     * stored request through setAsSoundWithPermission; declining or cancelling drops it.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingType = type;
        pendingIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener moreListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens this app's own entry on the settings screen.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                        startActivityForResult(intent, RESULT_WRITE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message, moreListener, cancelListener);
    }

    /**
     * Empty or null messages are ignored. Otherwise the one shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /*
    Copy the service's playback state into the given playlist, and make it
    the service's playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service, carrying over the service's playback state and, where
        // possible, its current track. The whole step is skipped when either the service or
        // newPlaylist is missing.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.init();
                // When the service's object is equal to our old playlist, the index search is
                // skipped and only the playback state below is copied.
                if (!svcPlaylist.isEqualTo(playlist))
                {
                    // A service holding an unrelated playlist is left untouched; returning here
                    // also skips setPlaylist.
                    if (!svcPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is trusted only when the item at that index is
                    // the one actually playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by URI. Example: after reordering, the
                    // service may still report index 3 while the playing item now sits at index 5;
                    // indexOf finds 5.
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        // Try to get the actual track that is playing
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        // The playing track is in the new list. Mark it current.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Both reached paths copy the service's state, so the new list shows the same
                // playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or the lists matched; the service then
            // works on the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the colours of the audio controls. A value of -1 means the control colour is taken from
     * the toolbar theme, and if that theme cannot be resolved controlColor keeps its previous
     * value. tintedControlColor is then derived from controlColor through the same theme, and
     * play, pause, stop, title and time are recoloured.
     */
    private void applyToolbarColor(int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                toolbarTextColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
                controlColor = toolbarTextColor;
            }
        }
        else
        {
            controlColor = toolbarTextColor;
        }
        // tintedControlColor falls back to the plain colour and is replaced only when the theme
        // resolves.
        tintedControlColor = controlColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            Context darkTheme = ThemeUtils.getThemedContext(this, theme);
            tintedControlColor = ThemeUtils.getTintedColor(darkTheme, controlColor);
        }

        // Define colors for the audio controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps the icon's shape and replaces its colour with controlColor.
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(controlColor);
        }
        // This local variable hides the field of the same name, so the cached currentTimeView is
        // not set here.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(controlColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks the request, then hands the work to SetRingtoneService. A long toast reports each
     * refused case: no mounted external storage, no playlist, an index with no item, a live
     * stream, or a ringtone on a device without telephony. The service receives the item, the
     * playlist folder and the RingtoneManager type, and its outcome comes back as RINGTONE_SET or
     * ERROR to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // Live streams have no fixed file, so any of the three types is refused with a
                    // message naming that type.
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only the ringtone type needs telephony. Notification and alarm sounds
                        // are still allowed on devices without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Use a service to do the work
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item is passed as an extra, together with the folder its file lives
                        // in.
                        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily and caches it. When the view is missing, the text is simply
     * not shown.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Plays the row at trackIndex. The index is first marked current in our playlist, and the item
     * is taken from the adapter; nothing is sent when the adapter yields no item or the service is
     * missing. The play intent goes through startService, so playback continues after this
     * activity unbinds.
     */
    private void playTrack(final int trackIndex)
    {
        AudioItem item = null;
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter's item is used only to decide whether to go on; the service receives just
        // the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null)
        {
            // Set this playlist as current in the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // updateNowPlaying sets the title only when this field is null, so clearing it makes
            // the new track's title appear.
            trackTitleView = null; // Force a refresh
            // When not yet bound, the play intent doubles as the bind intent, and the Now Playing
            // update waits for onServiceConnected.
            if (!serviceBound)
            {
                // The service is not bound. Bind now and update the
                // "Now Playing" view after we receive the bind result.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException; the callers in this class pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeResId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * Produces the event name radio_event.
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackClick(int position)
    {
        // RecyclerView reports -1 as NO_POSITION for a row without an adapter position, and
        // negative positions are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the background. A builder set up the
     * same way as onCreate's resource path goes into the manager's shared slot, the array ids
     * travel in the intent, and SAVE_AFTER_EXPANDING asks for the JSON file to be written
     * afterwards. The Refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio229805_PlaylistManager.class);
        // Same path, id and modes as the list built directly in onCreate, so both sources describe
        // the same playlist.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio229805/radio_playlist_790927_260045_229805";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // A freshly built list starts with repeat OFF, as the receivers also set.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The intent carries only resource ids and flags, so the template is placed in the shared
        // slot before the service is started.
        Radio229805_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio229805_track_files);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio229805_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio229805_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio229805_track_types);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229805_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the animation now if the Refresh item exists, otherwise marks it for
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list. The adapter is created on the first call and later
     * only given the new playlist. The scroll position saved under listIndex is restored. With
     * both a playlist and the service present, a pending autoplay track, or track 0 when
     * playFirstOnConnect is set, starts only when the service is stopped or paused on another
     * playlist, so audio that is already playing is not interrupted.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // This activity serves as the click listener and the context-menu builder, and each row
        // uses the radio row layout.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, // ItemClickListener
                    this, // ContextMenuBuilder
                    playlist,
                    R.layout.audio_list_row_radio229805));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences gives this activity's own preferences file, the one savePlaylistState
        // writes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int firstVisible = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        // Both are needed: playTrack hands the playlist to the service.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Start the track only if the service is stopped, or paused on another playlist
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                // The pending index is used up even when the service was busy, so it is not tried
                // again later.
                autoPlayTrack = -1;
            }
            else
            {
                if (!playFirstOnConnect)
                {
                    return;
                }
                // Reached only when playFirstOnConnect is set; track 0 starts under the same
                // stopped-or-paused-elsewhere rule.
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Named preferences shared across the app that hold PLAYLIST_MODE and REPEAT_MODE, separate
     * from the list position file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE preference, then our playlist's mode, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, to the activity's own preferences. It runs in onPause and before a manual refresh;
     * nothing is saved before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example with an empty list, is stored as 0, so the restore scrolls
            // to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
     * or stopped. AudioServiceReceiver uses it to ignore broadcasts about other playlists.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The timer may stop in its hidden phase, so the time view is made visible again afterwards.
     */
    private void stopBlinking()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The BlinkTimer supplies the ticks; each tick runs the toggle defined above.
     */
    private void startBlinking()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    /*
    Return true if the permission is not required or has been
    granted. Return false if the permission is still needed.
    */
    private boolean canWriteSettings()
    {
        boolean hasPermission;
        // Settings.System.canWrite exists from API 23, Marshmallow. Before that there is no
        // runtime check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        else
        {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Used to refuse ringtones and to hide the ringtone menu entry on devices without telephony.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The animation is the Refresh item's expanded action view. Until that item exists,
     * refreshAnimating stays true and onCreateOptionsMenu calls this again.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Clears the request flag even when there is no item, so a later menu build does not start a
     * finished animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Acts only while the service holds this playlist. With a track loaded it shows the time, 0:00
     * when the position is -1, and keeps the once-per-second update running while playing; without
     * a track it shows 0:00. The buttons are updated in both cases.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is read from the service only when trackTitleView is null, as it is
                // after onStop or playTrack clear it.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Any pending copy posted through this view is removed before one is posted,
                    // so repeated calls do not stack update chains.
                    if (currentTimeView != null)
                    {
                        // Post if the time view is ready
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Places the current playlist in the manager's shared slot and asks the manager to write it to
     * the JSON file. PLAYLIST_SAVED needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.action.SAVE",
                null,
                this,
                Radio229805_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229805_playlist.json");
        // The slot is filled before the SAVE intent starts the manager.
        Radio229805_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action, 6 info, 1 ringtone,
     * 2 notification, 3 alarm and 4 share, and the item id carries the row position;
     * onContextItemSelected reads both back. An invalid position gives no entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            // Info is offered only when the row has an item; without one the header falls back to
            // the generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, while the notification and alarm entries depend
        // only on their flags.
        if (ringtoneAllowed && hasPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio229805_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is static, so one checker is shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings screen is handled here. If the permission is now granted and a
     * request is pending, the request starts again through setAsSoundWithPermission, which next
     * checks storage permission; otherwise the request is dropped. The superclass is called
     * afterwards for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RESULT_WRITE_PERMISSION:
                if (canWriteSettings())
                {
                    // The permission has been granted
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        setAsSoundWithPermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    // The permission was denied. Reset values.
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control panel buttons. Play hands our playlist to the service and plays its
     * current index, while pause and stop go to the service whatever playlist it holds. Previous
     * and next go through the service only when it holds this playlist; otherwise they move our
     * playlist's cursor and redraw the rows. Nothing happens for a null view or an unknown id.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Set this playlist as current in the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // Without a playlist, index 0 is sent.
                        int position = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        // Pause is sent even when the service is playing another playlist.
                        Intent cleanIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(cleanIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent cleanIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(cleanIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is not on this playlist, the button only moves the cursor
                    // and no audio starts.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent cleanIntent = new Intent(audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(cleanIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent cleanIntent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(cleanIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A missing playlist or mode counts as OFF, so the first press turns on
                    // single-track repeat. Presses cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                    // OFF, each with its own toast.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode
                            : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the row
     * position. Each known group returns true even when its action is skipped for a missing
     * playlist, service or permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        final int id = item.getItemId();
        // An item id of -1 goes straight to the superclass.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 match the entries added in onCreateTrackContextMenu; the other
        // groups are handled here too.
        int category = item.getGroupId();
        switch (category)
        {
            case 1:
                // Save track as ringtone
                handled = true;
                // Write-settings access is checked first, and storage permission is checked inside
                // setAsSoundWithPermission, so one request can pass through two system prompts in
                // turn.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, id);
                    }
                }
                break;
            case 2:
                // Save track as Notification sound
                handled = true;
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, id);
                    }
                }
                break;
            case 3:
                // Save track as Alarm sound
                handled = true;
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, id);
                    }
                }
                break;
            case 4:
                // Share track
                handled = true;
                if (shareAllowed)
                {
                    // Share text comes from getNowPlayingText, with the listening_to message and
                    // app name as the fallback for an empty result.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            String nowPlaying = getNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Show Track Info
                handled = true;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingTrackInfoItem to choose and start the fetch.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GET_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                // Download the track and play it when ready
                handled = true;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Two separate ids from RequestCodes are used. PendingIntents whose intents
                        // differ only in extras are matched when their request codes are equal, so
                        // sharing one code would let one intent take over the other's extras.
                        int requestCode = RequestCodes.next();
                        // This play intent is fired once the download is ready. It carries the
                        // track index, player type, playlist id, the manager's action prefix and
                        // any title, plus a PendingIntent for loading the saved playlist file.
                        Playlist sharedPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", id);
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                        if (sharedPlaylist != null)
                        {
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", sharedPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio229805_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", trackTitle);
                        }
                        // Intent to load the saved playlist
                        Intent loadCacheIntent = Radio229805_PlaylistManager.createLoadIntent(this,
                                "Radio229805_playlist.json");
                        // With flags 0 an existing PendingIntent whose request code and intent
                        // match is returned as it is, with its old extras; the distinct codes keep
                        // the load and play intents apart.
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadCacheIntent,
                                        0));
                        // Sent when the item is ready to play
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);

                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent starts the service with AUTOPLAY and the
                            // same play PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(selectedItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Cache a single track
                handled = true;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Same two routes as the download above, but nothing plays when the file
                        // is ready.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Stop downloading
                handled = true;
                // Cancelling needs a bound cache service; without one the action does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both play entries call playTrack with the row position.
            case 14:
            case 15:
                // Play or Play Full Download
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16:
                // Pause the currently playing track
                handled = true;
                // Pauses only when the row is the service's current track on this playlist; any
                // other row is consumed with no effect.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent cleanIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(cleanIntent);
                }
                break;
            case 17:
                // Stop the currently playing track
                handled = true;
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent cleanIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(cleanIntent);
                }
                break;
            case 18:
                // Reset saved position
                handled = true;
                if (audioService != null && playlist != null)
                {
                    // For the track now playing, the service's playback is reset and, when the
                    // cache service is bound, the stored progress is zeroed. For any other row
                    // only the stored progress is zeroed, which needs the cache service. The rows
                    // are redrawn only when something was reset.
                    boolean positionReset = false;
                    boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (isCurrent)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        positionReset = true;
                    }
                    if (positionReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete downloaded track
                handled = true;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null)
                    {
                        // The cache service deletes directly when bound; otherwise a DELETE intent
                        // starts it with the item's URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                    "net.mivorio.dev260045.app790927.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled)
        {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called once per id by the managed-dialog mechanism; onPrepareDialog fills the dialog on
     * every showDialog. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach
     * the inflated views.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The flag drops on both OK and cancel, so onSaveInstanceState
                                // stops recording the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case DIALOG_GET_INFO_PROGRESS:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the background fetch and clears the pending item;
                        // removeDialog makes the next request build a new progress dialog. Without
                        // a running task the dialog simply closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_INFO_PROGRESS);
                        }
                    }
                });
                return progressDlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the menu, then keeps or removes Share and Refresh according to shareMenuShown and
     * refreshNeeded. refreshMenuItem is captured here, so a refresh requested before the menu
     * existed, marked by refreshAnimating, starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Hide the Refresh item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass receives the inflater and the menu with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink timer. Unbinding and
     * receiver removal have already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the list position and then expands the
     * playlist again from resources. The repeat items need a playlist; without one they go to the
     * superclass. Share builds its text from the service's current track or from our current item,
     * falling back to the listening_to message with the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                // The service's now-playing text is used unless it is empty or equals the no_track
                // string, and a remote current item's URI is appended after a space.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor))
                        : nowPlaying;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views and restores the dialog and refresh state from savedState, then obtains a
     * playlist. If the manager is idle, an expandable list is loaded from its JSON file, and a
     * fixed list is built from the resource arrays at once. If the manager is already busy, only
     * the expandable and refresh flags are set, and the refresh animation resumes during an
     * expansion. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // The receivers registered in onStart use this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio229805_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            // setInflatedId(-1), which is View.NO_ID, lets the inflated panel keep the id from its
            // own layout. onToolbarSwatchReady later looks up R.id.music_controls as a
            // LinearLayout.
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(-1);
            View musicPanel = musicStub.inflate();
            if (musicPanel == null)
            {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the calls below use it without a check.
        // setHasFixedSize tells RecyclerView that content changes do not change its size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 default is replaced.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAppNameRes(this);
        }
        // Becomes true when a track info dialog was showing or a fetch was pending; it selects a
        // maximum age of 0 below.
        boolean wasShowingInfo = false;
        if (savedState != null)
        {
            wasShowingInfo = savedState.getBoolean(HAND_SHOWING_INFO);
            showingTrackInfo = wasShowingInfo;
            lastBadHtml = savedState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = savedState.getParcelable(SAVED_PENDING_HANDLER_ITEM);
            // A restored pending item means a fetch was cut off by recreation, so it is treated
            // like a showing dialog.
            if (pendingTrackInfoItem != null)
            {
                wasShowingInfo = true;
            }
            trackInfoTitle = savedState.getString(INFO_DIALOG_TITLE);
            trackInfoAlbum = savedState.getString(INFO_DIALOG_ALBUM);
            trackInfoArtist = savedState.getString(INFO_DIALOG_ARTIST);
            trackInfoYear = savedState.getString(INFO_DIALOG_YEAR);
            trackInfoShoutcast = savedState.getString(INFO_DIALOG_SHOUTCAST);
            trackInfoDescription = savedState.getString(INFO_DIALOG_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(INFO_SCROLL_Y, 0);
            statusText = savedState.getString(SAVED_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The three refresh flags are restored here, but the branches below may recompute
            // them.
            refreshAnimating = savedState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no track starts by itself.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // When the manager is not loading or expanding, this activity starts the work itself.
        if (!Radio229805_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio229805_track_types,
                    R.array.Radio229805_track_files);
            if (playlistIsExpandable)
            {
                refreshNeeded = true;
                // Example: a fresh start passes 86400000 ms, one day, while recreation with an
                // info dialog open or pending passes 0.
                long playlistTimeoutMillis = (!showingTrackInfo && !wasShowingInfo ?
                        86400000L :
                        0L);
                loadPlaylist(playlistTimeoutMillis);
            }
            else
            {
                // A fixed list is built synchronously, so refreshPlaylistView can show it at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio229805/radio_playlist_790927_260045_229805";
                Playlist.PlaylistBuilder tracks = expander.fromResources(this,
                        R.array.Radio229805_track_files,
                        R.array.Radio229805_track_titles,
                        R.array.Radio229805_track_descriptions,
                        R.array.Radio229805_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the same id expandPlaylist uses, so both sources give the
                // playlist the same id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation during manager work the restored flags are kept, and the result
            // arrives through PlaylistManagerReceiver after onStart registers it.
            if (savedState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio229805_track_types,
                        R.array.Radio229805_track_files);
                refreshNeeded = playlistIsExpandable;
            }
            if (Radio229805_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay is read once here; later rotations are not recorded.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes the control colours come from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * For the progress dialog, starts the fetch that fits pendingTrackInfoItem: a status page read
     * for live streams, which is skipped when the URL equals lastBadHtml, an AssetInfoTask on an
     * asset file, or a StreamInfoTask for other URIs. Each fetch ends in showTrackInfo, and with
     * no item the dialog is removed. For the info dialog, copies the saved fields into the
     * inflated views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_GET_INFO_PROGRESS:
            {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // Live streams are handled first, and break skips the asset and stream paths.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            // Try to read the stream's status page
                            pendingTrackInfoItem = item;
                            // A null or TrackInfo2.empty() result records the URL in lastBadHtml,
                            // so reopening info for the same stream skips the network and shows
                            // the item's own details.
                            RemoteInfoTask task = new RemoteInfoTask(new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 result)
                                {
                                    if (result == null || result == TrackInfo2.empty())
                                    {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }
                    // For other items the listener passes any result on, with no lastBadHtml
                    // bookkeeping.
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo2 result)
                        {
                            showTrackInfo(item, result);
                        }
                    };
                    // Asset paths are resolved against the playlist folder when one is set.
                    // Example: folder a and uri b.mp3 open a/b.mp3; an empty or missing folder
                    // opens b.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + filename
                                    : filename;
                            // openFd throws IOException when the file is missing or stored
                            // compressed. The dialog then shows the item without stream data.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any item that is neither a live stream nor an asset is read through its URI.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    // With no item there is nothing to fetch. Removal is posted because this
                    // dialog is being prepared at this moment.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Filled only while the dialog is flagged as showing and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View heading;
                    View bar;
                    TextView text;
                    TextView headingText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (headingText != null)
                    {
                        // An empty title is replaced by the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        headingText.setText(title);
                    }
                    // Every section below follows one rule: with a non-empty value its heading,
                    // divider line and text are shown; otherwise all three are set to GONE.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    bar = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    bar = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    bar = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bar = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    bar = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // text. Only the description section restores the saved scroll offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (bar != null)
                        {
                            bar.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pendingType used when asking, so it selects the sound type, and the
     * track comes from pendingIndex. An empty grantResults means the request was interrupted, and
     * nothing is set. The pending pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted. Save as ringtone.
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted. Save as notification sound.
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted. Save as alarm sound.
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, the manager's status is read
     * again. EXPANDED leads to another expansion and SAVED to a load with a one-day maximum age;
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            // readStatus takes this activity as its context and returns a PlaylistStatus.
            PlaylistStatus status = Radio229805_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, lastBadHtml, the info dialog's text and scroll position, the refresh
     * flags and the status line, all of which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only when non-null; onCreate then gets null from getParcelable.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(SAVED_PENDING_HANDLER_ITEM, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(HAND_SHOWING_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise
        // INFO_SCROLL_Y is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INFO_DIALOG_TITLE, trackInfoTitle);
        outState.putString(INFO_DIALOG_ALBUM, trackInfoAlbum);
        outState.putString(INFO_DIALOG_ARTIST, trackInfoArtist);
        outState.putString(INFO_DIALOG_YEAR, trackInfoYear);
        outState.putString(INFO_DIALOG_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INFO_DIALOG_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService with a START intent, binds AudioCacheService and registers three local
     * receivers. Each step is guarded by its flag or field, so onStart does not bind or register
     * twice before onStop runs.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player, or start it if the player is not running.
        if (!serviceBound && !serviceBinding)
        {
            // Marked before bindService so that onStop unbinds even if the connection never
            // completes.
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790927.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set straight after bindService, before the connection callback has run.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Get progress update broadcasts
        if (audioServiceReceiver == null)
        {
            // Local broadcasts from AudioService about state, now-playing text, position, track
            // changes and errors.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
            // A broadcast without categories still matches, because matching requires only that
            // the intent's categories be present in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Broadcasts sent while the activity was stopped were missed, so the panel is refreshed
        // from the service if it is already bound.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and forgets cached views. The
     * next onStart then binds again and updateNowPlaying refreshes the title.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A fixed playlist built from resources is not written to the file.
        if (playlistIsExpandable)
        {
            if (!Radio229805_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The task is cancelled before the cache service is unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Either flag triggers the unbind, covering a bind that was still in progress.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Both views are looked up again after the restart, and a null title view lets
        // updateNowPlaying set the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * swatchColor -1 means there is no swatch, and only the control colours are applied again. The
     * text colour is passed on, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicPanel != null)
            {
                musicPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorTextColor);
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

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR results; both branches leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the results of the asynchronous playlist work started by loadPlaylist,
     * expandPlaylist and savePlaylist. LOADED and EXPANDED take the manager's shared playlist, set
     * repeat to OFF and shuffle to the saved mode, sync it with the service and redraw the list.
     * NOT_LOADED falls back to expansion from resources, and ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, from the old list: the service takes the
                // new list only when it had none or held a list that isSameAs the old one.
                boolean replaceServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null shared playlist leaves everything as it was.
                Playlist dest = Radio229805_PlaylistManager.getSharedPlaylist();
                if (dest != null)
                {
                    playlist = dest;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is saved again at once.
                    savePlaylist();
                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replaceServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as LOADED, but the list is not saved here because expandPlaylist
                // asked the manager to save after expanding.
                Playlist dest = Radio229805_PlaylistManager.getSharedPlaylist();
                if (dest != null)
                {
                    playlist = dest;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("net.mivorio.dev260045.app790927.Radio229805.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException when the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control panel, but only while the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts about another playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // While preparing, the title comes from the service and the pause button shows
                    // early; the time and seek bar reset to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up here, and only here, if it has not been cached
                    // yet.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows no_track, so an old track
                        // name or error message does not linger after stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle(""); // Clear the previous status message
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Pausing swaps to the play button and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each one can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra is in seconds and defaults to 0; it feeds both the bar and
                // the clock.
                if (seekBar != null)
                {
                    int seconds = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setCurrentTime(TimeFormatter.format(seconds));
                }
                else
                {
                    int seconds = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seconds));
                }
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as no_track. Non-empty text is replaced by an empty string
                // when the service is stopped and the title does not already read no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = ""; // Clear the previous status message
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title line and are saved with it as statusText.
                String message = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Checks every item's cache entry against its file and the service's playback on a background
     * thread. onPostExecute redraws the list when any entry changed. It reads the activity's
     * fields through the activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object>
    {
        /**
         * Assigned before execute and read from the background thread.
         */
        Radio229805 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean playlistChanged = false;
            // Read once at the start, so a playlist swapped in during the run is not seen.
            final Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && activity.audioCacheService != null)
            {
                // Queued downloads are started again only on Wi-Fi.
                boolean onWifi = NetworkState.isWifi();
                if (activity.audioService != null)
                {
                    boolean currentPlaylistIsPlaying = syncPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, comparison is against AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem currentItem = currentPlaylistIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = syncPlaylist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
                    {
                        AudioItem item = syncPlaylist.getItem(itemIndex);
                        if (item == null)
                        {
                            continue;
                        }
                        String itemSource = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // A flagged cached entry loses the flag when its file is gone. A
                        // DOWNLOADED entry gains the flag when its file exists and is reset to
                        // NONE otherwise. Both outcomes mark the playlist as changed.
                        if (activity.audioCacheService.hasItem(itemSource))
                        {
                            CacheItem ci = activity.audioCacheService.getItem(itemSource);
                            if (ci.cached)
                            {
                                // An available entry stays available only while its file exists;
                                // otherwise it is marked unavailable.
                                if (!activity.isCachedFileAvailable(ci.fileName))
                                {
                                    // We cannot play this item. Change its availability status.
                                    activity.audioCacheService.setItemFlag(itemSource, false);
                                    playlistChanged = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // This branch always marks a change, whichever way the file check
                                // goes.
                                if (activity.isCachedFileAvailable(ci.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(itemSource, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(itemSource, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }

                            CacheItem.CacheState currentState = ci.state;
                            // On Wi-Fi a QUEUED downloadable non-live item is queued again. A
                            // PLAYING or STREAMING mark on a row that is not the service's current
                            // item becomes STOPPED.
                            if (onWifi && currentState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) &&
                                    (!currentPlaylistIsPlaying || !isCurrentItem))
                            {
                                activity.audioCacheService.setItemState(itemSource, CacheItem.CacheState.STOPPED);
                                playlistChanged = true;
                            }
                        }

                        // Update the state of the track we are playing
                        if (currentPlaylistIsPlaying && isCurrentItem)
                        {
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. When stopped it is left as is, and continue skips
                            // marking a change.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(itemSource, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(itemSource, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                // Not playing and not paused means stopped, so nothing is written.
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(itemSource, CacheItem.CacheState.PAUSED);
                            }
                            playlistChanged = true;
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run, with the same outcomes as
                    // above; play states are not touched.
                    int itemCount = syncPlaylist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++)
                    {
                        AudioItem item = syncPlaylist.getItem(itemIndex);
                        if (item == null)
                        {
                            continue;
                        }
                        String itemSource = item.uri;
                        if (activity.audioCacheService.hasItem(itemSource))
                        {
                            CacheItem ci = activity.audioCacheService.getItem(itemSource);
                            if (ci.cached)
                            {
                                if (activity.isCachedFileAvailable(ci.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(itemSource, false);
                            }
                            else
                            {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (activity.isCachedFileAvailable(ci.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(itemSource, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(itemSource, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistChanged = true;
                        }
                    }
                }
            }
            // The flag is boxed into the Object result that onPostExecute reads.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // isCancelled is checked so a task cancelled in onStop leaves the list alone.
            Boolean updateNeeded = (Boolean) result;
            if (!isCancelled() && updateNeeded && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
