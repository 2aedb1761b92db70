/*
 * Runs a radio-style playlist screen. It builds a playlist or loads one, shows it in a
 * RecyclerView and controls playback through a bound AudioService; an AudioCacheService is also
 * bound so the cache state of each track can be checked against the files on disk. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves the playlist file
 * when it is expandable, cancels the cache sync task, unbinds the services and unregisters the
 * receivers. Loading and expanding the playlist happen in Radio229812_PlaylistManager, whose
 * broadcasts replace the `playlist` field and pass it on to the service and the adapter. Setting a
 * track as a ringtone, notification or alarm sound goes through write-settings and storage
 * permission checks, with pendingType and pendingTrack holding the request while the dialogs are
 * open.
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

public class Radio229812 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it in, and the
     * share paths use it to build fallback text when a track yields none.
     */
    int appTitleRes = -1;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind; almost every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack and onStart
     * read it to decide whether to bind again.
     */
    private boolean serviceBound;

    private AudioCacheService audioCacheService;

    /**
     * Set in onServiceConnected for the cache connection and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;

    /**
     * Set before bindService is called in onStart, so a second onStart before the connection
     * arrives does not bind twice; onStop unbinds when either this or cacheBound is set.
     */
    private boolean cacheBinding;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheHelper pendingItemHolder;
    /**
     * Created again on each cache-service connection and cancelled in onStop, so a sync never
     * keeps running after the screen is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Vertical scroll offset of the track-info dialog; it is saved only while that dialog is
     * showing and applied again when the description section is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the track-info dialog (id 2). fillTrackInfo sets them,
     * onPrepareDialog shows them, and they are kept in the instance-state bundle across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for the progress dialog (id 3); it is saved in
     * instance state so the lookup can start again after recreation, and it is cleared once the
     * result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The last live-stream URL whose lookup returned no details; isNewFailedUrl compares against
     * it so the same stream is not queried again. Declared volatile, so a write on one thread is
     * seen by reads on others.
     */
    volatile String lastFailedUrl;

    /**
     * Decides how the playlist is obtained: when true, onCreate asks the playlist manager to load
     * it, onRestart reloads or expands it, and onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first service connection or setupPlaylistView plays track 0, and the flag is
     * then cleared; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it finds this set.
     */
    private boolean refreshInProgress;

    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is kept
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; onPrepareDialog fills that dialog only when this
     * is set, and its OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Request code of the ringtone request waiting for permission: 1 ringtone, 2 notification, 3
     * alarm; -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist index that goes with pendingType; -1 when nothing is pending.
     */
    private int pendingTrack = -1;
    /**
     * Set from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * in instance state and compared with the no_track string to decide when to clear the title.
     */
    private String statusText;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is made lazily and then reused by showToast, which only replaces its text before
     * showing it again.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * pendingColor is the colour applied to the playback icons and text; toolbarColor is its
     * tinted form worked out in applyToolbarColor.
     */
    private int pendingColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blinker tick to decide whether the time text is shown or hidden next.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it is tied to the main thread's Looper; lookup
     * results post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is read only on
     * a fresh start and reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated in onCreateDialog(2); onPrepareDialog and onSaveInstanceState look up its child
     * views.
     */
    private View trackInfoView;
    /**
     * The metadata lookup now running; cancelling the progress dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item while needRefresh is set; the refresh
     * animation start and stop methods act on it.
     */
    private MenuItem refreshMenuItem;


    /**
     * On connect it takes the service from the binder, updates the controls, resumes blinking if
     * this playlist is paused, works out which playlist the service should hold, and then runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override 
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            // The later null checks cover serviceRef.get() returning null, in which case only
            // serviceBound and the UI refresh take effect.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Blink the time display while this playlist is paused
            if( audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if( blinker != null )
                {
                    blinker.start();
                }
            }

            // When the service has no playlist, or an empty one, this screen's playlist is given
            // to it with auto-play turned off, so binding alone does not start any sound.
            if( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                }
                else if( playlist.isSameAs( servicePlaylist ) )
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }

                // An index from the launch intent takes priority over the plain auto-play flag,
                // and each is used only once. playTrack looks the item up through the adapter, so
                // nothing plays until setupPlaylistView has attached one.
                if( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        @Override 
        public final void onServiceDisconnected( ComponentName className ) 
        { 
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * When the cache service connects, it is pointed at its data files and a CacheSyncTask is
     * started to check the playlist against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override 
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // Tell the cache service which files to use for cache parameters
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.mergeFromFile( "Radio229812_cache.dat" );
            // The activity field must be set before execute, because doInBackground reads it
            // straight away on the worker thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio229812.this;
            cacheSyncTask.execute();
        }

        @Override 
        public final void onServiceDisconnected( ComponentName className )
        { 
            cacheBound = false;

            // pendingItemHolder is dropped along with the lost cache connection.
            pendingItemHolder = null;
        }
    };

    /**
     * Each tick swaps the time text between visible and invisible; the tick rate lives in
     * BlinkTimer. It is started when this playlist is paused and stopped on Preparing, Stopped,
     * Playing and in onStop, which all leave the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            if( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the playback position once per run and shows it on the seek bar, if present, and in
     * the time text. It posts itself again one second later only while the service reports
     * playing, so the updates stop by themselves when playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if( audioService != null )
            {
                if( progressBar != null )
                {
                    int millisecs = audioService.getPosition();
                    // A position of -1 means none is known: the bar is given -1 and the text falls
                    // back to 0:00 instead of a formatted time.
                    if( millisecs != -1 )
                    {
                        progressBar.setProgress( millisecs );
                        setCurrentTimeText( TimeFormatter.format( millisecs ) );
                    }		
                    else
                    {
                        progressBar.setProgress( millisecs );
                        setCurrentTimeText( "0:00" );
                    }

                    if( audioService.isPlaying() )
                    {
                        // It is rescheduled on whichever view is present; progressBar is only
                        // looked up in the Stopped state branch of the receiver.
                        progressBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    int millisecs = audioService.getPosition();
                    if( millisecs != -1 )
                    {
                        setCurrentTimeText( TimeFormatter.format( millisecs ) );
                    }		
                    else
                    {
                        setCurrentTimeText( "0:00" );
                    }

                    if( audioService.isPlaying() )
                    {
                        currentTimeView.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };


    /**
     * Builds the share text for an item. A title with album, artist or year becomes "title (album,
     * artist, year)" with the missing parts left out, remote items get their uri added, and
     * untitled items fall back to the uri alone. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String nowPlaying = "";
        if( item != null )
        {
            String title = item.title;
            if( title != null && title.length() > 0 )
            {
                String column1 = item.album;
                String column2 = item.artist;
                String column3 = item.year;
                boolean hasAlbum = column1 != null && column1.length() > 0;
                boolean hasArtist = column2 != null && column2.length() > 0;
                boolean hasYear = column3 != null && column3.length() > 0;

                String result;
                // Example: title "Song", album empty, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with only album "Live" it gives "Song (Live)"; with none of the
                // three it is just "Song".
                if( hasAlbum || hasArtist || hasYear )
                {
                    result = title + " (";
                    if( hasAlbum )
                    {
                        result += column1;
                        if( hasArtist )
                        {
                            result += ", " + column2;
                        }

                        if( hasYear )
                        {
                            result += ", " + column3;
                        }
                    }
                    else if( hasArtist )
                    {
                        result += column2;
                        if( hasYear )
                        {
                            result += ", " + column3;
                        }
                    }
                    else if( hasYear )
                    {
                        result += column3;
                    }

                    result += ")";
                }
                else
                {
                    result = title;
                }

                // A remote item's uri is added after a space, so the shared text carries the
                // stream address after the description.
                if( item.isRemote() )
                {
                    if( result.length() > 0 )
                    {
                        result += " ";
                    }

                    result += item.uri;
                }

                nowPlaying = result;
            }
            else
            {
                // With no title, the uri alone is used, without the album, artist or year; if the
                // uri is empty too, nowPlaying stays empty.
                String filename = item.uri;
                if( filename != null && filename.length() > 0 )
                {
                    nowPlaying = item.uri;
                }
            }
        }

        // The listening_to format is applied even when nowPlaying is empty.
        return getString( R.string.listening_to, nowPlaying );
    }


    /**
     * Stores the request before anything else so the permission callbacks can find it later.
     * Without storage permission it either shows the rationale dialog or asks directly, with the
     * request id as the permission request code; with the permission already granted it maps id 1,
     * 2 or 3 to a RingtoneManager type and sets the sound at once.
     */
    private void setAudioWithPermission( int permissionRequestId, int position )
    {
        pendingType = permissionRequestId;
        pendingTrack = position;
        if( ContextCompat.checkSelfPermission( this,
                                                   "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                                                                       "android.permission.WRITE_EXTERNAL_STORAGE" ) )
            {
                String message =
                    getString( R.string.file_save_permission_request );
                showPermissionDialog( message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // OK asks for the permission with pendingType as the request code, so
                        // onRequestPermissionsResult switches on the same 1, 2 or 3; Cancel, any
                        // other button, or dismissing the dialog drops the pending request.
                        switch( which )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Radio229812.this,
                                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                                        pendingType );
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                } );
            }
            else
            {
                // No explanation needed--we can request the permission.
                ActivityCompat.requestPermissions( this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        permissionRequestId );
            }
        }
        else
        {
            // Permission has already been granted
            int audioType = -1;
            // Ids outside 1 to 3 do nothing; all three known ids go to setAudioAsType with their
            // matching RingtoneManager type.
            switch( permissionRequestId )
            {
                case 1:
                    audioType = RingtoneManager.TYPE_RINGTONE;
                    setAudioAsType( position, audioType );
                    break;

                case 2:
                    audioType = RingtoneManager.TYPE_NOTIFICATION;
                    setAudioAsType( position, audioType );
                    break;

                case 3:
                    audioType = RingtoneManager.TYPE_ALARM;
                    setAudioAsType( position, audioType );
                    break;

                default:
                    break;
            }
            // The work above finished synchronously, so the pending request is cleared straight
            // away.
            pendingType = -1;
            pendingTrack = -1;
        }
    }


    /**
     * Starts the playlist manager with a LOAD action, the playlist file name and the age limit
     * passed on unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver turns the latter into an expansion.
     */
    private void loadPlaylist( long maxPlaylistAgeMillisecs )
    {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.action.LOAD",
            null, this, Radio229812_PlaylistManager.class );

        intent.putExtra( "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME",
                         "Radio229812_playlist.json" );
        intent.putExtra( "net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS",
                         maxPlaylistAgeMillisecs );

        startService( intent );
    }


    /**
     * One listener handles both OK and Cancel and tells them apart by the `which` argument;
     * dismissing the dialog by back or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener onRetryClickListener,
                                        DialogInterface.OnCancelListener onCancelListener )
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );

        builder.setMessage( message ).
            setPositiveButton( android.R.string.ok, onRetryClickListener ).
            setNegativeButton( android.R.string.cancel, onRetryClickListener ).
            setOnCancelListener( onCancelListener );

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Called from a lookup task's listener. It clears the task and pending item, then posts the
     * dialog switch to the handler so removeDialog and showDialog run as one step on the main
     * thread.
     */
    private void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if( handler != null )
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one through onCreateDialog.
                    removeDialog( 3 );
                    fillTrackInfo( item, info );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    // When a live stream's lookup yields nothing, whether null or the shared empty
                    // result, its uri is remembered, so the next request for the same stream shows
                    // the empty dialog at once instead of querying again.
                    if( isNewFailedUrl( item.uri ) && (info == null || info == TrackInfo2.empty()) )
                    {
                        lastFailedUrl = item.uri;
                    }
                }
            };

            handler.post( runnable );
        }
    }


    /**
     * Fills the dialog fields. When details were found, the stream's current song is added under
     * the item title and a block of status, listener, peak, maximum and bitrate lines is built,
     * split by the platform line separator. Artist, album and year are always blanked, so their
     * sections stay hidden in the dialog.
     */
    private void fillTrackInfo( AudioItem item, TrackInfo2 info )
    {
        String siteInfo;
        if( info != null && info != TrackInfo2.empty() )
        {
            String delimiter = System.getProperty( "line.separator" );
            // Example: item title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune"; an empty song title leaves just "Station".
            if( info.getSongTitle().length() > 0 )
            {
                trackInfoTitle = item.title + delimiter + delimiter + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            int resId = info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline;

            siteInfo = getString( resId ) + delimiter +
                getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) +
                delimiter +
                getString( R.string.metadata_peak_listeners, info.peakListeners ) +
                delimiter +
                getString( R.string.metadata_max_listeners, info.maxListeners ) + delimiter +
                getString( R.string.metadata_bitrate, info.bitrate );
        }
        else
        {
            trackInfoTitle = item.title;
            siteInfo = "";
        }

        trackInfoShoutcast = siteInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * Shows pause and hides play only when the service is playing this screen's playlist; in every
     * other case play is shown, so exactly one of the two is visible. The buttons are looked up
     * lazily and skipped if they are missing from the layout.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingPlaylist();
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if( playButton != null )
        {
            if( isPlayingThisPlaylist )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if( pauseButton != null )
        {
            if( isPlayingThisPlaylist )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }


    /**
     * A null url gives false, so null is never recorded as failed and never queried.
     */
    private boolean isNewFailedUrl( String url )
    {
        return url != null && !url.equals( lastFailedUrl );
    }


    /**
     * Resolves the name to a path through the cache service; false with no bound service or an
     * empty name, so those entries count as missing files.
     */
    private boolean cachedFileExists( String fileName )
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File( audioCacheService.getItemPath( fileName ) ).exists();
    }


    /**
     * Null or empty text is ignored, so callers can pass an optional message without checking it.
     */
    private void showToast( String text )
    {
        if( text != null && text.length() > 0 )
        {
            if( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }


    /**
     * Explains why system-settings write access is needed. OK opens the system screen for managing
     * this package's write-settings access with request code 50, and onActivityResult then checks
     * the access again and carries on with the stored pendingType and pendingTrack. Cancel or
     * dismissal drops the request.
     */
    private void requestWriteSettings( int permissionRequestId, int position )
    {
        pendingType = permissionRequestId;
        pendingTrack = position;
        String message =
            getString( R.string.write_settings_permission_request );
        showPermissionDialog( message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:net.mivorio.dev260045.app790927" ) );
                        startActivityForResult( intent, 50 );
                        break;

                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        } );
    }


    /**
     * Looks the view up lazily and does nothing if the layout has no time view.
     */
    private void setCurrentTimeText( String text )
    {
        if( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }


    /**
     * A colour of -1 means derive it from the toolbar theme's control colour; if that theme
     * attribute is missing, pendingColor keeps its previous value. Play, pause and stop icons and
     * the title and time text all get pendingColor, while toolbarColor holds the tinted form.
     */
    private void applyToolbarColor( int color )
    {
        if( color == -1 )
        {
            int resId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if( resId != 0 )
            {
                color = ThemeUtils.getControlColor( ThemeUtils.getThemedContext( this, resId ) );
                pendingColor = color;
            }
        }
        else
        {
            pendingColor = color;
        }

        toolbarColor = pendingColor;
        int resId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if( resId != 0 )
        {
            toolbarColor = ThemeUtils.getTintedColor( ThemeUtils.getThemedContext( this, resId ), pendingColor );
        }

        ImageView buttonImage;
        TextView textView;

        buttonImage = (ImageView) findViewById( R.id.play );
        if( buttonImage != null )
        {
            buttonImage.setColorFilter( pendingColor, PorterDuff.Mode.SRC_IN );
        }

        buttonImage = (ImageView) findViewById( R.id.pause );
        if( buttonImage != null )
        {
            buttonImage.setColorFilter( pendingColor, PorterDuff.Mode.SRC_IN );
        }

        textView = (TextView) findViewById( R.id.track_title );
        if( textView != null )
        {
            textView.setTextColor( pendingColor );
        }

        textView = (TextView) findViewById( R.id.time_current );
        if( textView != null )
        {
            textView.setTextColor( pendingColor );
        }

        buttonImage = (ImageView) findViewById( R.id.stop );
        if( buttonImage != null )
        {
            buttonImage.setColorFilter( pendingColor, PorterDuff.Mode.SRC_IN );
        }
    }


    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and a ringtone
     * is refused on devices without telephony. Otherwise the item, the playlist folder and the
     * type go to SetRingtoneService, whose outcome arrives as a broadcast. Each failure shows a
     * long toast instead.
     */
    private void setAudioAsType( int itemIndex, int type )
    {
        String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            AudioItem item;
            if( playlist != null )
            {
                item = playlist.isValidIndex( itemIndex ) ?
                    playlist.getItem( itemIndex ) : null;

                if( item != null )
                {
                    if( item.type.isLiveStream() )
                    {
                        String resultText = getString( R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeLabel( type ) );
                        Toast.makeText( this, resultText, Toast.LENGTH_LONG ).show();
                    }
                    else if( hasTelephony() || type != RingtoneManager.TYPE_RINGTONE )
                    {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", item );

                        intent.putExtra( "net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER",
                                         playlist.folder );

                        intent.putExtra( "net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            String resultText = getString( R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeLabel( type ) );
            Toast.makeText( this, resultText, Toast.LENGTH_LONG ).show();
        }
    }


    /**
     * statusText is updated even when the title view is missing, so the text can still be saved
     * and put back on recreation.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;
        if( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }


    /**
     * Moves the local playlist's current index, then gives the playlist to the service and starts
     * it at that position. The item is found through the adapter, so nothing happens without an
     * adapter or for an index it does not hold, and nothing happens while audioService is null.
     */
    private void playTrack( int position )
    {
        if( playlist != null )
        {
            playlist.setCurrentIndex( position );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( position ) : null;
        if( item != null )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;
                audioService.setAutoPlay( false );

                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position );
                startService( intent );

                // Clearing the cached title view makes refreshPlaybackUi treat the title as stale
                // and fetch the service's now-playing text again.
                trackTitleView = null;
                // This branch runs when a service reference is still held but the connection was
                // lost or unbound, for example after onStop; it binds again with the same play
                // intent.
                if( !serviceBound )
                {
                    serviceBinding = true;
                    bindService( intent, playerConnection, BIND_AUTO_CREATE );
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }


    /**
     * Maps the three RingtoneManager types to their display labels; any other value throws
     * IllegalArgumentException, and callers here pass only those three.
     */
    private String getRingtoneTypeLabel( int type )
    {
        int resId;
        switch( type )
        {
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
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( resId );
    }


    /**
     * Returns OFF in every case; loaded and expanded playlists take their repeat mode from here.
     */
    private static Playlist.RepeatMode getCurrentRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }


    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, then writes
     * it under PLAYLIST_MODE in the shared audio preferences that getCurrentPlayOrder reads first.
     * commit() writes synchronously before the optional toast.
     */
    private void setPlayOrder( Playlist.ShuffleMode mode, String message )
    {
        if( playlist != null )
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }


    /**
     * The service is changed through setRepeatMode instead of a playlist field; the local playlist
     * is updated and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        if( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }

        if( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }


    /**
     * Publishes an empty template playlist (fixed path, automatic source, stored shuffle mode,
     * repeat off, the class name as id) through setCurrentPlaylist, then asks the manager to
     * expand it from the four resource arrays and save the result to the playlist file. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio229812_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.path = "Radio229812/radio_playlist_790927_260045_229812";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio229812_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID",
                         R.array.Radio229812_track_files );
        intent.putExtra( "net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Radio229812_track_titles );
        intent.putExtra( "net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Radio229812_track_descriptions );
        intent.putExtra( "net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Radio229812_track_types );
        intent.putExtra( "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME",
                         "Radio229812_playlist.json" );
        intent.putExtra( "net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshAnimation();
    }


    /**
     * Attaches a new adapter or rebinds the existing one, restores the scroll position saved by
     * savePlaybackState, and then runs any pending auto-play. It does nothing before onCreate has
     * found the RecyclerView.
     */
    private void setupPlaylistView()
    {
        if( recyclerView == null )
        {
            return;
        }

        if( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                                                          R.layout.audio_list_row_radio229812 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        SharedPreferences preferences = getPreferences( MODE_PRIVATE );
        if( preferences != null )
        {
            int listIndex = preferences.getInt( "listIndex", 0 );
            if( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        if( playlist != null && audioService != null )
        {
            if( autoPlayTrack >= 0 )
            {
                boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                // && binds more tightly than ||, so playback starts only when the service is
                // stopped, or paused on a different playlist. Example: the service playing another
                // playlist meets neither case, so it is not interrupted, but autoPlayTrack is
                // still used up.
                if( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            }
            else
            {
                if( !autoPlayPending )
                {
                    // Nothing is pending, so this returns early; autoPlayPending is already false
                    // in this case.
                    return;
                }

                boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                if( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                {
                    playTrack( 0 );
                }
            }

            autoPlayPending = false;
        }
    }


    /**
     * The one preferences file that holds PLAYLIST_MODE and REPEAT_MODE; setPlayOrder,
     * setRepeatMode and getCurrentPlayOrder all use it.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences( "net.mivorio.dev260045.app790927.AudioActivity", MODE_PRIVATE );
    }


    /**
     * The stored preference wins, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getCurrentPlayOrder()
    {
        String savedMode = getAudioPreferences().getString( "PLAYLIST_MODE", null );
        Playlist.ShuffleMode mode = ( savedMode != null ) ? Playlist.ShuffleMode.valueOf( savedMode ) : null;
        if( mode == null )
        {
            if( playlist != null )
            {
                return playlist.shuffleMode;
            }

            if( audioService != null )
            {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }


    /**
     * Saves the first fully visible row, with -1 (none) stored as 0, plus the playlist's playback
     * state and current index into this activity's private preferences. Nothing is saved before
     * layoutManager exists. It runs on every pause and before a manual refresh.
     */
    private void savePlaybackState()
    {
        if( layoutManager != null )
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( firstVisible == -1 )
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences( MODE_PRIVATE );
            if( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null )
                {
                    editor.putInt( "listIndex", firstVisible );
                    if( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }


    // Hands the new playlist to the audio service, keeping the service's current track where possible.
    private void syncWithServicePlaylist( Playlist newPlaylist )
    {
        // Without a service playlist the new one is handed over directly; otherwise the service's
        // playback state is copied onto the new playlist first.
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.init();
                // When the service holds something other than the current local playlist, the
                // handover happens only if that is the same playlist as the new one; otherwise the
                // service keeps its own and this returns.
                if( !servicePlaylist.isEqualTo( playlist ) )
                {
                    if( !servicePlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }

                    // Keeps the service's index when the item at it is the service's current item;
                    // otherwise the current item is searched for in the new list, first as an item
                    // and then by uri. Example: service index -1, current item found at 6 in the
                    // new list, so index 6 becomes current.
                    int sameIndex = servicePlaylist.getCurrentIndex();
                    if( sameIndex == -1 ||
                        !AudioItem.areSame( servicePlaylist.getItem( sameIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if( currentTrack != null )
                        {
                            sameIndex = newPlaylist.indexOf( currentTrack );
                            if( sameIndex == -1 )
                            {
                                sameIndex = newPlaylist.indexOf( currentTrack.uri );
                            }
                        }
                        else
                        {
                            sameIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index as it
                    // was.
                    if( newPlaylist.isValidIndex( sameIndex ) )
                    {
                        newPlaylist.setCurrentIndex( sameIndex );
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }


    @Override
    public final void onTrackClick( int position )
    {
        // Negative positions are ignored so a click on a row with no position cannot reach
        // playTrack.
        if( position < 0 )
        {
            return;
        }

        playTrack( position );
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each entry's group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back. The
     * ringtone entry also needs telephony, matching the check in setAudioAsType.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int position )
    {
        if( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if( ringtoneAllowed && hasTelephony() )
            {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }

            if( notificationAllowed )
            {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }

            if( alarmAllowed )
            {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if( shareAllowed )
            {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio229812_activity_title );
    }


    @Override 
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker, using the "material" key.
        return parentChecker.isReachable( this, "material" );
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        // Request code 50 comes from requestWriteSettings. If access is now granted and a request
        // is still pending, the storage-permission step carries on; if access was refused, the
        // pending request is dropped. Every result also goes to super.
        if( requestCode == 50 )
        {
            if( canWriteSettings() )
            {
                if( pendingType != -1 &&
                    pendingTrack != -1 )
                {
                    setAudioWithPermission( pendingType, pendingTrack );
                }
            }
            else
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, intent );
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Handles the control buttons. Play gives this screen's playlist to the service and starts it
     * at the current index, or 0 with no playlist. Pause and stop send service actions. Prev and
     * next either send service actions or, when the service is on another playlist, only move the
     * local cursor and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick( View buttonView )
    {
        if( buttonView != null )
        {
            int id = buttonView.getId();
            if( id == R.id.play )
            {
                if( audioService != null )
                {
                    int index;
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;

                    Intent intent = new Intent( audioService.getPlayAction(), null,
                                                this, audioService.getClass() );

                    index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra( "net.mivorio.dev260045.app790927.extra.TRACK_INDEX", index );
                    intent.putExtra( "net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3 );
                    startService( intent );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if( id == R.id.pause )
            {
                if( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null,
                                                this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( id == R.id.stop )
            {
                if( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null,
                                                this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( id == R.id.prev )
            {
                // isPlayingPlaylist has already checked audioService for null, so it can be
                // dereferenced here.
                if( isPlayingPlaylist() )
                {
                    Intent intent = new Intent( audioService.getPrevAction(), null,
                                                this, audioService.getClass() );
                    startService( intent );
                }
                else if( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( id == R.id.next )
            {
                if( isPlayingPlaylist() )
                {
                    Intent intent = new Intent( audioService.getNextAction(), null,
                                                this, audioService.getClass() );
                    startService( intent );
                }
                else if( playlist != null )
                {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( id == R.id.indicator_shuffle )
            {
                Playlist.ShuffleMode current = getCurrentPlayOrder();
                if( current == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setPlayOrder( Playlist.ShuffleMode.SHUFFLE,
                                  getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setPlayOrder( Playlist.ShuffleMode.SEQUENTIAL, 
                                  getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if( id == R.id.indicator_repeat )
            {
                // With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK,
                // which is then applied only to the service.
                Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : getCurrentRepeatMode();
                switch( current )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                       getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                       getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF,
                                       getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * The item id carries the row position; -1 means the item did not come from the track menu and
     * goes to super. The ringtone, notification and alarm groups ask for write-settings access
     * first when it is missing. Groups whose conditions fail break to the final return true, so
     * the event is still consumed; only unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int position = item.getItemId();
        if( position == -1 )
        {
            return super.onContextItemSelected( item );
        }

        switch( item.getGroupId() )
        {
            case 1:
                if( ringtoneAllowed )
                {
                    if( canWriteSettings() )
                    {
                        setAudioWithPermission( 1, position );
                    }
                    else
                    {
                        requestWriteSettings( 1, position );
                    }
                    return true;
                }

                break;

            case 2:
                if( notificationAllowed )
                {
                    if( canWriteSettings() )
                    {
                        setAudioWithPermission( 2, position );
                    }
                    else
                    {
                        requestWriteSettings( 2, position );
                    }
                    return true;
                }
                break;

            case 3:
                if( alarmAllowed )
                {
                    if( canWriteSettings() )
                    {
                        setAudioWithPermission( 3, position );
                    }
                    else
                    {
                        requestWriteSettings( 3, position );
                    }
                    return true;
                }
                break;

            case 4:
                if( shareAllowed )
                {
                    // When the share text is empty, the app's own name is used instead; a missing
                    // playlist or item shows an error toast instead of a chooser.
                    Intent intent = null;

                    int errId = -1;
                    if( playlist != null )
                    {
                        AudioItem itemToShare =
                            playlist.getItem( position );

                        if( itemToShare != null )
                        {
                            String nowPlaying = buildNowPlayingText( itemToShare );
                            if( nowPlaying.length() == 0 )
                            {
                                String appTitle = 
                                    AppInfo.getAppName( this, appTitleRes );

                                nowPlaying = getString( R.string.listening_to, appTitle );
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                        }
                        else
                        {
                            errId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errId = R.string.error_no_playlist;
                    }

                    if( intent != null )
                    {
                        startActivity( intent );
                        return true;
                    }
                    else if( errId != -1 )
                    {
                        Toast.makeText( this, errId, Toast.LENGTH_LONG ).show();
                    }
                }
                break;

            case 6:
                // Only stores the item and opens the progress dialog; onPrepareDialog(3) picks the
                // right lookup task from the item's type.
                if( playlist != null )
                {
                    AudioItem infoItem = playlist.getItem( position );
                    if( infoItem != null )
                    {
                        infoItem.type.isLiveStream();
                        pendingTrackInfoItem = infoItem;
                        showDialog( 3 );
                    }
                }
                return true;

            // Downloads the track and then plays it. The play intent carries the index, player
            // type, playlist id, manager prefix, title and a nested PendingIntent that loads the
            // playlist file first. Each PendingIntent gets its own request code from
            // RequestCodes.next(), so they do not match and replace each other. Live streams and
            // items that cannot be downloaded fall through to the final return true.
            case 11:
                if( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem( position );
                    if( trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() )
                    {
                        PendingIntent autoPlayIntent = null;

                        int reqCode = RequestCodes.next();

                        Playlist playlistHint = playlist;
                        String trackTitle = trackItem.title;

                        // Make a pending play intent for when we need to autoplay the item
                        Intent playIntent = new Intent(
                            "net.mivorio.dev260045.app790927.audio.action.PLAY",
                            null, this, AudioService.class );

                        playIntent.putExtra( "net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position );

                        playIntent.putExtra( "net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3 );

                        if( playlistHint != null )
                        {
                            playIntent.putExtra( "net.mivorio.dev260045.app790927.extra.PLAYLIST_ID",
                                                 playlistHint.id );

                        }
                        playIntent.putExtra( "net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX",
                                             Radio229812_PlaylistManager.getPrefix() );

                        if( trackTitle != null && !trackTitle.isEmpty() )
                        {
                            playIntent.putExtra( "net.mivorio.dev260045.app790927.extra.TITLE", trackTitle );
                        }

                        // Make the pending load intent to load the playlist so we can play the autoplay item
                        Intent pendingLoadIntent = Radio229812_PlaylistManager.createLoadIntent(
                            this, "Radio229812_playlist.json" );

                        // Associate the playlist load and the play item intents with each other
                        playIntent.putExtra(
                            "net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService( this, RequestCodes.next(), pendingLoadIntent, 0 ) );

                        autoPlayIntent = PendingIntent.getService( this, reqCode, playIntent, 0 );
                        if( autoPlayIntent != null )
                        {
                            // Get the item to play through the cache service
                            if( audioCacheService != null )
                            {
                                // A bound cache service is called directly; otherwise the service
                                // is started with a DOWNLOAD intent carrying the same auto-play
                                // PendingIntent.
                                audioCacheService.downloadItem( trackItem.uri, false, true, autoPlayIntent );
                            }
                            else
                            {
                                // Tell the cache service to autoplay with this intent when the download finishes
                                Intent downloadIntent = new Intent( "net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(), AudioCacheService.class );

                                downloadIntent.putExtra( "net.mivorio.dev260045.app790927.extra.FROM_URI", trackItem.uri );
                                downloadIntent.putExtra( "net.mivorio.dev260045.app790927.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", autoPlayIntent );
                                startService( downloadIntent );
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }

                        return true;
                    }
                }
                break;

            case 12:
                // Queues a download with no auto-play, either through the bound service or with a
                // DOWNLOAD intent whose AUTOPLAY extra is false.
                if( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem( position );
                    if( trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() )
                    {
                        if( audioCacheService != null )
                        {
                            audioCacheService.enqueueDownload( trackItem.uri );
                        }
                        else
                        {
                            Intent downloadIntent = new Intent( "net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null,
                                                  getApplicationContext(), AudioCacheService.class );

                            downloadIntent.putExtra( "net.mivorio.dev260045.app790927.extra.FROM_URI", trackItem.uri );
                            downloadIntent.putExtra( "net.mivorio.dev260045.app790927.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        }

                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent to fall back on
                // here.
                if( playlist != null && audioCacheService != null )
                {
                    AudioItem trackItem = playlist.getItem( position );
                    if( trackItem != null )
                    {
                        audioCacheService.cancelDownload( trackItem.uri );
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack( position );
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause is sent only when this position is the current index of the playlist the
                // service holds; other rows fall through to return true with no effect.
                if( audioService != null )
                {
                    boolean playing = playlist != null &&
                              playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );

                    if( playing )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );

                        Intent pauseIntent = new Intent( audioService.getPauseAction(), null,
                                             this, audioService.getClass() );

                        startService( pauseIntent );
                        return true;
                    }
                }
                break;

            case 17:
                // Stop follows the same rule: only the row that is current on the service's
                // playlist can stop it.
                if( audioService != null )
                {
                    boolean playing = playlist != null &&
                              playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );

                    if( playing )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );

                        Intent stopIntent = new Intent( audioService.getStopAction(), null,
                                             this, audioService.getClass() );

                        startService( stopIntent );
                        return true;
                    }
                }
                break;

            case 18:
                // Resets a track's saved progress to 0. For the current track on the service
                // playback is reset too; for any other row only the cache progress is reset, which
                // needs the bound cache service. The list is redrawn when something changed.
                if( audioService != null && playlist != null )
                {
                    boolean playing = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
                    boolean needAdapterUpdate;
                    if( playing )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );

                        audioService.resetPlayback();

                        if( audioCacheService != null )
                        {
                            audioCacheService.setItemProgress( playlist.getItemUri( position ), 0 );
                        }

                        needAdapterUpdate = true;
                    }
                    else if( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress( playlist.getItemUri( position ), 0 );
                        needAdapterUpdate = true;
                    }
                    else
                    {
                        needAdapterUpdate = false;
                    }

                    if( needAdapterUpdate )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached item
                if( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem( position );
                    if( trackItem != null )
                    {
                        if( audioCacheService != null )
                        {
                            audioCacheService.deleteItem( trackItem.uri );
                        }
                        else
                        {
                            Intent deleteIntent = new Intent( "net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null,
                                                  getApplicationContext(), AudioCacheService.class );

                            deleteIntent.putExtra( "net.mivorio.dev260045.app790927.extra.FROM_URI", trackItem.uri );
                            startService( deleteIntent );
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected( item );

        }

        return true;
    }


    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before any playlist setup, and saved state is read
     * before choosing how to load the playlist. The playlist then comes from the manager
     * (expandable, or a load already running) or straight from the resource arrays.
     */
    @Override
    public void onCreate( Bundle savedState )
    {
        super.onCreate( savedState );

        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Radio229812_activity_title );

        ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
        if( viewStub != null )
        {
            viewStub.setLayoutResource( R.layout.radio_controls );
            // With the inflated id set to NO_ID, the inflated controls keep the id given in their
            // own layout instead of taking the stub's.
            viewStub.setInflatedId( View.NO_ID );

            View controlsView = viewStub.inflate();
            if( controlsView == null )
            {
                viewStub.setVisibility( View.GONE );
            }
        }

        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        if( stopButton == null )
        {
            stopButton = (ImageButton) findViewById( R.id.stop );
        }
        if( stopButton != null )
        {
            stopButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if( appTitleRes == -1 )
        {
            appTitleRes = AppInfo.getAppNameRes( this );
        }

        boolean trackInfoPending;
        // A saved pendingTrackInfoItem counts as a pending info lookup even when the dialog was
        // not yet showing; that affects the age limit chosen below.
        if( savedState != null )
        {
            trackInfoPending = savedState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedState.getString( "LastBad7Html" );

            pendingTrackInfoItem = (AudioItem) savedState.getParcelable( "GettingTrackInfo" );
            if( pendingTrackInfoItem != null )
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedState.getString( "TrackInfoArtist" );
            trackInfoYear = savedState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedState.getString( "StatusText" );
            if( statusText != null )
            {
                setTrackTitle( statusText );
            }

            refreshInProgress = savedState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not play
        // the track again.
        if( intent != null && savedState == null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayPending = false;
        if( !Radio229812_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio229812_track_types,
                                                        R.array.Radio229812_track_files );
            if( playlistExpandable )
            {
                needRefresh = true;
                // The age limit is 86400000 ms (one day) normally and 0 when an info dialog was
                // open or pending, as after recreation.
                long maxPlaylistAgeMillisecs =
                    !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

                loadPlaylist( maxPlaylistAgeMillisecs );
            }
            else
            {
                // Build the playlist directly from the resources and set up the adapter.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder( this );
                builder.path =
                    "Radio229812/radio_playlist_790927_260045_229812";

                Playlist.PlaylistBuilder resourceBuilder = builder.
                    fromResources( this, R.array.Radio229812_track_files,
                       R.array.Radio229812_track_titles,
                       R.array.Radio229812_track_descriptions,
                       R.array.Radio229812_track_types );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The playlist is ready at once here, so setupPlaylistView runs now; on the
                // expandable path it runs from the PLAYLIST_LOADED broadcast instead.
                playlist = resourceBuilder.build();

                setupPlaylistView();
            }
        }
        else
        {
            // The manager is already loading or expanding; on recreation the restored flags are
            // kept, and on a fresh start expandability is worked out again. The result arrives
            // through the receiver registered in onStart.
            if( savedState == null )
            {
                playlistExpandable =
                    Playlist.isExpandable( this, R.array.Radio229812_track_types,
                                       R.array.Radio229812_track_files );

                needRefresh = playlistExpandable;
            }

            if( Radio229812_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();

        if( display != null )
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor( -1 );
    }


    /**
     * Id 2 builds the track-info dialog around a newly inflated view, and both its OK button and
     * cancel clear showingTrackInfo. Id 3 builds an indeterminate progress dialog whose cancel
     * stops the lookup and removes the dialog, so it is rebuilt next time.
     */
    @Override 
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch( id )
        {
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );

                builder.setTitle( R.string.track_info_dialog_title ).
                    setView( trackInfoView ).
                    setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialogInterface, int clickId )
                    {
                        showingTrackInfo = false;
                    }
                } ).
                    setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface )
                    {
                        showingTrackInfo = false;
                    }
                } );

                dialog = builder.create();
                break;

            case 3:
                progressDialog = new ProgressDialog( this );

                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        if( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;

        }

        return dialog;
    }


    /**
     * Share is shown as an action when allowed and removed otherwise. The refresh item is kept
     * only when needRefresh is set, and an animation asked for earlier is started now that the
     * item exists.
     */
    @Override 
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );
        if( shareMenuVisible )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if( needRefresh )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if( refreshInProgress )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }


    @Override 
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

    }


    @Override 
    protected void onDestroy()
    {
        // The lookup is cancelled so it cannot post a dialog to a destroyed activity; the service
        // reference is dropped as well.
        if( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * The shuffle items return false, so super also gets those events; the repeat items report
     * success only when a playlist exists. Refresh saves the list position and then expands the
     * playlist, returning without going to super.
     */
    @Override 
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean succeeded;
        switch( item.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track,
                                Toast.LENGTH_LONG ).show();
                succeeded = true;
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder( Playlist.ShuffleMode.SEQUENTIAL, null );
                succeeded = false;
                break;

            case R.id.shuffle_mode_on:
                setPlayOrder( Playlist.ShuffleMode.SHUFFLE, null );
                succeeded = false;
                break;

            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    succeeded = true;
                }
                else
                {
                    succeeded = false;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    succeeded = true;
                }
                else
                {
                    succeeded = false;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    succeeded = true;
                }
                else
                {
                    succeeded = false;
                }
                break;

            case R.id.share:
                String msg = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder, and a remote current item adds its uri. Without a service track,
                // the local current item is formatted by buildNowPlayingText; if the message is
                // still empty, the app name is used.
                if( audioService != null
                    && audioService.hasTrack() )
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if( nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                        !nowPlaying.equals( getString( R.string.no_track ) ) )
                    {
                        msg += getString( R.string.listening_to, nowPlaying );
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.isRemote() )
                    {
                        if( msg.length() > 0 )
                        {
                            msg += " ";
                        }

                        msg += currentItem.uri;
                    }
                }
                else
                {
                    if( playlist != null && playlist.getCurrentIndex() != -1 )
                    {
                        msg = buildNowPlayingText( playlist.getCurrentItem() );
                    }
                }

                if( msg.length() == 0 )
                {
                    String appTitle = AppInfo.getAppName(
                        this, appTitleRes );

                    msg = getString( R.string.listening_to, appTitle );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, msg );
                startActivity( intent );
                succeeded = true;
                break;

            case R.id.stop:
                if( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null,
                                                    this, audioService.getClass() );

                    startService( stopIntent );
                }
                succeeded = true;
                break;

            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

            default:
                succeeded = false;
                break;

        }

        return succeeded || super.onOptionsItemSelected( item );
    }


    @Override 
    protected void onPause()
    {
        super.onPause();
        // The list position is written on every pause, so it survives the process being killed
        // while the screen is in the background.
        savePlaybackState();
        retainingInstance = false;
    }


    @Override 
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        View view;
        switch( id )
        {
            // Each section (artist, album, year, site info, description) shows its heading,
            // divider and text only when its string is non-empty, and hides all three otherwise.
            // Since fillTrackInfo blanks artist, album and year, normally only title, site info
            // and description appear.
            case 2:
                if( showingTrackInfo && trackInfoView != null )
                {
                    TextView trackInfoTextView = (TextView) trackInfoView.findViewById(
                        R.id.title_text );

                    if( trackInfoTextView != null )
                    {
                        trackInfoTextView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString( R.string.track_has_no_title ) );
                    }

                    view = trackInfoView.findViewById( R.id.artist_heading );
                    View lineView = trackInfoView.findViewById( R.id.artist_line );
                    trackInfoTextView =
                        (TextView) trackInfoView.findViewById( R.id.artist_text );

                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.VISIBLE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setText( trackInfoArtist );
                            trackInfoTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.GONE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setVisibility( View.GONE );
                        }
                    }

                    view = trackInfoView.findViewById( R.id.album_heading );
                    lineView = trackInfoView.findViewById( R.id.album_line );
                    trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.album_text );

                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.VISIBLE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setText( trackInfoAlbum );
                            trackInfoTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.GONE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setVisibility( View.GONE );
                        }
                    }

                    view = trackInfoView.findViewById( R.id.year_heading );
                    lineView = trackInfoView.findViewById( R.id.year_line );
                    trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.year_text );

                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.VISIBLE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setText( trackInfoYear );
                            trackInfoTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.GONE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setVisibility( View.GONE );
                        }
                    }

                    view = trackInfoView.findViewById( R.id.shoutcast_heading );
                    lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                    trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.VISIBLE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setText( trackInfoShoutcast );
                            trackInfoTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.GONE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setVisibility( View.GONE );
                        }
                    }

                    view = trackInfoView.findViewById( R.id.description_heading );
                    lineView = trackInfoView.findViewById( R.id.description_line );
                    trackInfoTextView = (TextView) trackInfoView.findViewById( R.id.description_text );

                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.VISIBLE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setText( trackInfoDescription );
                            trackInfoTextView.setVisibility( View.VISIBLE );
                            // The saved scroll offset is applied only when a description is shown,
                            // and it is posted so it runs after the view has taken the new text.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById( R.id.scrollview );

                            if( scrollView != null )
                            {
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }

                    }
                    else
                    {
                        if( view != null )
                        {
                            view.setVisibility( View.GONE );
                        }

                        if( lineView != null )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if( trackInfoTextView != null )
                        {
                            trackInfoTextView.setVisibility( View.GONE );
                        }
                    }
                }
                break;

            // Starts the lookup that suits the item. Live streams use a RemoteInfoTask unless the
            // URL already failed, in which case empty details are shown at once. Assets use an
            // AssetInfoTask on an opened file descriptor, and other items use a StreamInfoTask.
            // Every path ends in showTrackInfo, which swaps the progress dialog for the info
            // dialog.
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if( item != null )
                {
                    if( item.type.isLiveStream() )
                    {
                        if( isNewFailedUrl( item.uri ) )
                        {
                            pendingTrackInfoItem = item;
                            TrackInfoListener listener = new TrackInfoListener()
                            {
                                @Override
                                public final void onTrackInfo( TrackInfo2 info )
                                {
                                    showTrackInfo( item, info );
                                }
                            };

                            RemoteInfoTask remoteTask = new RemoteInfoTask( listener );
                            trackInfoTask = remoteTask;
                            remoteTask.execute( new String[]{item.uri} );
                        }
                        else
                        {
                            showTrackInfo( item, TrackInfo2.empty() );
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public final void onTrackInfo( TrackInfo2 info )
                            {
                                showTrackInfo( item, info );
                            }
                        };

                        if( item.isAsset() )
                        {
                            AssetInfoTask assetTask = new AssetInfoTask( listener );
                            trackInfoTask = assetTask;
                            try
                            {
                                String itemFile = item.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String path = dir != null && !"".equals( dir ) ? dir + "/" + itemFile : itemFile;

                                assetTask.execute( new AssetFileDescriptor[]{getAssets().openFd( path )} );
                            }
                            catch( IOException e )
                            {
                                // If the asset cannot be opened, the info dialog is still shown,
                                // with the item's own title and description but no details.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if( handler != null )
                                {
                                    handler.post( new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog( 3 );
                                            fillTrackInfo( item, null );
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog( 2 );
                                        }
                                    } );
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask( listener );
                            trackInfoTask = streamTask;
                            streamTask.execute( new String[]{item.uri} );
                        }
                    }
                }
                else if( handler != null )
                {
                    handler.post( new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog( 3 );
                        }
                    } );
                }
                break;

        }
    }


    @Override 
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }


    /**
     * The request code is the pendingType value from setAudioWithPermission, and the index comes
     * from pendingTrack, so both fields must survive until this callback. A denied request does
     * nothing, and the pending pair is cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                             String[] permissions,
                                             int[] grantResults )
    {
        switch( requestCode )
        {
            case 1:
                if( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAudioAsType( pendingTrack, RingtoneManager.TYPE_RINGTONE );
                }

                break;

            case 2:
                if( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAudioAsType( pendingTrack, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3:
                if( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAudioAsType( pendingTrack, RingtoneManager.TYPE_ALARM );
                }

                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;

        }

        pendingType = -1;
        pendingTrack = -1;
    }


    /**
     * Runs only for expandable playlists. An EXPANDED status starts the expansion again, a SAVED
     * status reloads the file with a one-day age limit, and any other status leaves the current
     * list.
     */
    @Override 
    protected void onRestart()
    {
        super.onRestart();

        // Check the playlist status to decide whether it needs to be expanded or reloaded.
        if( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Radio229812_PlaylistManager.getStatus( this );
            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }


    @Override 
    protected void onRestoreInstanceState( Bundle savedState )
    {
        super.onRestoreInstanceState( savedState );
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
     * The keys match those read in onCreate. The dialog's scroll offset is read from the live view
     * only while it is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override 
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if( pendingTrackInfoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }

        outState.putString( "LastBad7Html", lastFailedUrl );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if( showingTrackInfo )
        {
            if( trackInfoView != null )
            {
                View scrollView =
                    trackInfoView.findViewById( R.id.scrollview );

                if( scrollView != null )
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }


    /**
     * The binding flags are set before bindService, so a repeated onStart before the connection
     * arrives does not bind twice. The player binding uses a START intent carrying player type 3.
     * The three receivers are registered with LocalBroadcastManager only when null; onStop
     * unregisters them and sets them to null. refreshPlaybackUi does nothing until the service
     * reference exists.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType( this );
        if( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent( "net.mivorio.dev260045.app790927.audio.action.START", null, this,
                                        AudioService.class );
            intent.putExtra( "net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3 );
            bindService( intent, playerConnection, BIND_AUTO_CREATE );
        }
        if( !cacheBound && !cacheBinding )
        {
            cacheBinding = true;
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED" );
            filter.addAction( "net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED" );
            filter.addAction( "net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED" );
            filter.addAction( "net.mivorio.dev260045.app790927.broadcast.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "net.mivorio.dev260045.app790927.SetRingtoneService.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        refreshPlaybackUi();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist file is saved only when the manager is not already saving or expanding.
        if( playlistExpandable && !Radio229812_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylistFile();
        }

        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Binding counts as well as bound, because bindService was already called and must be
        // matched by unbindService even if the connection never arrived.
        if( serviceBound || serviceBinding )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if( cacheBound || cacheBinding )
        {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheBinding = false;
        }

        if( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the next start. Progress
        // updates and blinking stop, and the time text is left visible.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
        if( currentTimeView != null )
        {
            currentTimeView.removeCallbacks( progressUpdater );
        }

        if( blinker != null )
        {
            blinker.stop();
            blinkVisible = false;
            if( currentTimeView != null )
            {
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }


    /**
     * A background of -1 means no swatch colour, so the controls background is left unchanged;
     * controlColor goes on to applyToolbarColor, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int controlColor )
    {
        if( backgroundColor != -1 )
        {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
            if( layout != null )
            {
                layout.setBackgroundColor( swatchColor );
            }
        }

        applyToolbarColor( controlColor );
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * The playlist goes to the manager through the static setCurrentPlaylist, which must be called
     * before the SAVE intent starts it; the intent carries only the file name.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.action.SAVE",
            null, this, Radio229812_PlaylistManager.class );

        intent.putExtra( "net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME",
                         "Radio229812_playlist.json" );

        Radio229812_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }


    /**
     * True when the service holds the same playlist as this screen, whether or not audio is
     * playing; most UI updates and receiver handling depend on this test.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSameAs( audioService.getPlaylist() );
    }


    /**
     * Below API 23 (M) there is no runtime write-settings access to grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = Settings.System.canWrite( this );
        }
        else
        {
            result = true;
        }

        return result;
    }


    /**
     * Devices reporting PHONE_TYPE_NONE count as having no telephony; a missing TelephonyManager
     * counts as having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * If the refresh item exists, its action view is expanded now; otherwise refreshInProgress is
     * set so onCreateOptionsMenu starts the animation once it creates the item.
     */
    private void startRefreshAnimation()
    {
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }


    /**
     * Clears refreshInProgress even when there is no menu item, so an animation asked for earlier
     * is not started later.
     */
    private void stopRefreshAnimation()
    {
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }

        refreshInProgress = false;
    }


	/**
	 * Acts only when the service holds this playlist. The title is set again only after its view
	 * reference was cleared, as by playTrack or onStop. The progress updater's earlier posts are
	 * removed before posting again, so only one chain of one-second updates runs.
	 */
	private void refreshPlaybackUi()
	{
		if( audioService != null && isPlayingPlaylist() )
		{
			if( audioService.hasTrack() )
			{
				if( trackTitleView == null )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}

				int millisecs = audioService.getPosition();
				if( millisecs != -1 )
					setCurrentTimeText( TimeFormatter.format( millisecs ) );
				else
					setCurrentTimeText( "0:00" );

				if( audioService.isPlaying() && currentTimeView != null )
				{
					currentTimeView.removeCallbacks( progressUpdater );
					currentTimeView.postDelayed( progressUpdater, 1000 );
				}
			}
			else
				setCurrentTimeText( "0:00" );

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons( isPlaying );
		}
	}


    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED drives the
     * buttons, the blinking and the progress reset; POSITION_CHANGED shows seek positions;
     * NOW_PLAYING_TEXT_CHANGED and ERROR change the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive( Context context, Intent intent )
        {
            String intentName = intent.getAction();
            if( !isPlayingPlaylist() )
            {
                return;
            }

            if( "net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals( intentName ) )
            {
                String stateName =
                    intent.getStringExtra( "net.mivorio.dev260045.app790927.extra.STATE" );

                intent.getIntExtra( "net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0 );

                AudioService.PlaybackState playerState =
                    AudioService.PlaybackState.valueOf( stateName );

                switch( playerState )
                {
                    // While preparing, pause is already shown and the time is reset to 0:00, and
                    // the title shows the service's now-playing text.
                    case Preparing:
                        if( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );
                        if( blinker != null )
                        {
                            if( currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                        }

                        if( progressBar != null )
                        {
                            progressBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );
                        break;

                    // On stop the title is blanked unless it already shows the no_track
                    // placeholder, so that text stays.
                    case Stopped:
                        if( progressBar == null )
                        {
                            progressBar = (SeekBar) findViewById( R.id.seekbar );
                        }

                        if( progressBar != null )
                        {
                            progressBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        if( blinker != null )
                        {
                            if( currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                        }

                        if( statusText != null
                            && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;

                    // refreshPlaybackUi starts the one-second progress updates again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        if( blinker != null )
                        {
                            if( currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                        }
                        break;

                    // Paused shows the play button and starts the blinking time that the other
                    // states stop.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if( blinker != null )
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;

                }

                // After any state change the whole list is redrawn, since the rows may show
                // per-track state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals( intentName ) )
            {
                if( progressBar != null )
                {
                    int seekPosition =
                        intent.getIntExtra( "net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0 );

                    progressBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
                else
                {
                    int seekPosition =
                        intent.getIntExtra( "net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0 );

                    setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                }
            }
            else if( "net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentName ) )
            {
                String nowPlaying =
                    intent.getStringExtra( "net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT" );

                // Example: empty text shows the no_track placeholder. New text arriving while the
                // service is stopped and the title is not the placeholder gives a blank title, the
                // same as the Stopped state handling.
                boolean clearTitle = nowPlaying == null || nowPlaying.length() == 0;
                if( clearTitle )
                {
                    nowPlaying = getString( R.string.no_track );
                }
                else if( audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals( getString( R.string.no_track ) ) )
                {
                    nowPlaying = "";
                }
                setTrackTitle( nowPlaying );
            }
            else if( "net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals( intentName ) )
            {
            }
            else if( "net.mivorio.dev260045.app790927.broadcast.ERROR".equals( intentName ) )
            {
                String statusMessage =
                    intent.getStringExtra( "net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE" );

                if( statusMessage != null )
                {
                    setTrackTitle( statusMessage );
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String intentName = intent.getAction();
            if( "net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals( intentName ) )
            {
            }
            else if( "net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals( intentName ) )
            {
            }
        }
    }


    /**
     * LOADED and EXPANDED both replace the playlist with the manager's copy, apply repeat OFF and
     * the stored shuffle mode, reconcile it with the service and rebind the list. Only LOADED
     * saves the file straight away, and only EXPANDED stops the refresh animation. NOT_LOADED
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String intentName = intent.getAction();
            if( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( intentName ) )
            {
                // Worked out before `playlist` is replaced, so the service's playlist is compared
                // with the old local one: it receives the new list only when it has none or held
                // the same playlist.
                boolean startPlayback = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs( playlist ));

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                    getCurrentPlayOrder();

                Playlist playlistFromManager =
                    Radio229812_PlaylistManager.getCurrentPlaylist();

                if( playlistFromManager != null )
                {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist( playlist );

                    setupPlaylistView();
                    savePlaylistFile();
                    if( startPlayback )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // After a reload, a paused session on this playlist starts the time blinking
                    // again.
                    if( audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if( blinker != null )
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( intentName ) )
            {
                expandPlaylist();
            }
            else if( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( intentName ) )
            {
                // The list was expanded. Set up the adapter and keep the previous
                // play order and repeat mode.

                boolean startPlayback = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs( playlist ));

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                    getCurrentPlayOrder();

                Playlist playlistFromManager =
                    Radio229812_PlaylistManager.getCurrentPlaylist();

                if( playlistFromManager != null )
                {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist( playlist );

                    setupPlaylistView();
                    if( startPlayback )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                // Stopped even when the manager had no playlist, so the animation never keeps
                // running after an expansion result.
                stopRefreshAnimation();
            }
            else if( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( intentName ) )
            {
            }
            else if( "net.mivorio.dev260045.app790927.Radio229812.PlaylistManager.broadcast.ERROR".equals( intentName ) )
            {
                // Only ERROR_EXPANDING changes the screen, by stopping the refresh animation; a
                // status name that matches no PlaylistStatus constant makes valueOf throw.
                String name = intent.getStringExtra(
                    "net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS" );

                if( name != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( name );
                    switch( status )
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
        public void onReceive( Context context, Intent intent )
        {
        }
    }


    /**
     * Checks each playlist item against the cache service on a worker thread. Entries flagged as
     * cached whose file is missing are unflagged; DOWNLOADED entries are flagged if the file
     * exists and reset to NONE if not. With a service, queued items are queued again on Wi-Fi,
     * stale PLAYING or STREAMING entries become STOPPED, and the current item gets its live state.
     * Whether anything changed decides if onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        private Radio229812 activity;

        @Override protected final Object doInBackground( Object[] params )
        {
            boolean doNotify = false;

            Playlist playlist = activity.playlist;
            if( playlist != null && activity.audioCacheService != null )
            {
                boolean isAutoDownloading = NetworkState.isWifi();
                String uriString;
                CacheItem cacheItem;
                AudioService audioService = activity.audioService;
                if( audioService != null )
                {
                    boolean isPlayingThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
                    // When another playlist is playing, the empty sentinel item is compared
                    // instead, so no row counts as the current item.
                    AudioItem item = isPlayingThisPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel(true) ends the scan
                    // partway through.
                    for( int i = 0; i < size && !isCancelled(); i++ )
                    {
                        AudioItem nextItem = playlist.getItem( i );
                        if( nextItem != null )
                        {
                            uriString = nextItem.uri;
                            boolean isThisItem = nextItem.isSameAs( item );
                            if( activity.audioCacheService.hasItem( uriString ) )
                            {
                                cacheItem = activity.audioCacheService.getItem( uriString );
                                if( cacheItem.cached )
                                {
                                    boolean fileExists = activity.cachedFileExists( cacheItem.fileName );

                                    if( !fileExists )
                                    {
                                        activity.audioCacheService.setItemFlag( uriString, false );
                                        doNotify = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean fileExists = activity.cachedFileExists( cacheItem.fileName );

                                    if( fileExists )
                                    {
                                        activity.audioCacheService.setItemFlag( uriString, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState( uriString, CacheItem.CacheState.NONE );
                                    }
                                    doNotify = true;
                                }

                                // This reads the state taken before this pass's updates, so an
                                // entry just reset to NONE above is judged by its earlier state.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if( isAutoDownloading && currentState == CacheItem.CacheState.QUEUED )
                                {
                                    if( nextItem.isDownloadable() && !nextItem.type.isLiveStream() ) {
                                       activity.audioCacheService.enqueueDownload( nextItem.uri );
                                    }
                                }
                                else if( (currentState == CacheItem.CacheState.PLAYING ||
                                         currentState == CacheItem.CacheState.STREAMING) &&
                                         (!isPlayingThisPlaylist || !isThisItem) )
                                {
                                    activity.audioCacheService.setItemState( uriString, CacheItem.CacheState.STOPPED );
                                    doNotify = true;
                                }
                            }

                            if( isPlayingThisPlaylist && isThisItem )
                            {
                                // The labelled block stops at the first match: playing gives
                                // STREAMING or PLAYING depending on the service, paused gives
                                // PAUSED, and any other state changes nothing.
                                updateState: {
                                    if( audioService.isPlaying() )
                                    {
                                        if( audioService.isStreaming() )
                                        {
                                            activity.audioCacheService.setItemState( uriString, CacheItem.CacheState.STREAMING );
                                            doNotify = true;
                                            break updateState;
                                        } else {
                                            activity.audioCacheService.setItemState( uriString, CacheItem.CacheState.PLAYING );
                                            doNotify = true;
                                            break updateState;
                                        }
                                    }

                                    if( audioService.isPaused() ) {
                                       activity.audioCacheService.setItemState( uriString, CacheItem.CacheState.PAUSED );
                                       doNotify = true;
                                       break updateState;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem nextItem = playlist.getItem(i);
                        if( nextItem != null )
                        {
                            uriString = nextItem.uri;
                            if( activity.audioCacheService.hasItem( uriString ) )
                            {
                                cacheItem = activity.audioCacheService.getItem( uriString );
                                if( cacheItem.cached )
                                {
                                    boolean fileExists = activity.cachedFileExists( cacheItem.fileName );

                                    if( !fileExists )
                                    {
                                        activity.audioCacheService.setItemFlag( uriString, false );
                                        doNotify = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    boolean fileExists = activity.cachedFileExists( cacheItem.fileName );

                                    if( fileExists )
                                    {
                                        activity.audioCacheService.setItemFlag( uriString, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState( uriString, CacheItem.CacheState.NONE );
                                    }
                                    doNotify = true;
                                }

                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean( doNotify );
        }


        @Override protected final void onCancelled() { }


        /**
         * The list is redrawn only when something changed, the task was not cancelled and the
         * RecyclerView still exists.
         */
        @Override protected final void onPostExecute( Object o )
        {
            Boolean doNotify = (Boolean) o;
            if( !isCancelled() && doNotify && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
