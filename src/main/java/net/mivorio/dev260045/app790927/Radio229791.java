/*
 * Runs a radio station list screen: it builds or loads a playlist from resource arrays, shows it
 * in a RecyclerView through PlaylistAdapter, and drives a bound AudioService by sending it play,
 * pause, stop, next and previous intents. onStart binds the audio and cache services and registers
 * three local broadcast receivers, and onStop releases them; the receivers keep the transport
 * controls and the shown playlist in step with the service and with PlaylistManager load and
 * expand results. Context menu actions open a track info dialog filled by background tasks, set a
 * track as ringtone, notification or alarm after permission round trips, share it, or manage
 * cached downloads. CacheSyncTask reconciles cache entries with files on disk and with the player
 * once the cache service connects. Shuffle and repeat choices go to a named preferences file,
 * while scroll position and player state go to the activity's own preferences.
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
import android.content.res.Resources;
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
import android.widget.AdapterView;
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
 * Acts as click listener for the transport buttons and as the adapter's row tap and row context
 * menu callback, so every user action on the list arrives in one of this class's handlers.
 */
public class Radio229791 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.OnTrackClickListener,
            PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameRes; it is then passed to
     * AppInfo.getAppName to build the fallback share text when nothing better describes the track.
     */
    int themeIndex = -1;

    /**
     * Holds the last swatch value other than -1 received from onToolbarSwatchReady; it is only
     * used as the background colour of the music controls row.
     */
    private int swatchColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved
     * under "StatusText" and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder in serviceConnection and cleared in onDestroy; most transport actions
     * check it for null and do nothing while the service is not connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set true in onStart right after bindService, before the connection callback arrives, so a
     * second onStart does not bind again and onStop unbinds even a connection still pending;
     * cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A fresh task is started each time the cache service connects and is cancelled in onStop, so
     * no sync runs while the screen is stopped.
     */
    private CacheSyncTask syncTask;

    /**
     * Root of the inflated track info layout; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * These fields hold the rendered track info: showTrackInfo fills them, onPrepareDialog
     * displays them, and they are saved and restored so the dialog can be redrawn after recreation
     * without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog to start the lookup, and saved as a Parcelable so a recreated screen starts
     * the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Lookup task currently running; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Written by RemoteInfoTask's error callback and read on the main thread, hence volatile; it
     * holds the URL whose remote page last gave bad HTML or a bad HTTP status, and hasNewHtml
     * returns false for it so that URL is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts the resource arrays; the playlist then comes from
     * PlaylistManager load or expand broadcasts instead of being built in onCreate, and onStop
     * saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateAdapter call plays track 0; each of those
     * paths clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance across a configuration change and
     * cleared again in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the menu is created and whenever the refresh action is removed; the spinner
     * methods only touch the action view when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu item existed, so onCreateOptionsMenu can
     * start the spinner once the item is found; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh action stays in the options menu; onCreate sets it for
     * expandable playlists and it survives recreation through saved state.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; onPrepareDialog
     * only fills the view while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheHelper cacheTask;

    /**
     * Looked up only when a Stopped state arrives and cleared in onStop; while null,
     * progressTicker and POSITION_CHANGED update only the time text.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;
    /**
     * Cleared in onStop and playTrack on purpose: refreshPlaybackUi writes the now-playing title
     * only when this field is null, so clearing it forces the title to be rewritten on the next
     * refresh.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These two carry the ringtone request across the permission dialog or the system settings
     * screen: the code is 1, 2 or 3 for ringtone, notification or alarm, the index is the playlist
     * row, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily by showToast and reused, so each new message updates the same
     * toast through setText and show.
     */
    private android.widget.Toast toast = null;

    /**
     * Both start from a fixed value that applyToolbarColor overwrites in onCreate; currentColor
     * tints the controls and toolbarColor holds the theme-tinted variant derived from it.
     */
    private int currentColor = -536870913;
    private int toolbarColor = -536870913;

    /**
     * A newColor of -1 asks for the toolbar theme's control colour; if the theme attribute
     * resolves to 0, currentColor keeps its previous value. The chosen colour then tints the play,
     * pause and stop icons and colours the title and time text, skipping any view the layout
     * lacks.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                newColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                currentColor = newColor;
            }
        }
        else {
            currentColor = newColor;
        }
        // Falls back to the untinted colour when no toolbar theme is found, so toolbarColor is
        // defined in either case.
        toolbarColor = currentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeResId), currentColor);
        }

        // The views are looked up on each call rather than taken from the cached fields, since
        // this can run before onCreate has cached the buttons.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(currentColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(currentColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 means no swatch, so the controls background stays as it was; primaryColor
     * goes straight to applyToolbarColor, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(primaryColor);
    }

    /**
     * The share item is pinned to the action bar when showShareAction is set and removed
     * otherwise; the refresh item is kept only when needRefresh is set, and a spinner requested
     * before the menu existed is started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeping refreshMenuItem null when refresh is removed makes later startRefreshSpinner
        // calls only set the flag instead of expanding a removed item.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle cases leave handled false, so after setPlayOrder the item also reaches the
     * superclass; repeat cases count as handled only when a playlist exists, otherwise
     * setRepeatMode is skipped and the superclass gets the item. Stop returns at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // The stop action goes to the service through startService using the action string the
            // service supplies, so the service class itself decides what the action does.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case R.id.shuffle_mode_off:
                handled = false;
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(mode, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(mode, null);
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Scroll position and player state are saved first so that updateAdapter can restore
            // the scroll position once the expanded playlist arrives.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // This menu entry only reports that there is no current track; it does not move the
            // list.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The message comes from the service's now-playing text plus the remote URI when the
            // service has a track, otherwise from describeTrack of the playlist's current item;
            // with no current index it stays empty and the app-name fallback below applies.
            case R.id.share:
                handled = true;

                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    // The no_track text is treated as empty so it never appears in the shared
                    // message. For example, text "Song A" on a remote item with URI U yields the
                    // listening_to string formatted with "Song A", then a space, then U.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                else if (playlist == null || playlist.getCurrentIndex() == -1) {
                    message = "";
                }
                else {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * With the menu item present the spinner is shown by expanding its action view and the pending
     * flag is cleared; without it the flag is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean spinning;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        }
        else {
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a stopped refresh does not start
     * a spinner on the next menu creation.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio229791_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String event = "Radio".toLowerCase() + "_event";
        return event;
    }

    /**
     * With these initial values onCreateTrackContextMenu offers no ringtone, notification or alarm
     * entries and onContextItemSelected ignores groups 1 to 3, while sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * The code and index are stored first so the dialog listeners and onRequestPermissionsResult
     * can find them. Without storage permission the user either sees a rationale dialog whose OK
     * requests the permission, or the permission is requested directly; with it, the code maps to
     * a RingtoneManager type and the pending values are cleared at once.
     */
    private void applyAudioAs(int resId, int index) {
        pendingRequestCode = resId;
        pendingItemIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then ask again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending code 1, 2 or 3, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio229791.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Any answer other than OK drops the pending request, so a
                                        // later permission result cannot act on a stale row.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                        );
            } else {
                // Here resId equals pendingRequestCode, so both request paths reach
                // onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        resId);
            }
        }
        else {
            // We have permission so do it!
            switch (resId) {
                // Codes 1, 2 and 3 match the context menu group ids and map to ringtone,
                // notification and alarm in that order; any other code does nothing but still
                // clears the pending values.
                case 1:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in order and each failure shows a toast and returns: external storage mounted, a
     * playlist present, a valid index, not a live stream, and a telephony-capable device when
     * setting a ringtone. On success SetRingtoneService gets the item, the playlist folder and the
     * type; its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAudioAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(index) ?  playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type is refused on devices without telephony; notification and
            // alarm sounds go on.
            if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent saveServiceIntent = new Intent(this, SetRingtoneService.class);
            saveServiceIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", item);
            saveServiceIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            saveServiceIntent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
            startService(saveServiceIntent);
        }
        else {
            // getRingtoneTypeName throws for unknown types, but this method is only reached with
            // the three RingtoneManager constants listed in applyAudioAs and
            // onRequestPermissionsResult.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult matches to resume,
     * while Cancel, other buttons or a back press clear the pending request.
     */
    private void requestWriteSettingsPermission(int resId, int itemIndex) {
        pendingRequestCode = resId;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                int requestCode = 50;
                                Intent manageAppsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this package so the settings screen opens
                                // directly on this app's toggle.
                                manageAppsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                                startActivityForResult(manageAppsIntent, requestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE, so CDMA and SIP devices count too.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist is handed over through the manager's static setLastPlaylist before the service
     * starts, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.action.SAVE", null,
                this, Radio229791_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229791_playlist.json");
        Radio229791_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * onCreate passes 0 when track info is being restored and one day otherwise, and onRestart
     * passes one day; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
     * triggering refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.action.LOAD", null,
                this, Radio229791_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229791_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Looks the view up lazily and skips silently when the layout has no time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so saved state and the Stopped checks see the
     * text even when no title view exists.
     */
    private void setTitleText(String text) {
        statusText = text;

        TextView titleView = trackTitleView;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
            trackTitleView = titleView;
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the present parts, for example title "T",
     * artist "A", year "Y" and no album gives "T (A, Y)", and only a year gives "T (Y)"; a title
     * alone stays "T". Remote items with a title get a space and the URI appended, items without a
     * title use the URI or an empty string, and the result is then wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description = description + artist;
                        if (haveAlbum) {
                            description = description + ", " + album;
                        }
                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        description = description + album;
                        if (haveYear) {
                            description = description + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                else {
                    description = title;
                }
                // The URI is appended only in the titled branch; the untitled branch below already
                // uses the URI as the whole description.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
            else {
                description = (item.uri == null || item.uri.length() == 0) ? "" : item.uri;
            }
        }
        // The wrapping happens even for a null item, so callers receive the formatted listening_to
        // string with an empty argument in that case.
        description = getString(R.string.listening_to, description);
        return  description;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * back or outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then given
     * each message through setText.
     */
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
     * Clears the pending task and item immediately so the progress dialog's cancel listener will
     * not cancel a finished task, then posts the UI work to the main-thread handler because task
     * callbacks can arrive from other threads. The posted work removes the progress dialog, fills
     * the track info fields and shows DIALOG_TRACK_INFO, whose onPrepareDialog renders them.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Uses the platform line separator so the joined lines break as the system
                    // expects.
                    String nl = System.getProperty("line.separator");

                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";

                    // TrackInfo2.empty() is compared by reference and means no stream metadata. In
                    // that case, or with a null result, only the title and description are shown.
                    if (result != null && result != TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        // The song title is placed after a blank line, so item title "Station" and
                        // song title "Tune" give "Station", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + nl + nl +
                                    result.getSongTitle();
                        }

                        // A non-zero status is shown as online, zero as offline.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
                        // Each statistics line is appended with a line separator, so the
                        // statistics section reads as status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = trackInfoShoutcast + nl + getString(
                                R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners);
                        trackInfoShoutcast = trackInfoShoutcast + nl + getString(
                                R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast = trackInfoShoutcast + nl + getString(
                                R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast = trackInfoShoutcast + nl + getString(
                                R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // The description comes from the item itself, while artist, album and year
                    // come from the result whenever it is not null, the empty marker included.
                    trackInfoDescription = item.description;
                    if (result != null) {
                        trackInfoArtist = result.artist;
                        trackInfoAlbum = result.album;
                        trackInfoYear = result.year;
                    }
                    // A new result starts at the top; a scroll position is restored only after
                    // recreation, through saved state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the screen's playlist and the service's playlist, which may be the
     * same object, and commits it under PLAYLIST_MODE so getPlaylistMode and later playlist builds
     * read the same choice; a non-empty message is then shown as a toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service applies the mode through its own setter while the local playlist's field is set
     * directly, and the choice is committed under REPEAT_MODE in the shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turns a RingtoneManager type into its localized name for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the stored file name to a full path whose existence is checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist yet, the new one is handed over directly with no index
        // carried across. If the service's list differs from the screen's but is not the same list
        // as the new one, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched in the new list by item, then
                    // by URI. For example, service index 4 with the current item X now at row 2 of
                    // the new list sets the new list's index to 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end is not applied, leaving the
                    // new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list rows show the right state after
                // the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Implement the View.OnClickListener interface
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist index 0 is sent; with one the current index is sent as
                    // is, which can be -1 before any track was chosen.
                    int trackIndex = (playlist == null) ? 0 : playlist.getCurrentIndex();
                    intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // The local cursor only moves the highlighted row; nothing plays until the
                    // user presses play.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle, so the toggle always switches
                // between exactly these two modes.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    /**
     * Negative positions are ignored, so a tap on a row without a valid position starts nothing.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id picks the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. The
     * ringtone entry also needs a telephony-capable device.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The row position comes from the item id and the action from the group id; an id of -1 and
     * unknown groups go to the superclass. Groups 11 to 19 cover download, play, pause, stop,
     * reset and delete of cached copies, and most cases end by returning true whether or not they
     * acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;
        boolean isCurrent;

        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneAllowed) {
                    break;
                }

                // Write-settings permission is checked first; with it, applyAudioAs goes on to the
                // storage permission, and without it the settings screen is opened and
                // onActivityResult resumes the request.
                if (canWriteSettings()) {
                    applyAudioAs(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }

                break;
            case 2:
                if (!notificationAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    applyAudioAs(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }

                break;
            case 3:
                if (!alarmAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    applyAudioAs(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }

                break;
            // Sharing describes the long-pressed row rather than the track currently playing.
            case 4:
            {
                if (!shareAllowed) {
                    break;
                }

                intent = null;
                AudioItem currentItem = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    currentItem = playlist.getItem(position);

                    if (currentItem != null) {
                        String currentTitle = describeTrack(currentItem);

                        if (currentTitle.length() == 0) {
                            currentTitle = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }
            // Only the item is recorded here; showing the progress dialog makes onPrepareDialog
            // start the actual lookup.
            case 6: // Track info
            {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Builds a PendingIntent that will start AudioService with the play action, row index,
            // player type 3, playlist id, manager prefix, title and a nested PendingIntent to
            // reload the saved playlist, then asks the cache to download the item and fire it when
            // done. Each PendingIntent gets its own number from RequestCodes.next, since
            // PendingIntents with flags 0 and matching request codes and intents would be reused.
            case 11: // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist autoPlayList = playlist;
                        String autoPlayTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                        if (autoPlayList != null) {
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID",
                                    autoPlayList.id);
                        }
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio229791_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", autoPlayTitle);
                        }

                        intent = Radio229791_PlaylistManager.createLoadIntent(this,
                                "Radio229791_playlist.json");
                        autoPlayIntent.putExtra(
                                "net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent to AudioCacheService as a DOWNLOAD intent carrying the URI,
                            // the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without autoplay, again directly when the cache is bound or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12: // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the menu entry does nothing.
            case 13: // Cancel download
                position = item.getItemId();
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play
            case 15:
                playTrack(item.getItemId());

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pausing only affects the row that is the current track of the service's list;
            // autoplay is turned off first so the service does not move on by itself.
            case 16: // Pause
                position = item.getItemId();
                isCurrent = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                }
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                position = item.getItemId();
                isCurrent = false;
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                }
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the service's current row, playback is reset and the stored progress zeroed; for
            // any other row only the stored progress is zeroed, and only when the cache is bound.
            // When something changed the rows are redrawn and true returned at once.
            case 18: // Stop and reset
                position = item.getItemId();
                boolean cancelled = false;
                if (audioService != null && playlist != null) {
                    boolean cancelThisList = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (cancelThisList) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }

                        cancelled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        cancelled = true;
                    }

                    if (cancelled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            // A bound cache service deletes directly; otherwise a DELETE intent with the URI is
            // sent to AudioCacheService.
            case 19: // Delete cached copy
                position = item.getItemId();
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Below API 23 write-settings access is granted at install, so the check reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is ignored and the permission rechecked, because the screen reports nothing
        // useful; if granted and a request is pending, applyAudioAs resumes and may ask for
        // storage next.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applyAudioAs(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 match the request codes sent by applyAudioAs; on a grant the pending row is
     * set as that sound type. The pending values are cleared after every result, including denials
     * and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info dialog is built around trackInfoView once and reused by the activity's
            // managed dialog system; its content is refreshed in onPrepareDialog each time it is
            // shown.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Both dismissal paths clear the flag so onPrepareDialog will not refill
                        // the view until showTrackInfo sets it again.
                        showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, callback)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate because the lookup reports no progress; cancelling it cancels the
                // task and removes the dialog so the next showDialog creates it afresh.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each of the artist, album, year, statistics and description sections shows its
            // heading, divider and text when its field is non-empty and hides all three otherwise;
            // the title falls back to track_has_no_title.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View labelView = null;
                    View lineView = null;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted Runnable so it runs
                            // after the dialog content has been laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams fetch remote info unless this URL last failed, in which case the
                // empty marker is shown at once. Assets open a descriptor relative to the playlist
                // folder for AssetInfoTask, and other items go to StreamInfoTask. Every path ends
                // in showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.CompletionListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // Only bad HTML or a bad HTTP status marks the URL, so other
                                    // errors allow a retry on the next request.
                                    if (code == RemoteInfoTask.ERROR_BAD_HTML || code == RemoteInfoTask.ERROR_HTTP_STATUS) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onTrackInfo(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                    }
                    else {
                        pendingItem = item;
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The folder is joined with a slash, so folder "radio" and URI
                                // "a.mp3" open "radio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset still shows the dialog with a null result,
                                // meaning only the title and description appear.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed through the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * False for a null URL and for the URL that last returned bad HTML or a bad HTTP status.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio229791_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // INVALID_POSITION is -1, the same value as View.NO_ID, so the inflated root keeps the
            // id from its own layout.
            musicControls.setInflatedId(AdapterView.INVALID_POSITION);
            View musicControlsView = null;
            musicControlsView = musicControls.inflate();
            // If inflation yields no view the stub is hidden so it takes no space.
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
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

        // The layout is expected to contain the recycler; several later methods call it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameRes(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState, including its exact
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress at save time counts as restoring track info, which forces a
            // fresh playlist load below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUDIO_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        boolean gotPlaylist = false;
        if (!Radio229791_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio229791_track_types,
                    R.array.Radio229791_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean forceLoad = showingTrackInfo || restoringTrackInfo;
                // Restoring track info loads with a maximum age of 0, otherwise up to one day,
                // which is 86,400,000 ms.
                long maxAge = forceLoad ? 0 : MILLISECS_IN_DAY;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio229791/radio_playlist_790927_260045_229791";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio229791_track_files,
                        R.array.Radio229791_track_titles,
                        R.array.Radio229791_track_descriptions,
                        R.array.Radio229791_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id, giving lists from this screen a
                // stable id across launches.
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                gotPlaylist = true;
            }
        }
        else {
            // After recreation the saved flags are kept; only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio229791_track_types,
                        R.array.Radio229791_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio229791_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Only the playlist built here is shown at once; loaded playlists reach updateAdapter
        // through the receiver.
        if (gotPlaylist) {
            updateAdapter();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 selects the toolbar theme's control colour for the controls.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private final static String AUDIO_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used as the maximum playlist age.
     */
    private final static long MILLISECS_IN_DAY = (24 * 60 * 60 * 1000);

    /**
     * serviceBindRequested is set when bindService is issued and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still pending is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Refreshes the controls, resumes the blinking time for a paused track of this list,
            // then reconciles playlists: an empty service gets the screen's list, and a service
            // holding the same list has its instance adopted so both share one current index and
            // state. Any autoplay request is then served, the explicit track first, else track 0.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Make sure the UI is consistent with the actual transport state
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // setAutoPlay(false) keeps the service from starting on its own just because it
                // received a list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay is only served here when a playlist exists; if it is still loading,
                // updateAdapter serves the request later.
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
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared cache file, merges this screen's cache file into it, then starts
            // a fresh sync task against the connected service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromFile("Radio229791_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio229791.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the audio service with the START action and player type 3, binds the cache
        // service, registers the three receivers unless already registered, then refreshes the
        // controls, which does nothing until the audio service is connected.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives so a repeated onStart does not bind twice.
            cacheBound = true;
        }

        // The receivers are nulled in onStop, so each start registers them again with fresh
        // instances.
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
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Make sure the UI is consistent with the actual transport state
        refreshPlaybackUi();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under "listIndex", together with the
     * playback state name and current track, in the activity's own preferences; updateAdapter
     * reads "listIndex" back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (saveIndex == RecyclerView.NO_POSITION) {
                saveIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", saveIndex);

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
     * True only when the service is connected and holds the same list as this screen, per
     * Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return
                audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reread: an EXPANDED status triggers a new expand and a
        // SAVED status a load with a one-day maximum age; other statuses leave the list alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio229791_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_IN_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll and player state even if the process is ended before
        // onStop.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this instance is handed across a configuration change; onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when non-null, so a restore without this key leaves pendingItem null and no
        // lookup restarts.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);

            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Declared with an empty onReceive; it is not registered anywhere in this class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving, so two saves do not
        // overlap.
        if (playlistExpandable && !Radio229791_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds, unregisters every receiver and forgets views and the spinner, so that onStart
        // can set all of them up again from scratch.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Clearing the cached title view makes the next refreshPlaybackUi rewrite the now-playing
        // text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled so its callback does not post a dialog for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        super.onDestroy();
    }

    /**
     * Row requested through the launch intent's "AutoPlayTrack" extra; -1 means no request, and
     * the request is consumed once served.
     */
    private int autoPlayTrack = -1;

    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so posted work from task
     * callbacks runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Each run toggles the time text's visibility, producing the blinking time shown while paused;
     * callers that stop it also set the view VISIBLE, since the last toggle may have left it
     * invisible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        timeBlinkVisible = !timeBlinkVisible;
                    }
                }
            }
    );

    private int rotation = -1;

    /**
     * Does nothing unless the service is connected and plays this list. With a track it shows the
     * position, or "0:00" when the service reports -1, and starts the once-a-second ticker while
     * playing; without a track it shows "0:00". The play and pause buttons are then updated.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String currentPositionString = "0:00";
                if (currentPosition != -1) {
                    currentPositionString = TimeFormatter.format(currentPosition);
                }
                setTimeText(currentPositionString);

                // Start the once-a-second position updates while playing
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing queued callbacks first keeps a single ticker pending, however often
                    // this refresh runs.
                    timeCurrentView.removeCallbacks(progressTicker);
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the position on the seek bar when one exists and always in the time text, then
     * reschedules itself one second later only while the service is playing, so it stops by itself
     * on pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                int position = audioService.getPosition();
                seekBar.setProgress(position);

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service's list is
     * this screen's, play in every other case.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isCurrent = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this list, so another screen's
            // playback does not change these controls.
            String action = intent.getAction();
            String text = null;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                // The state name goes through valueOf, which throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets the position to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // The seek bar is looked up here if not yet cached, then reset along with the
                    // time; the title is blanked unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused swaps the buttons and starts the blinking time; the stop paths
                    // reverse this.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can show its current
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown on the seek bar when one is
                // cached, and in the time text in either case.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; while the service is stopped and the title shows
                // something else, the new text is blanked, for example a stopped player with
                // statusText "Song" sets "".
                text = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitleText(text);
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart so SetRingtoneService's success and error broadcasts are received;
     * neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            PlaylistStatus status = null;
            String statusString = null;

            if ("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrent = false;
                // isCurrent is computed before playlist is replaced, because afterwards playlist
                // would refer to the new list and the comparison with the service's list would be
                // lost.
                if (audioService != null && (
                        audioService.getPlaylist() == null ||
                            (audioService.getPlaylist().isSameAs(playlist))
                )) {
                    isCurrent = true;
                }

                // A loaded playlist always starts with repeat OFF and takes its shuffle mode from
                // preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio229791.this.getPlaylistMode();

                // The loaded list is fetched from the manager's static holder, since the broadcast
                // itself carries no playlist.
                Playlist loaded = Radio229791_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // The freshly loaded list is written straight back through the manager.
                    savePlaylist();

                    // When the service had no list or had the old one, it is handed the new list
                    // again after syncServicePlaylist.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that cannot be loaded is rebuilt by expanding the resource arrays.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without saving here, since refreshPlaylist asks the
                // manager to save after expanding; the spinner stops whether or not a list
                // arrived.
                boolean isCurrent = false;
                if (audioService != null && (
                        audioService.getPlaylist() == null ||
                                (audioService.getPlaylist().isSameAs(playlist))
                )) {
                    isCurrent = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio229791.this.getPlaylistMode();

                Playlist loaded = Radio229791_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through valueOf, which throws for an unknown name; only an
                // expand error changes the screen, by stopping the spinner.
                statusString = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    private void playTrack(int index) {
        // The index is set on the playlist even when nothing can be played; a missing adapter or a
        // row without an item ends the call there.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Hands the list to the service with autoplay off, starts playback at the index, then
            // binds with the same intent when no connection exists or refreshes the controls when
            // one does.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlaylistUi rewrite the now-playing text
            // for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }

    }

    protected void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229791.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio229791_PlaylistManager.class);

        // The manager receives a skeleton playlist with path, source, modes and id through its
        // static holder, plus the four resource arrays to expand into it; it saves the result
        // afterwards and answers with PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio229791/radio_playlist_790927_260045_229791";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Playlist tempPlaylist = playlistBuilder.build();
        Radio229791_PlaylistManager.setLastPlaylist(tempPlaylist);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio229791_track_files);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio229791_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio229791_track_descriptions);
            intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio229791_track_types);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229791_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts at once, or is deferred until the menu item exists, and stops on the
        // expanded or error broadcast.
        startRefreshSpinner();
    }

    private void updateAdapter() {
        // Creates the adapter on first use with this activity as context, click listener and
        // context menu listener, then only swaps the playlist on later calls; afterwards it
        // restores the saved scroll row, defaulting to 0.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio229791);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences playlistPrefs = getPreferences(Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            int lastTrack = playlistPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastTrack);
            }
        }

        // Autoplay is served only with a playlist and a connected service; otherwise the request
        // stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean play = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSameAs(servicePlaylist);

                // Autoplay runs only if the service is stopped, or is paused on a different
                // list. In every case the request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    play = true;
                }

                if (play) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean play = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    play = true;
                }

                if (play) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A saved mode name goes through valueOf and throws if unknown; with nothing saved the
        // playlist's mode is used, then the service's, then SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * This file holds PLAYLIST_MODE and REPEAT_MODE. The scroll and player state go to
     * getPreferences(Context.MODE_PRIVATE) instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "net.mivorio.dev260045.app790927.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    // Brings the cache service's item states in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned before execute; the background loop reads the activity's playlist and services
         * through it.
         */
        Radio229791 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, so onPostExecute redraws the rows only when
            // needed. With the audio service connected it also re-queues downloads and aligns play
            // states; without it only file presence is checked.
            Playlist playlist = activity.playlist;
            boolean result = false;

            if (playlist != null && activity.cacheService != null) {
                // Queued downloads are only restarted when the device is online.
                boolean online = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean samePlayer = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current item so no row here matches it.
                    AudioItem currentItem = samePlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isPlaying = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned entry stays pinned only with its file present, otherwise
                            // the flag is cleared. An unpinned DOWNLOADED entry is pinned under
                            // the same condition, otherwise it is reset to NONE.
                            if (cacheItem.cached) {
                                if (!activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // QUEUED entries of downloadable, non-live items are queued again;
                            // PLAYING or STREAMING entries that are not the service's current item
                            // of this list become STOPPED, for example row A still marked
                            // streaming after the service moved to row B.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlayer || !isPlaying)) {
                                activity.cacheService.setItemState(url,
                                        CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current item's state follows the player: streaming while playing
                        // gives STREAMING, other playback PLAYING, paused PAUSED; any other player
                        // state leaves the entry unchanged and skips the result flag.
                        if (samePlayer && isPlaying) {
                            // Make sure the cached play status matches the actual player
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemState(url, state);
                            result = true;
                        }
                    }
                }
                else {
                    // Without the audio service only file presence is reconciled, using the same
                    // pin and reset rules as above.
                    int count = playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }

            // Boxed because the untyped AsyncTask returns Object; onPostExecute unboxes it again.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn for a cancelled task, an unchanged cache or a missing recycler.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent class names come from a string array resource rather than from code.
        return res.getStringArray(R.array.activity_000_classes);
    }
}
