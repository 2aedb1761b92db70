/*
 * Runs a screen that lists the tracks of one radio playlist and controls playback through a bound
 * AudioService, with a bound AudioCacheService tracking which tracks are downloaded or playing.
 * The playlist comes from one of two places: it is built from resource arrays, or, when it is
 * expandable, it is loaded, expanded and saved by Radio229896_PlaylistManager, which reports back
 * through local broadcasts. The activity and the service share the playlist, and the two service
 * references, so most actions first check isCurrentPlaylist. onStart binds both services and
 * registers three receivers, and onStop unbinds and unregisters them. Play, pause, stop, skip,
 * download, delete and ringtone actions are sent as intents to services, and a context menu per
 * row chooses the action by its group id.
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

public class Radio229896 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * True while the track info dialog is open. Both ways of closing that dialog clear it, and it
     * is saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState captures it, showTrackInfo
     * resets it to 0, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Track info texts are filled by showTrackInfo and read by onPrepareDialog. A null or empty
     * value hides that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated body of the track info dialog, created in onCreateDialog and searched for its
     * fields in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. Non-null tells onPrepareDialog of the progress dialog to
     * start a fetch. It is parcelled into the saved state so that a recreated activity fetches it
     * again.
     */
    AudioItem pendingItem;

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameRes, and it is passed back to
     * AppInfo.getAppName for fallback share texts.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * True when the playlist goes through the playlist manager (load, expand, save) instead of
     * being built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the list and the service are ready;
     * onServiceConnected or updateTrackList consumes it and resets it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when onCreateOptionsMenu removed it; refresh progress is
     * shown by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh progress request made before the menu existed, so onCreateOptionsMenu can
     * start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The list shown by the adapter. onServiceConnected may swap it for the service's own instance
     * when isSameAs matches, after which both sides share one object.
     */
    private Playlist playlist;
    private CacheHelper trackInfoTask;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called; together they keep onStart from binding twice while the callback is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioCacheService cacheService;
    /**
     * Same pairing as for the audio service: cacheBindRequested guards the interval between
     * bindService and onServiceConnected.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A pending request holds the type (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position. Both are -1 when there is none. They survive the permission dialogs and the system
     * settings screen until a result comes back.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Ids for the legacy showDialog API; DIALOG_GETTING_TRACK_INFO is the progress dialog that
     * starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO_CUSTOM = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code used when opening the system write-settings screen, matched in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one
     * rather than queueing behind it.
     */
    private Toast toast = null;

    /**
     * The last text put on the track title line, kept even when the view is missing. It is saved
     * and restored, and it is compared with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * applyToolbarTheme replaces these starting values when a toolbar theme or swatch color is
     * available.
     */
    private int controlColor = -536870913;
    private int tintColor = -536870913;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Phase of the blinking time display while paused; blinkRunner flips it on each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to leave dialog
     * callbacks before changing dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The running cache reconciliation pass; it is started when the cache service connects and
     * cancelled in onStop.
     */
    private Radio229896.CacheSyncTask cacheSyncTask;

    /**
     * Display rotation captured in onCreate.
     */
    private int initialRotation = -1;

    /**
     * Track to play on arrival, taken from the launch intent's "AutoPlayTrack" extra; -1 means
     * none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose remote metadata fetch came back null. isNewTrackHtml
     * refuses a second remote fetch for the same uri, and the value is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;


    /**
     * Builds both ServiceConnection objects at construction, so onStart binds with, and onStop
     * unbinds, the very same instances.
     */
    public Radio229896()
    {
        audioConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder holds the service through a reference that can be empty, so
                // audioService may be null here and every later step checks it.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                // updateProgress returns early unless the service already plays this list, so on a
                // first bind to an idle service it does nothing.
                updateProgress();
                if (audioService != null && isCurrentPlaylist())
                {
                    // Restarts the blinking time display when the service was left paused on this
                    // list.
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkRunner != null)
                            blinkRunner.start();
                    }
                }
                if (playlist != null && audioService != null)
                {
                    Playlist playlist = audioService.getPlaylist();
                    // A service with no list, or an empty one, is handed this activity's list with
                    // autoplay off.
                    if (playlist == null || playlist.size() == 0)
                    {
                        audioService.setPlaylist(Radio229896.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // When the service already holds the same list, the activity adopts the
                        // service's instance so the current index and state are shared, and the
                        // adapter is pointed at it too. A different non-empty list is left
                        // untouched.
                        if (Radio229896.this.playlist.isSameAs(playlist))
                        {
                            Radio229896.this.playlist = playlist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(playlist);
                        }
                    }
                    // A track requested by the launch intent wins over the generic autoplay
                    // request; either request is consumed here so that updateTrackList will not
                    // play it a second time.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                // The cache file is selected before the activity's own cache file is merged into
                // it; the sync task then starts against the merged data.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeFromFile("Radio229896_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                // The task reads the activity's fields from its background thread through this
                // back-reference.
                cacheSyncTask.radio = Radio229896.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                // trackInfoTask is dropped along with the cache binding.
                cacheBound = false;
                trackInfoTask = null;
            }
        };

    }

    /**
     * Receives the ringtone service's result broadcasts, registered in onStart for the
     * RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings cache records into agreement with the files present and with the service's playback
     * state, one playlist item at a time. It returns whether anything changed, and only then does
     * onPostExecute redraw the list. The loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio229896 radio;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist playlist = radio.playlist;
            boolean changed = false;
            if (playlist != null && radio.cacheService != null)
            {
                // Queued downloads are re-sent only while the device is online.
                boolean isActive = NetworkState.isOnline();
                if (radio.audioService != null)
                {
                    // When the service plays a different list, the current item is a blank
                    // placeholder; currentTrack is only consulted together with sameList, so in
                    // that case no item counts as current.
                    boolean sameList = playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameList)
                        currentItem = radio.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int size = playlist.size();
                    for (int position = 0; position < size && !isCancelled(); ++position)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null)
                            continue;

                        String key = audioItem.uri;
                        boolean currentTrack = audioItem.isSameAs(currentItem);
                        // Items with no cache record skip the file checks but still reach the
                        // playback-state update below.
                        if (radio.cacheService.hasItem(key))
                        {
                            CacheItem item = radio.cacheService.getItem(key);
                            // A flagged record keeps its flag only while its file exists under the
                            // cache path.
                            if (item.cached)
                            {
                                boolean onSDCard = radio.isCached(item.fileName);
                                if (!onSDCard)
                                {
                                    radio.cacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED record without the flag either gains it if its file
                                // exists or falls back to NONE if not. Both count as a change.
                                boolean onSDCard = radio.isCached(item.fileName);
                                if (onSDCard)
                                    radio.cacheService.setItemFlag(key, true);
                                else
                                    radio.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Only downloadable, non-live items are re-enqueued, matching the rule
                            // used by the download menu actions.
                            if (isActive && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    radio.cacheService.enqueueDownload(audioItem.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!sameList || !currentTrack)
                                {
                                    radio.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item on this list takes its state from the
                        // service: STREAMING or PLAYING while playing, PAUSED while paused. A
                        // stopped service leaves the record as it is.
                        if (sameList)
                        {
                            if (currentTrack)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                        radio.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; playback states are left
                    // alone because there is nothing to compare them with.
                    int size = playlist.size();
                    for (int position = 0; position < size && !isCancelled(); ++position)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null)
                            continue;

                        String key = audioItem.uri;
                        if (radio.cacheService.hasItem(key))
                        {
                            CacheItem item = radio.cacheService.getItem(key);
                            if (item.cached)
                            {
                                boolean onSDCard = radio.isCached(item.fileName);
                                if (!onSDCard)
                                {
                                    radio.cacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean onSDCard = radio.isCached(item.fileName);
                                if (onSDCard)
                                    radio.cacheService.setItemFlag(key, true);
                                else
                                    radio.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.cacheService;
            }
            // Boxes the result for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // onStop cancels the task, and a cancelled task must not touch the adapter of a
            // stopped activity.
            if (!isCancelled())
            {
                if (changed && radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions come from rows with no adapter position and are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry's item id is the row position and its group id selects the action;
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone assignment is offered only on devices with a phone radio; setRingtone makes the
        // same check again.
        if (ringtoneAllowed && hasPhone())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio229896_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed the stored request is
     * resumed with its type and position, otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
                    saveWithPermission(pendingPermissionRequest, pendingPermissionIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the play, pause, stop, skip, shuffle and repeat controls. Playback commands are sent
     * as service intents that use the bound service's own action strings and class.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            // Play hands this list to the service and asks for the list's current index, or 0 when
            // there is no list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                String action = audioService.getPauseAction();
                Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                String action = audioService.getStopAction();
                Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this list the step goes to the service. Otherwise only the
            // list's own index moves and the rows are redrawn, and nothing is played.
            if (isCurrentPlaylist())
            {
                String action = audioService.getPrevAction();
                Intent prevIntent = new Intent(action, null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylist())
            {
                String action = audioService.getNextAction();
                Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode counts as shuffled and
            // is turned off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or a
            // null mode is treated as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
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
     * Group ids say which action was picked, and item ids carry the playlist position, both set in
     * onCreateTrackContextMenu. Group 6 is track info, 1 to 3 are ringtone, notification and alarm,
     * 4 is share, and 11 to 19 are cache and playback actions. Any other group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateTrackContextMenu; -1 means the item did
        // not come from that menu.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    // The fetch itself starts in onPrepareDialog of the progress dialog, which
                    // reads pendingItem.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent;
        boolean ok;
        switch (groupId)
        {
            case 1:
            {
                // Setting a sound requires write-settings access first; without it the request is
                // stored and the user is sent to the system screen, and the save resumes from
                // onActivityResult.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        saveWithPermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
            }
            break;

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        saveWithPermission(2, index);
                    else
                        requestWriteSettings(2, index);
                }
            }
            break;

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        saveWithPermission(3, index);
                    else
                        requestWriteSettings(3, index);
                }
            }
            break;

            case 4:
            {
                if (shareAllowed)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The share text is built from the item's title, artist, album, year
                            // and uri, with the app name as the fallback.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The play PendingIntent and the playlist loader take separate request
                        // codes, because PendingIntents that differ only in extras would otherwise
                        // be treated as the same one.
                        int downloadCode = RequestCodes.next();

                        Playlist playlist = Radio229896.this.playlist;
                        String title = audioItem.title;

                        // The play intent names AudioService.class directly because the bound
                        // service may be absent; it carries the position, the list id and the
                        // manager prefix so that the service can find the track later.
                        Intent playIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX", Radio229896_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", title);

                        String filename = "Radio229896_playlist.json";
                        // The loader lets whoever fires the play intent reload the saved playlist
                        // file first.
                        Intent loadIntent = Radio229896_PlaylistManager.createLoadIntent(this, filename);

                        PendingIntent playlistLoader = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT", playlistLoader);

                        PendingIntent playTrack = PendingIntent.getService(this, downloadCode, playIntent, 0);
                        if (playTrack != null)
                        {
                            boolean autoPlay = true;

                            // The download goes through the bound cache service when there is one,
                            // or through a start intent to AudioCacheService carrying the same
                            // uri, autoplay flag and play intent.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, autoPlay, playTrack);
                            }
                            else
                            {
                                String downloadAction = "net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD";
                                Context context = getApplicationContext();
                                Intent downloadIntent = new Intent(downloadAction, null, context, AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", autoPlay);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", playTrack);

                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Queues a download without autoplay, by the same two routes as above.
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            String downloadAction = "net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD";
                            Context context = getApplicationContext();
                            Intent downloadIntent = new Intent(downloadAction, null, context, AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Cancelling needs the bound cache service; without one the choice does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Both group ids lead to the same playback of the chosen row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
            {
                // Pause applies only when the service plays this list and the position is
                // its current one.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17:
            {
                // Stop has the same condition as pause: the service must play this list and the
                // position must be its current one.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 18:
            {
                // Rewinds a track. For the service's current track, playback is reset and the
                // saved progress is zeroed. For any other track, only the saved progress is
                // zeroed, and only when the cache service is bound. Rows are redrawn only if one
                // of these happened.
                ok = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null)
                        {
                            String url = playlist.getItemUri(index);
                            cacheService.setItemProgress(url, 0);
                        }
                        ok = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            String url = playlist.getItemUri(index);
                            cacheService.setItemProgress(url, 0);
                            ok = true;
                        }
                    }
                    if (ok)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Deletion goes through the bound cache service when possible, otherwise
                        // through a DELETE intent for the same uri.
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            String deleteAction = "net.mivorio.dev260045.app790927.AudioCache.action.DELETE";
                            Context context = getApplicationContext();
                            Intent deleteIntent = new Intent(deleteAction, null, context, AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            default:
                // Groups this method does not handle go to the base class.
                return super.onContextItemSelected(item);
        }

        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio229896_activity_title);

        // The controls layout replaces the stub; NO_ID keeps the inflated view's own ids, which
        // the findViewById lookups below rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // Must set ID to -1; if you use an actual ID, inflate() makes it the new view's ID
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already cached, and each one found routes its
        // clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler; the next line would fail without it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getAppNameRes(this);

        boolean gettingInfo = false;
        // Restores the dialog and progress state saved by onSaveInstanceState; a saved pendingItem
        // means a metadata fetch was running and must run again.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back on the title line right away, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launch intent did not ask for a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the list is started now: loaded from file if
        // expandable, else built from the resource arrays. If it is loading, the PLAYLIST_LOADED
        // broadcast will deliver the list later.
        if (!Radio229896_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio229896_track_types,
                        R.array.Radio229896_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A fresh open with no dialog pending passes 86400000 ms (one day) as the maximum
                // file age; with the info dialog shown or a fetch pending it passes 0.
                boolean forceLoad = (!showingTrackInfo && !gettingInfo);
                long maxFileAge = (forceLoad ? 86400000L : 0);    // Force load online playlist if not showing track info or getting track info.
                loadPlaylist(maxFileAge);
            }
            else
            {
                String playlistPath = "Radio229896/radio_playlist_790927_260045_229896";

                Playlist.PlaylistSource sourceName = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                String playlistId = getClass().getName();
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = playlistPath;
                // Files, titles, descriptions and types come from four parallel resource arrays;
                // the id is this class's name, which isSameAs comparisons against the service's
                // list can match.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                            R.array.Radio229896_track_files,
                            R.array.Radio229896_track_titles,
                            R.array.Radio229896_track_descriptions,
                            R.array.Radio229896_track_types);
                resourceBuilder.source = sourceName;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = repeatMode;
                resourceBuilder.id = playlistId;

                playlist = resourceBuilder.build();
                updateTrackList();
            }
        }
        else
        {
            // On a fresh start during a load only the flags are recomputed; after recreation the
            // restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio229896_track_types,
                            R.array.Radio229896_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress again while an expansion started earlier is still
            // running.
            if (Radio229896_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Makes the volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        // -1 asks applyToolbarTheme to derive the control color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The dialog is built only once; its fields are filled in onPrepareDialog each time it
            // is shown, and both closing paths clear showingTrackInfo.
            case DIALOG_TRACK_INFO_CUSTOM:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    dialog = progressDialog;
                }
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds and prepares it afresh. This happens only if a task was
                // running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Builds the options menu: share shown as an action when visible, and refresh kept only for
     * expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // A refresh requested before the menu existed is started now that the item can be found.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stops any metadata fetch and the blink timer so that they cannot touch the views once
        // the activity is gone.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinkRunner.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Share text is built from the service's now-playing text plus the uri of a remote
            // item. Example: now playing "Song" with remote uri U gives listening_to("Song") + " "
            // + U. Without a track it uses the list's current item.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // Falls back to the app name when nothing could be described.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                // Saves the scroll position and state before the list is replaced by the
                // expansion.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                // Left unhandled so that the base class also sees the shuffle items.
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            // Repeat changes need a list; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            default:
                handled = false;
                break;

        }

        // Anything not handled here goes to the base class.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll row and playback state each time the activity leaves the foreground.
        savePlaybackState();

        retainedForConfigChange = false;
    }

    /**
     * Fills the track info dialog from the stored fields each time it is shown, or, for the
     * progress dialog, starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO_CUSTOM:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the track_has_no_title text rather than a blank.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            titleText.setText(getString(R.string.track_has_no_title));
                        else
                            titleText.setText(trackInfoTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows or hides its heading, divider and text together,
                    // so an empty value leaves no stray heading behind.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after layout; the saved offset
                            // is applied only when there is a description to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null)
                {
                    final AudioItem audioItem = pendingItem;
                    // Live streams get a remote fetch unless their uri is the last one that
                    // failed; a failed fetch is recorded in lastBadHtml and the basic info is
                    // still shown.
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewTrackHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            TrackInfoListener response = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(final TrackInfo2 result)
                                {
                                    if (result != null)
                                    {
                                        showTrackInfo(audioItem, result);
                                    }
                                    else
                                    {
                                        lastBadHtml = audioItem.uri;
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(response);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        TrackInfoListener response = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 result)
                            {
                                showTrackInfo(audioItem, result != null ? result : TrackInfo2.empty());
                            }
                        };
                        // Asset tracks are read from the app's assets, with the list folder as a
                        // prefix when it is set: folder "music" and uri "a.mp3" open
                        // "music/a.mp3". Other tracks are read from their uri.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(response);
                            infoTask = assetTask;
                            try
                            {
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ex)
                            {
                                // The asset could not be opened, so the fetch state is cleared and
                                // the basic info is shown; it is posted so that dialogs are not
                                // changed during prepare.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(response);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Nothing is pending, for example after recreation with no fetch running, so
                    // the progress dialog is removed on the next loop pass.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the type passed to requestPermissions in saveWithPermission, 1 to 3.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The stored request is cleared whatever the outcome, so a denied request is not retried.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * For expandable lists, returning to the screen refreshes the ad and reacts to the manager's
     * status: an expanded list is expanded again, and a saved one is reloaded with a one-day age
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio229896_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only a running fetch is stored, so its absence after restore means there is nothing to
        // resume.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is captured only while the dialog is shown; otherwise the last
        // known value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers each time the activity becomes visible;
     * onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with the player type 3 extra used throughout;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            String audioAction = "net.mivorio.dev260045.app790927.audio.action.START";
            Intent audioIntent = new Intent(audioAction, null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registrations never pile up.
        if (audioReceiver == null)
        {
            IntentFilter stateChanged = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");

            stateChanged.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChanged.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            stateChanged.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            stateChanged.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");

            // The filters add the default category, and they receive only local in-process
            // broadcasts.
            stateChanged.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, stateChanged);
        }


        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneChanged = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            ringtoneChanged.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            ringtoneChanged.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneChanged);
        }

        if (playlistReceiver == null)
        {
            IntentFilter ringtoneChanged = new IntentFilter("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneChanged.addAction("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneChanged.addAction("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneChanged.addAction("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ringtoneChanged.addAction("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.ERROR");
            ringtoneChanged.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, ringtoneChanged);
        }

        // Does nothing until the audio service is bound and playing this list; the connection
        // callback calls it again.
        updateProgress();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on the way out unless a save is already running.
        if (playlistExpandable && !Radio229896_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still awaiting its callback is also undone, which keeps the two flags consistent
        // for the next onStart.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so that the next use looks them up afresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int controlColor, int menuColor)
    {
        // -1 means the swatch has no control color; the music controls keep their background, but
        // the theme is still applied with the menu color.
        if (controlColor != -1)
        {
            toolbarColor = controlColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(menuColor);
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
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * uri for remote items. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". Without a title only the uri is used. The result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String message = "";
        if (audioItem != null)
        {
            final String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    message = title + " (";
                    if (hasArtist)
                    {
                        message += artist;
                        if (hasAlbum)
                            message += ", " + album;
                        if (hasYear)
                            message += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        message += album;
                        if (hasYear)
                            message += ", " + year;
                    }
                    else if (hasYear)
                        message += year;
                    message += ")";
                }
                else
                {
                    message = title;
                }
                if (audioItem.isRemote())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    message = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the request, then either asks for storage permission, with a rationale dialog when
     * the platform suggests one, or applies the sound at once if permission is already held.
     */
    private void saveWithPermission(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onPositiveButton = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio229896.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(message, onPositiveButton, onCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(Radio229896.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission is already held: maps type 1, 2 or 3 to the RingtoneManager type and
            // clears the stored request.
            switch (type)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved file, passing the allowed file age; the result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxFileAge)
    {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.action.LOAD", null,
                                this, Radio229896_PlaylistManager.class);

        String filename = "Radio229896_playlist.json";
        loadIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);

        startService(loadIntent);
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist playing = audioService.getPlaylist();
            if (playing != null)
            {
                Playlist.init();
                // This compares the service's list with the activity's field, which both callers
                // have already set to the new list. When the service holds some other object, it
                // is updated only if isSameAs matches the new list. Otherwise the method
                // returns and the service keeps playing its own list.
                if (!playing.isEqualTo((Object) playlist))
                {
                    if (!playing.isSameAs(newPlaylist))
                        return;

                    // Keeps the service on the same track. If the service's index no longer points
                    // at its current item, that item is looked up in the new list, first as an
                    // item and then by uri. Example: the service plays uri U at old index 3 and U
                    // sits at 5 in the new list, so index 5 is kept.
                    int currentIndex = playing.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playing.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(audioItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list inherits the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the field, is
     * synced to the service and is shown; a failed load triggers an expansion; an expansion error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: resume only if the service had no list or
                // had this same list.
                boolean autoResume = false;
                if (audioService != null)
                {
                    Playlist playing = audioService.getPlaylist();
                    autoResume = (playing == null || playing.isSameAs(playlist));
                }

                // A loaded list always starts with repeat off and takes the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = Radio229896.this.getShuffleMode();

                Playlist newPlaylist = Radio229896_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();

                    // Writes the freshly loaded list back to file.
                    savePlaylist();
                    if (autoResume)
                    {
                        // audioService is non-null here, because autoResume can only be true when
                        // the service existed.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();
                    // Restarts the blink if the service is paused on the new list.
                    if (audioService != null && isCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkRunner != null)
                                blinkRunner.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the playlist is built afresh by expansion.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoResume = false;
                if (audioService != null)
                {
                    Playlist playing = audioService.getPlaylist();
                    autoResume = (playing == null || playing.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = Radio229896.this.getShuffleMode();

                Playlist newPlaylist = Radio229896_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();
                    // No save is sent here, because the expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    if (autoResume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra carries a PlaylistStatus name; only an expansion error has
                    // a visible effect, ending the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * back-press cancel goes to onCancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(Radio229896.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Clears the fetch state at once, then, on the main thread, closes the progress dialog, fills
     * the info fields and opens the info dialog, which onPrepareDialog fills.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // The empty result is recognised by identity with TrackInfo2.empty(), so only
                    // the item's own title is shown.
                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty())
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title from the stream is put below the station title, separated
                        // by a blank line: "Station", empty line, "Song".
                        if (trackInfo2.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo2.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        String statusInfo = getString(trackInfo2.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String listenersInfo = getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners);
                        String peakListenersInfo = getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners);
                        String maxListenersInfo = getString(R.string.metadata_max_listeners, trackInfo2.maxListeners);
                        String bitrateInfo = getString(R.string.metadata_bitrate, trackInfo2.bitrate);

                        shoutcastInfo = statusInfo + lineSeparator
                                + listenersInfo + lineSeparator
                                + peakListenersInfo + lineSeparator
                                + maxListenersInfo + lineSeparator
                                + bitrateInfo;
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Only title, stream details and description come from here, so the artist,
                    // album and year rows stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_CUSTOM);

                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = false;
        return hasPhone;
    }

    /**
     * Shows progress by expanding the refresh item's action view; if the menu is not built yet,
     * the flag defers it to onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        boolean deferred = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        }
        startProgressWhenReady = deferred;
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * The list is handed to the manager through setCurrentPlaylist before the SAVE intent is sent,
     * and only the filename travels in the intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.action.SAVE", null,
                this, Radio229896_PlaylistManager.class);

        String filename = "Radio229896_playlist.json";
        saveIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", filename);

        Radio229896_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service plays
     * this activity's list; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // A new track is being prepared: show its title, show the pause button, stop
                    // any blink and reset the time to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        if (blinkRunner != null && timeCurrentView != null)
                        {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the once-per-second progress updates.
                        updateProgress();
                        updatePlayButtons(true);
                        if (blinkRunner != null && timeCurrentView != null)
                        {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                        break;

                    // The seek bar is looked up here if it was not cached. A stopped player resets
                    // the time and clears a real title, but leaves the no_track placeholder in
                    // place.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkRunner != null && timeCurrentView != null)
                        {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so that they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition;
                // The position goes to the time text in both cases, and to the seek bar only when
                // it is cached.
                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the player is stopped, a real title is
                // replaced by a blank.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * -1 means no color was supplied, so it is read from the toolbar theme; if there is no theme,
     * the previous controlColor stays. The color tints the play, pause and stop icons and the
     * title and time texts.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context style = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getControlColor(style);
                controlColor = color;
            }
        }
        else
            controlColor = color;

        tintColor = controlColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context style = ThemeUtils.getThemedContext(this, toolbarTheme);
            // The tint is derived from the control color through the same toolbar theme.
            tintColor = ThemeUtils.getTintedColor(style, controlColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null)
            trackTextView.setTextColor(controlColor);
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(controlColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True only when the service is bound, a list is loaded and the service's list matches it by
     * isSameAs.
     */
    private boolean isCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The cache service maps a stored file name to a full path; a missing service or an empty name
     * counts as not cached.
     */
    private boolean isCached(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * The mode is written to this list, to the service's list (which may be the same object) and
     * to preferences, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist builder = audioService != null ? audioService.getPlaylist() : null;
        if (builder != null)
            builder.shuffleMode = mode;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat mode goes to the service through its setter, then to the list and to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Below API level M no runtime check exists, so writing is allowed.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
                allowed = false;
        }
        return allowed;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while getPreferences is used
     * for the per-activity list position.
     */
    private SharedPreferences getAppPreferences()
    {
        String name = "net.mivorio.dev260045.app790927.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved mode, then the list's mode, then the service's mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is) for updateTrackList to scroll back to,
     * plus the list's state and current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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
     * Empty messages are skipped, and the single reused toast shows the newest text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Radio229896.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks run in this order: external storage must be mounted, a list and a valid item must
     * exist, the item must not be a live stream, and a ringtone needs a phone. The actual work is
     * done by SetRingtoneService.
     */
    private void setRingtone(int position, final int type)
    {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Radio229896.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio229896.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(Radio229896.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Radio229896.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(Radio229896.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int descriptionString;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                descriptionString = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionString = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                descriptionString = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(descriptionString);
    }

    /**
     * Stores the request and, once confirmed, opens the system write-settings screen for this
     * package; onActivityResult resumes or drops the request.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onPositiveButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manage = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manage.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                        startActivityForResult(manage, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(message, onPositiveButton, onCancel);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False for a null uri or the uri that last failed, so a failing stream is not fetched
     * remotely twice in a row.
     */
    private boolean isNewTrackHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds a list shell with the path, modes and id, makes it the manager's current list, and
     * asks the manager to expand it from the four resource arrays and save it; PLAYLIST_EXPANDED
     * delivers the result.
     */
    private void refreshPlaylist()
    {
        Intent createIntent = new Intent("net.mivorio.dev260045.app790927.Radio229896.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio229896_PlaylistManager.class);

        String playlistPath = "Radio229896/radio_playlist_790927_260045_229896";
        Playlist.PlaylistSource sourceName = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        String playlistId = getClass().getName();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = playlistPath;
        builder.source = sourceName;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.id = playlistId;
        Playlist playlist = builder.build();
        Radio229896_PlaylistManager.setCurrentPlaylist(playlist);
        createIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID", R.array.Radio229896_track_files);
        createIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio229896_track_titles);
        createIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio229896_track_descriptions);
        createIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio229896_track_types);
        createIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229896_playlist.json");
        createIntent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(createIntent);

        startRefreshProgress();
    }

    /**
     * Shows the current playlist. The adapter is created once and only has its list swapped
     * afterwards. The view scrolls to the row saved by savePlaybackState. A pending autoplay
     * starts only when the service is stopped or is paused on a different list; either way the
     * request is used up.
     */
    private void updateTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229896);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // An autoplay request is carried out only if it will not interrupt anything: the
                // service is stopped, or it is paused on another list. Playback of this list, or a
                // pause on it, is left as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the list's index first, so the index moves even when the steps below return early. It
     * then asks the service to play the row and binds if the service is not bound yet.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The row must resolve to an item through the adapter; otherwise nothing is sent.
        AudioItem current = adapter != null ? ((AudioItem)adapter.getItem(position)) : null;
        if (current == null)
            return;

        if (audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        String action = audioService.getPlayAction();
        Intent playIntent = new Intent(action, null, this, audioService.getClass());
        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing the cached view makes updateProgress rewrite the title with the new track's
        // text.
        trackTitleView = null;
        if (!serviceBound)
        {
            bindRequested = true;
            // Binding with the play intent also runs the connection callback, which refreshes the
            // controls.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateProgress();
        }
    }

    /**
     * statusText is kept even without a view, so the text can be saved and shown later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Shows the service position, or 0:00 when the position is -1, and reschedules itself every
     * 1000 ms for as long as the service keeps playing.
     */
    private Runnable progressRunner = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int mCurrentPosition = audioService.getPosition();
                if (mCurrentPosition != -1)
                {
                    seekBar.setProgress(mCurrentPosition);
                    setCurrentTimeText(TimeFormatter.format(mCurrentPosition));
                }
                else
                {
                    seekBar.setProgress(mCurrentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunner, 1000);
                }
            }
            else
            {
                int mCurrentPosition = audioService.getPosition();
                if (mCurrentPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(mCurrentPosition));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressRunner, 1000);
                }
            }
        }
    };

    /**
     * The pause button replaces the play button only when the caller reports a current track and
     * the service plays this list.
     */
    private void updatePlayButtons(boolean currentTrack)
    {
        boolean playing = (currentTrack && isCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the title, time and buttons from the service and starts the per-second updates
     * while playing; it does nothing unless the service plays this list.
     */
    private void updateProgress()
    {
        if (audioService == null)
            return;

        if (!isCurrentPlaylist())
            return;

        if (audioService.hasTrack())
        {
            // The title is set only when no title view is cached, as after playTrack or onStop.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            String text = position != -1 ? TimeFormatter.format(position) : "0:00";
            setCurrentTimeText(text);

            if (audioService.isPlaying())
            {
                if (timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunner, 1000);
            }
        }
        else
            setCurrentTimeText("0:00");

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Each tick flips the time display between visible and invisible, so a paused player shows a
     * blinking time; the Preparing, Playing and Stopped states stop it and make the time visible
     * again.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
