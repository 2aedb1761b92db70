/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks download and cache state for each row. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by Radio229770_PlaylistManager
 * through started-service intents, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop releases them, so each bind or register is paired with that stop. Track details use
 * managed dialogs: showing dialog 3 starts a background lookup, and its result replaces dialog 3
 * with dialog 2. Ringtone, notification and alarm requests carry pendingType and pendingPosition
 * across the write-settings screen and the storage permission callback.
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

/**
 * The activity registers itself as the click listener for the transport buttons and, through
 * refreshList, as the PlaylistAdapter's row-click and row-context-menu listener, so all user input
 * on the list and the controls arrives at methods of this class.
 */
public class Radio229770 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // app name
    int appNameRes = -1;

    // broadcast support
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only between onStart and onStop; onStart registers one only when
     * the field is null, so a repeated onStart never registers the same kind twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken once in onCreate; all three receivers register and unregister through it, so they only
     * receive broadcasts sent within this process through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    // playlist support
    private Playlist playlist;
    /**
     * When true and no explicit autoPlayTrack is set, a service connection or refreshList starts
     * track 0; both paths reset it to false after one attempt.
     */
    private boolean autoRefreshPending;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. Whichever of
     * onServiceConnected or refreshList sees it first consumes it and resets it to -1, so the
     * request is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * pendingType is 1 for ringtone, 2 for notification sound, 3 for alarm, and pendingPosition is
     * the playlist row; both are -1 when no request is open. They carry the request across the
     * system settings screen and the permission dialog, where the type doubles as the permission
     * request code.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // audio playback support
    private ImageButton playButton;
    /**
     * The buttons are looked up lazily and may stay null if the inflated controls layout lacks
     * them, so every use is null-checked.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * One Toast is created on demand and reused, so each new message replaces the text of the one
     * on screen.
     */
    private Toast toast = null;
    /**
     * ARGB value: alpha 0xdf (223 of 255, about 87% opaque) over white; used until
     * applyToolbarColor derives a color from the theme or the toolbar swatch.
     */
    private int textColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Starts equal to textColor in applyToolbarColor and is then replaced by the theme-tinted
     * variant when a toolbar theme resolves.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so code reaching it checks for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only once the connection callback runs, while bindRequested is set
     * as soon as bindService is called; onStop unbinds when either is set, then clears both so the
     * next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // audio caching support
    private CacheHelper cacheHelper;
    /**
     * Inflated when dialog 2 is first created and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set when the cache connection completes and cleared on disconnect; context-menu actions fall
     * back to started-service intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Started once per cache connection and cancelled in onStop, since it reads this activity's
     * fields from a background thread.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set to true right after bindService is called, before the connection completes, so a second
     * onStart cannot issue another bind.
     */
    private boolean cacheBound;

    // ui controls
    protected RecyclerView list;
    /**
     * Also used by savePreferences and refreshList to store and restore the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; it is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * True when the track resources must be expanded by the playlist manager; this decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds the refresh menu item only while the options menu includes it, so the refresh
     * animation can expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * the animation when it sees this flag, and it is also saved across recreation.
     */
    private boolean progressWhenReady;

    // track info dialog
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog; each is saved to and restored from the instance
     * state, so the dialog can be rebuilt with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should show content; onPrepareDialog fills the dialog only when it is
     * set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when the lookup delivers its result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose details are being fetched; onPrepareDialog for dialog 3 reads it, and
     * onSaveInstanceState stores it as a Parcelable so recreation counts as having pending track
     * info.
     */
    AudioItem pendingItem;
    /**
     * Last text passed to setTrackTitle; AudioServiceReceiver compares it with the no_track
     * placeholder to tell error text apart from an idle title.
     */
    private String statusText;

    /**
     * URL of the last live stream whose info lookup failed with ERROR_BAD_HTML or
     * ERROR_HTTP_STATUS; a later lookup of the same URL shows empty info instead of fetching
     * again. volatile makes its latest write visible to reads on other threads.
     */
    volatile String lastBadHtml;

    // share option and intent, visible by default
    private boolean shareEnabled = true;
    /**
     * shareEnabled controls the Share entry in the row context menu, while shareMenuVisible
     * controls the Share action in the options menu.
     */
    private boolean shareMenuVisible = true;

    // ringtone options, not visible by default
    private boolean ringtoneEnabled = false;
    /**
     * Each flag both adds the matching context menu entry and is checked again before the selected
     * action runs.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    // handler used for delayed tasks
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; stays -1 if no default display is returned.
     */
    private int rotation = -1;

    /**
     * Toggled on each blinker tick: when true, the next tick shows the time view; when false, it
     * hides it.
     */
    private boolean blinkState = false;

    // toolbar background colors
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarText) {
        // -1 means no background color was extracted, so the controls bar keeps its layout
        // background and only the text color is applied.
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            // After onCreate has inflated the stub, the stub itself has left the hierarchy, so
            // this lookup finds a view carrying that id from the inflated controls layout, if
            // there is one.
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }

        }
        // Runs even when no background was supplied, so the icons and text always get a color that
        // fits the current toolbar.
        applyToolbarColor(toolbarText);
    }

    /**
     * With -1, the text color is taken from the toolbar theme's control color; otherwise the
     * swatch color is used directly. accentColor then starts equal to textColor and is replaced by
     * the theme's tinted version of it. If the toolbar theme attribute resolves to 0, textColor
     * keeps its previous value, for example the default 0xdfffffff.
     */
    private void applyToolbarColor(int toolbarText) {
        if (toolbarText == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.getThemedContext(this, theme);
                int color = ThemeUtils.getControlColor(context);
                textColor = color;
            }
        } else {
            textColor = toolbarText;
        }
        accentColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, theme);
            int color = ThemeUtils.getTintedColor(context, textColor);
            accentColor = color;
        }
        // SRC_IN keeps each icon's alpha shape and replaces its pixels with textColor, so the
        // play, pause and stop glyphs are recolored without changing their outline.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        return getString(R.string.Radio229770_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Create the track info dialog (2) and the track info progress dialog (3).
     *
     * @param id the id of the dialog being created.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows track details and id 3 is the progress dialog shown while
        // they are fetched. Each is created on first showDialog and then reused until removeDialog
        // discards it.
        switch (id) {
            // track info
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open, so it is not refilled after recreation.
                                showingTrackInfo = false;
                            }
                        })

                        // cancel
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // track info retrieval
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // cancel
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // When the lookup is still running, cancelling the progress dialog cancels
                        // the task, forgets the item and discards the dialog; if no task exists,
                        // only the normal cancel happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time showDialog displays a managed dialog, including when the system restores
        // one after recreation, so it both refreshes dialog 2's content and starts the lookup for
        // dialog 3.
        super.onPrepareDialog(id, dialog);
        switch (id) {

            // track info
            case 2:
                // Nothing is filled if the flag was cleared or the layout was never inflated; the
                // dialog then keeps whatever it showed before.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // title
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title falls back to the track_has_no_title placeholder.
                    String s = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(s);
                }

                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together, so a
                // missing value leaves no empty label; for example, an empty trackInfoArtist sets
                // all three artist views to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // shoutcast data
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast block is the multi-line status text built by setTrackInfo; it is
                // empty when only the playlist item's data is available, so the whole section is
                // hidden.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;

            // track info retrieval
            case 3:
                // Copied into a final local so the listeners below keep the item even after the
                // field is cleared.
                final AudioItem item = pendingItem;
                if (item == null) {
                    // nothing to retrieve, so just close the progress dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live streams are looked up remotely by URI unless that URI is the one that last
                // failed; other items use either the asset or the stream reader below.
                if (item.type.isLiveStream()) {
                    String uri = item.uri;
                    // Example: if stream X failed with ERROR_BAD_HTML, lastBadHtml holds X, so the
                    // next request for X goes straight to empty info. A null URI also takes the
                    // empty-info path.
                    if (differsFromLastBadHtml(uri)) {

                        pendingItem = item;
                        TrackInfoListener listener = new RemoteInfoTask.CompletionListener() {
                            @Override
                            public void onError(String url, int code) {
                                // Only these two error codes mark the URL as bad; other failures
                                // leave lastBadHtml unchanged, so a later request tries the
                                // network again.
                                if (code == RemoteInfoTask.ERROR_BAD_HTML || code == RemoteInfoTask.ERROR_HTTP_STATUS) {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                // *** get station information ***
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{uri});
                    } else {
                        // just show what we have as is
                        TrackInfo2 emptyTrackInfo = TrackInfo2.empty();
                        showTrackInfo(item, emptyTrackInfo);
                    }
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        // *** get track information ***
                        showTrackInfo(item, trackInfo);
                    }
                };
                // Assets are opened by path: the item URI is prefixed with the playlist folder
                // when that folder is non-empty, so folder "music" and URI "a.mp3" give
                // "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; the catch below handles that case.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // On failure, the task and item are dropped and the progress dialog is
                        // removed, so no info dialog appears.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                // Items that are neither assets nor live streams have their URI read by
                // StreamInfoTask.
                streamTask.execute(new String[]{item.uri});
                break;
        }
    }

    /**
     * Display information about an audio track.  This method handles both local tracks
     * and remote streaming tracks.
     *
     * @param item the audio item being displayed
     * @see TrackInfo2
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clears the task and item immediately, then switches dialogs on the main thread: the
        // progress dialog is removed, the fields are filled, the scroll is reset to the top for
        // the new item, and dialog 2 is shown.
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                setTrackInfo(item, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastBadHtml(item.uri);
            }
        });
    }

    /**
     * For empty or null info, the title is just the item title and the status block is empty.
     * Otherwise, a non-empty song title is added after two line separators (item "Station", song
     * "Tune" gives "Station", a blank line, then "Tune"), and the status block lists
     * online/offline state, current and unique listeners, peak, maximum and bitrate on five lines.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast = "";
        // The empty case is detected by comparing references with TrackInfo2.empty(), not by
        // content.
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator +
                        lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status is reported as online; 0 is reported as offline.
            shoutcast = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        trackInfoShoutcast = shoutcast;
        // Null info yields empty strings, which onPrepareDialog treats as missing and hides.
        trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
        trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
        trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
        // The description always comes from the playlist item, never from the lookup result.
        trackInfoDescription = item.description;
    }

    /**
     * @return <code>true</code> if the given text is not null and differs from the last bad HTML.
     */
    private boolean differsFromLastBadHtml(String html) {
        // A null argument returns false, so a live item without a URI is never looked up remotely.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Update the display with values to display for time and progress.
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the time, and the seek bar when present, then reposts itself every 1000 ms while
        // the service is playing; the loop ends on the first tick after playback stops. A position
        // of -1 shows "0:00".
        public void run() {
            if (audioService == null) {
                return;
            }
            int pos;
            if (progressBar != null) {
                pos = audioService.getPosition();
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    progressBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio229770_activity_title);

        // ----------------------------------------------------------------------------------- //
        // ----------------------- ADJUST LAYOUT FOR TYPE OF ACTIVITY ------------------------ //
        // ----------------------------------------------------------------------------------- //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; NO_ID leaves the inflated root with
        // its own id from that layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already known and wired to onClick when found.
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

        list = (RecyclerView) findViewById(R.id.recycler);
        // if we know that all items in the RecyclerView have the same size, we can improve the
        // performance slightly by passing true to setHasFixedSize, which will skip a check
        // for layout update when we add/remove items
        list.setHasFixedSize(true);

        // use a LinearLayoutManager to arrange items in the list
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        // cache the app name uniquely
        if (appNameRes == -1) {
            // The app name resource is resolved once per instance and reused by the share
            // fallbacks.
            appNameRes = AppInfo.getAppNameRes(this);
        }
        // initialize local vars from the saved instance state
        boolean hasSavedTrackInfo = false;
        if (savedInstanceState != null) {
            // Either an open info dialog or a saved pending lookup counts as saved track info;
            // this later forces the playlist load to use a max age of 0.
            hasSavedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasSavedTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasSavedTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last title text right away, before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // see if we need to automatically play any tracks
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // determine whether we need to load/reload the playlist
        autoRefreshPending = false;
        // When the manager is already loading, no second load is started, and this activity relies
        // on the broadcasts from the load in progress.
        if (!Radio229770_PlaylistManager.isLoading(this)) {
            // decide whether the playlist should be expanded after loading
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio229770_track_types,
                    R.array.Radio229770_track_files);

            // A playlist that needs no expansion is built synchronously from the four parallel
            // resource arrays and shown at once, with no manager round trip.
            if (!playlistExpandable) {
                // nothing to expand, just build light objects
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path and id are used by expandPlaylist, so both builders describe the
                // same playlist.
                builder.path = "Radio229770/radio_playlist_790927_260045_229770";
                Playlist.PlaylistBuilder builder2 = builder.fromResources(this,
                        R.array.Radio229770_track_files,
                        R.array.Radio229770_track_titles,
                        R.array.Radio229770_track_descriptions,
                        R.array.Radio229770_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference; repeat always starts OFF when the
                // playlist is built.
                builder2.shuffleMode = getPlaylistMode();
                builder2.repeatMode = Playlist.RepeatMode.OFF;
                builder2.id = this.getClass().getName();
                playlist = builder2.build();
                refreshList();
            } else {
                // Expandable playlists are loaded from the saved JSON through the manager; the
                // result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a
                // full expansion.
                needRefresh = true;

                // load the playlist from scratch if it is not showing some info
                long freshMillis = (showingTrackInfo || hasSavedTrackInfo) ?
                        // use zero so the playlist is always refreshed
                        0 : 86400000L;

                // 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist up to one day old is
                // accepted.
                loadPlaylist(freshMillis);
            }
        } else {
            // On a fresh start, expandability is computed here; after recreation, the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio229770_track_types,
                        R.array.Radio229770_track_files);
                needRefresh = playlistExpandable;
            }

            // if the playlist manager is already expanding the playlist,
            // just display an animated refresh item until it is done
            if (Radio229770_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets progressWhenReady, and
                // onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // allow the hardware volume control to handle audio streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is requested again in onDelayedAdLoad.
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // With -1, the controls take the theme's control color until onToolbarSwatchReady supplies
        // a swatch.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a lookup is running; on restore, its presence counts as saved track
        // info.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is omitted and restore defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set only while the framework keeps a non-configuration instance and is
        // cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Process the selection made by the user.
     *
     * @param position the position of the item that was selected from the list
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handle button clicks from the user.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 without a playlist; the player type is 3 both on the field and
            // in the extra.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            startService(playIntent);
            eventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause and stop target the same service class through that service's own action
            // strings; each is ignored until the service is connected.
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);

        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);

        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track;
            // otherwise only the local current index moves and the list is redrawn, with no
            // playback started.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            }

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            playlist.previous();

            // redraw data from the adapter
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it owns this playlist; otherwise
            // the local playlist advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            playlist.advance(Playlist.AdvanceReason.MANUAL);

            // redraw data from the adapter
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // go to the next mode
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or null mode counts as
            // OFF, so the first press selects ONE_TRACK.
            switch (mode) {
                // off -> single track
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                // single track -> entire playlist
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                // entire playlist -> off
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: EXPANDED status triggers a new expansion, SAVED
        // status reloads a file up to 24 hours old, and any other status does nothing.
        super.onRestart();

        // keep a fresh playlist
        if (playlistExpandable) {
            // refresh the ad
            AdManager.refresh();
            // refresh the playlist
            PlaylistStatus status = Radio229770_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // activity lifecycle

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a preference change made elsewhere is picked up when the
        // activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // setup the audio player service interface
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so a repeated onStart, or playTrack, does
            // not bind again while the connection is pending; BIND_AUTO_CREATE creates the service
            // if needed.
            bindRequested = true;
            Intent playerIntent = new Intent("net.mivorio.dev260045.app790927.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound alongside the player; when its connection completes, it
            // loads the cache files and starts CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // create and register a receiver to get state change notifications
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error;
            // AudioServiceReceiver drops all of them unless the service is playing this playlist.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // create and register a receiver to get ringtone notifications
        if (ringtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService for requests sent by setTrackAsType.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // create and register a receiver to get playlist status notifications
        if (playlistReceiver == null) {
            // Results of the LOAD, EXPAND and SAVE requests this activity sends, plus manager
            // errors.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // re-synchronize the UI with portions of the audio service
        updateNowPlaying();
    }

    @Override
    protected void onPause() {
        // Saving on every pause records the list position, player state and current track that
        // refreshList later restores.
        super.onPause();

        // save the current playlist position
        savePreferences();
        retainingInstance = false;
    }

    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist if needed
        if (playlistExpandable && !Radio229770_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, to avoid starting a second save of the
            // same file.
            savePlaylist();
        }

        // stop synchronizing with downloaded files
        if (cacheTask != null) {
            // The task reads this activity's playlist and services, so it is stopped before those
            // services are unbound.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // detach the audio service interface
        if (serviceBound || bindRequested) {
            // Unbinding happens once a bind was requested, even while the connection is still
            // pending; both flags are reset so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister and release the receiver for state changes
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister and release the receiver for ringtone changes
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister and release the receiver for playlist changes
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // updateNowPlaying only rewrites the title while titleView is null, so dropping it here
        // makes the next onStart refresh the title from the service.
        titleView = null;
        progressBar = null;

        // Also clears progressWhenReady, so a restarted activity does not resume a stale refresh
        // animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // The reference is dropped so no late callback or broadcast acts on the service after
        // destruction.
        audioService = null;
        stopBlinker();
        super.onDestroy();
    }

    /**
     * Continue a pending ringtone request once the write settings screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // ignored, and permission is checked again with canWriteSettings; if it was granted, the
        // stored request goes on to the storage permission step, otherwise the request is
        // discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    handleTypePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the user presses the Back key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is forced into the toolbar with its own icon when visible, and removed
        // otherwise.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // add the share option if settings dictate
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when needRefresh is set, and an animation
        // requested before the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * A menu item in the options menu has been selected.  Process common menu items then
     * defer to super class to handle other options.
     *
     * @param item the selected menu item
     * @return <code>true</code> if the item was handled; <code>false</code> otherwise
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item) {

        AudioItem currentItem;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;

        // The shuffle cases apply the mode and still pass the item on to the base class by leaving
        // handled false.
        switch (item.getItemId()) {
            // turn on shuffle mode
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;

            // turn off shuffle mode
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;

            // turn off repeat mode
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item is passed on to the base
                // class.
                if (playlist == null) {
                    handled = false;
                    break;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                break;

            // turn on repeat-one mode
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                break;

            // turn on repeat-all mode
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                break;

            // stop
            case R.id.stop:
                if (audioService == null) {
                    break;
                }
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;

            // go to current track
            case R.id.goto_current_track:
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved first, then the manager rebuilds the playlist from
                // resources while the refresh animation runs.
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // When the service has a track, its now-playing text (unless it is the no_track
                // placeholder) plus a remote item's URI are shared. Otherwise the playlist's
                // current item is described by buildNowPlayingText, and as a last resort the app
                // name is used.
                String now = "";
                // Share text precedence: the service's current title plus its URI when isRemote
                // allows, then the local current item, then the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        now = getString(R.string.listening_to, nowPlaying);
                    }
                    currentItem = audioService.getCurrentItem();
                    // some tracks may have a URI that should be shared
                    if (currentItem != null && currentItem.isRemote()) {
                        if (now.length() > 0) {
                            now += " ";
                        }
                        now += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentItem = playlist.getCurrentItem();
                    now = buildNowPlayingText(currentItem);
                }
                // Reached when neither source produced any text.
                if (now.length() == 0) {
                    // if all else fails share the current activity
                    now = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                // A plain-text ACTION_SEND started directly, so the system decides how the choice
                // of target app is presented.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, now);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            // if this class does not handle the event, defer to super.onOptionsItemSelected
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreateTrackContextMenu(ContextMenu menu, int selectedRow) {
        AudioItem item;
        // Invalid rows get no menu at all. Each added entry uses its group id as the action code
        // and its item id as the row, which onContextItemSelected decodes: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(selectedRow)) {
            return;
        }
        item = playlist.getItem(selectedRow);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, selectedRow, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, so devices reporting PHONE_TYPE_NONE never
        // see it.
        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(1, selectedRow, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, selectedRow, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, selectedRow, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, selectedRow, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    /**
     * Handles item selections from the track context menu; the group id selects the action.
     *
     * @param item the item that was selected
     * @return <code>true</code> if the item was handled; <code>false</code> otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index, so -1 means no row and the item goes to the base
        // class.
        int selectedRow = item.getItemId();
        if (selectedRow == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // handle clicks for track info
            case 6:
                // Storing the item and showing dialog 3 is enough: onPrepareDialog starts the
                // lookup for pendingItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedRow);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // handle clicks for the share menu
            case 4:
                // Shares the selected row's description, which may differ from the currently
                // playing track.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(selectedRow);
                        if (currentItem != null) {
                            String now = buildNowPlayingText(currentItem);
                            if (now.length() == 0) {
                                // if all else fails share the current activity
                                now = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, now);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // handle ringtone menu
            case 1:
                // Ringtone, notification and alarm follow the same path: with write-settings
                // permission, go straight to the storage permission step; without it, explain and
                // send the user to the system settings screen, with the request kept in
                // pendingType and pendingPosition.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleTypePermission(1, selectedRow);
                    } else {
                        requestWriteSettingsPermission(1, selectedRow);
                    }
                }
                break;

            // handle notification sound menu
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleTypePermission(2, selectedRow);
                    } else {
                        requestWriteSettingsPermission(2, selectedRow);
                    }
                }
                break;

            // handle alarm sound menu
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleTypePermission(3, selectedRow);
                    } else {
                        requestWriteSettingsPermission(3, selectedRow);
                    }
                }
                break;

            // play the selected track
            case 14:
            // Groups 14 and 15 both play the selected row.
            case 15:
                playTrack(selectedRow);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // call pause on the audio service if this is the current track being paused
                if (audioService != null && playlist != null) {
                    // Pause, stop and reset act only when the service holds this playlist and the
                    // row is its current one.
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedRow);
                    // setAutoPlay(false) is called before pausing through the service's pause
                    // action.
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // call stop on the audio service if this is the current track being stopped
                if (audioService != null && playlist != null) {
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedRow);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Reset: for the current track of the service's playlist, playback is reset and the
            // cached progress set to 0; for any other row, only the cached progress is zeroed, and
            // only when the cache service is bound. Example: resetting non-current row 3 while the
            // cache service is unbound changes nothing and skips the redraw.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean sameTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedRow);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(selectedRow), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(selectedRow), 0);
                        updated = true;
                    }
                    // force a refresh on the display list
                    if (updated) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes directly through the bound cache service, or otherwise starts that service
            // with a DELETE intent carrying the URI, so the request still works before the
            // connection completes.
            case 19:
                if (playlist != null) {
                    AudioItem podcast = playlist.getItem(selectedRow);
                    if (podcast != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(podcast.uri);
                        } else {
                            Intent serviceIntent =
                                    new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", podcast.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Only downloadable, non-live items are queued; the fallback intent sets AUTOPLAY
            // false so nothing plays when the download finishes.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedRow);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent =
                                    new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Download-then-play: a PLAY intent for AudioService with the row, player type,
            // playlist id, manager prefix, optional title and a pending playlist-load intent is
            // wrapped in a PendingIntent that the cache service receives with the download
            // request.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedRow);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(); with
                        // flags 0, an existing PendingIntent matching on request code and intent
                        // (extras aside) is returned with its old extras, so fresh codes keep each
                        // request's extras current.
                        int startCode = RequestCodes.next();
                        Playlist temp = playlist;

                        // prepare to play the current item
                        String title = audioItem.title;
                        Intent playIntent =
                                new Intent("net.mivorio.dev260045.app790927.audio.action.PLAY",
                                        null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", selectedRow);
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 3);
                        if (temp != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_ID", temp.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio229770_PlaylistManager.getActionPrefix());
                        // add the page title to display if it exists
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio229770_PlaylistManager.createLoadIntent(this,
                                "Radio229770_playlist.json");

                        playIntent.putExtra("net.mivorio.dev260045.app790927.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, startCode,
                                        playIntent, 0);
                        // Returning true here ends handling with an error message and no download
                        // request.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.downloadItem(
                                    audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent serviceIntent =
                                    new Intent("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(serviceIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 13:
                // Cancelling requires a bound cache service; there is no started-service fallback
                // for this group.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedRow);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // toast

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Handle an item selection event by updating the player with the appropriate item.
     *
     * @param position the position of the item that was selected from the list
     */
    private void playTrack(int position) {
        // The playlist's current index moves even if nothing plays, since playback also needs an
        // adapter item at that position and a connected service.
        if (playlist != null) {
            // make sure the playlist tracks the current selection
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app790927.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping titleView lets updateNowPlaying rewrite the title for the new track.
            titleView = null;

            // bind to the service in case it has not had time to start up yet
            if (!serviceBound) {
                // Binding with the play intent covers a service that has not connected yet;
                // onServiceConnected then synchronizes, while an already bound service is
                // synchronized immediately.
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Set the track title to a specific string.
     *
     * @param title the title string to display
     */
    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it can still be saved and
        // restored.
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Make the given playlist the one used by the audio service, keeping the service's
     * current track and playback state where the playlists match.
     */
    private void syncServicePlaylist(Playlist target) {
        // Without a service or target, nothing changes. If the service's playlist is neither equal
        // to the local playlist nor the same playlist as the target, the method returns without
        // handing the target over. Otherwise the target takes the service's current index when
        // that is valid, copies its playback state, and becomes the service's playlist.
        if (audioService == null || target == null) {
            return;
        }
        Playlist service = audioService.getPlaylist();
        if (service != null) {
            Playlist.init();

            if (!service.isEqualTo(playlist)) {
                if (!service.isSameAs(target)) {
                    return;
                }
                int serviceTrackIndex = service.getCurrentIndex();
                // If the service's index does not point at its current item, the item is found in
                // the target by object, then by URI; for example, a current item at row 4 of the
                // target gives index 4, while -1 leaves the target's index unchanged.
                if (serviceTrackIndex == -1 || !AudioItem.areSame(service.getItem(serviceTrackIndex),
                        audioService.getCurrentItem())) {
                    AudioItem curAudioItem = audioService.getCurrentItem();
                    if (curAudioItem != null) {
                        serviceTrackIndex = target.indexOf(curAudioItem);
                        if (serviceTrackIndex == -1) {
                            serviceTrackIndex = target.indexOf(curAudioItem.uri);
                        }
                    } else {
                        serviceTrackIndex = -1;
                    }
                }
                if (target.isValidIndex(serviceTrackIndex)) {
                    target.setCurrentIndex(serviceTrackIndex);
                }
            }
            target.playbackState = audioService.getState();
        }
        audioService.setPlaylist(target);
        audioService.playerType = 3;
    }

    /**
     * Handle the responses received from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old local one.
                boolean updatePlayerPlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Repeat is always reset to OFF on load, while shuffle comes from the saved
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager exposes the result through a shared static slot, the same one
                // savePlaylist and expandPlaylist fill.
                Playlist loadedPlaylist = Radio229770_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written straight back to the JSON file through the
                    // manager.
                    savePlaylist();

                    // update the player's playlist if needed
                    if (updatePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused session of this playlist gets a steady time display rather than a
                    // blinking one.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinker();
                    }
                }
                return;
            }

            if ("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like a load, except there is no save here, because the expand request
            // already asks the manager to save, and the refresh animation stops even when no
            // playlist came back.
            if ("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayerPlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Radio229770_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    // update service playlist if needed
                    if (updatePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
                return;
            }

            if ("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get status information
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.STATUS");
                if (statusText == null) {
                    return;
                }

                switch (PlaylistStatus.valueOf(statusText)) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Both ringtone results are received and return without any visible response.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("net.mivorio.dev260045.app790927.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service is playing this activity's
            // playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790927.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and the pause button, starts blinking the
                    // time, and zeroes the displayed progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinker();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinker();
                        // if stop is called after an error, just remove the now-playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing resynchronizes title and time through updateNowPlaying, which also
                    // restarts the one-second progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        startBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        break;
                    default:
                        break;
                }

                // redraw data from the adapter
                RecyclerView.Adapter adapter = list.getAdapter();
                // Rows may show playback state, so the whole list is redrawn after every state
                // change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.POSITION_CHANGED".equals(action)) {
                int percent;
                if (progressBar != null) {
                    // The seek position is formatted with TimeFormatter, the same formatting used
                    // for the service's reported position.
                    percent = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(percent);
                    setCurrentTimeText(TimeFormatter.format(percent));
                } else {
                    percent = intent.getIntExtra("net.mivorio.dev260045.app790927.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(percent));
                }
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the service is stopped and the
                // current title is non-placeholder text such as an error message, the title is
                // cleared instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    boolean hasErrorText = statusText != null && !statusText.equals(getString(R.string.no_track));
                    if (hasErrorText) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("net.mivorio.dev260045.app790927.broadcast.ERROR".equals(action)) {
                // display error message in the title area
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error messages replace the title text, and a later Stopped state clears
                    // them.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Synchronize the cache state of the playlist items in the background.
     *
     * @see AudioCacheService
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * A raw AsyncTask whose activity field must be set before execute; the cache connection
         * does this before starting it.
         */
        Radio229770 activity;

        /**
         * @param params unused
         * @return <code>true</code> if any cache data changed and the list needs redrawing
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields directly.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist == null || activity.cacheService == null) {
                return new Boolean(modified);
            }
            // Wi-Fi state is sampled once per pass; queued downloads are started only when it is
            // true.
            boolean isWifi = NetworkState.isWifi();

            if (activity.audioService != null) {
                boolean isPlaying = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                // The current item is only meaningful when the service holds this playlist;
                // otherwise AudioItem.empty() is used for the comparisons.
                AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = currentPlaylist.size();
                // The loop checks isCancelled on every item, so onStop's cancel ends the pass
                // early.
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrent = item.isSameAs(current);

                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A pinned item is unpinned when its cached file is missing.
                        if (cacheItem.cached) {
                            if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(uri, false);
                                modified = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A downloaded item is pinned when its file is present; otherwise it
                            // is reset to NONE.
                            if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (isWifi && cacheState == CacheItem.CacheState.QUEUED) {
                            // start queued downloads for items that can be cached
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.enqueueDownload(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                            // the item is no longer being played
                            activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                            modified = true;
                        }
                    }

                    // set the cache state from the audio service for the current track
                    if (isPlaying && isCurrent) {
                        // The service's current track mirrors its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                            }
                            modified = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            modified = true;
                        }
                    }
                }
            } else {
                // Without a connected player, only the flag and file consistency checks run, with
                // the same rules as above.
                int size = currentPlaylist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                continue;
                            }
                            activity.cacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        modified = true;
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraw the list if the background pass changed any cache data.
         *
         * @param result returned by doInBackground
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the pass was not cancelled,
            // changed something, and the list still exists.
            if (isCancelled() || !((Boolean) result) || activity.list == null) {
                return;
            }
            RecyclerView.Adapter adapter = activity.list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The cache file name is turned into a full path by the cache service; a null or empty name,
     * or an unbound service, counts as unavailable.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Build the text to display for "now playing" with optional album, artist, or detail
     * metadata of the given item.
     *
     * @param item the item to describe
     * @return the text sequence that identifies the item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Details go in parentheses after the title in the order album, artist, year, with
        // whichever are present: album "A", artist "B" and no year gives "Song (A, B)", while only
        // year "1999" gives "Song (1999)". Remote items add a space and the URI, an untitled item
        // uses its URI alone, and the result is always wrapped in the listening_to string, with ""
        // for a null item.
        String share = "";
        if (item != null) {
            String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String detail = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;

                if (hasAlbum || hasArtist || hasDetail) {
                    String text = nowPlaying + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasDetail) {
                            text += ", " + detail;
                        }
                    } else if (!hasArtist) {
                        if (hasDetail) {
                            text += detail;
                        }
                    } else {
                        text += artist;
                        if (hasDetail) {
                            text += ", " + detail;
                        }
                    }
                    nowPlaying = text + ")";
                }
                // if the item has a URI, then this is part of the now playing text
                if (item.isRemote()) {
                    share = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.uri;
                } else {
                    share = nowPlaying;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    share = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, share);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the `which` value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then checks storage permission: if it is missing, the rationale dialog
     * or the system prompt runs, and the request resumes in onRequestPermissionsResult; if it is
     * granted, the track is set at once and the pending values are cleared.
     */
    private void handleTypePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // use a dialog to request permissions from the user
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType serves as the request code, so
                                        // onRequestPermissionsResult can map codes 1, 2 and 3 back
                                        // to ringtone types.
                                        ActivityCompat.requestPermissions(Radio229770.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // permission denied -- no action to take
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // cancelling is the same as denial
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
                return;
            }
            // The type doubles as the request code, as in the rationale path.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // storage permission is granted
        switch (type) {
            case 1:
                setTrackAsType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsType(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // The pending values must survive the trip to system settings; only the negative button,
        // another outcome or a cancel clears them.
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings page for this package with
                                // request code 50, which onActivityResult checks.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790927"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Handle request permissions results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from handleTypePermission and use the stored row. An empty
        // grantResults array counts as denial, and the pending values are cleared for every code,
        // including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Ask the ringtone service to set a track as ringtone, notification or alarm sound.
     *
     * @param trackIndex the index of the audio track to set
     */
    @SuppressWarnings("deprecation")
    private void setTrackAsType(int trackIndex, int ringtoneType) {
        // make sure external storage is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in this order: external storage mounted, playlist present, valid row, not
            // a live stream, and for ringtones a cellular phone; each failure shows its own
            // message and stops.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on devices without telephony.
        if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The request carries the item, playlist folder and ringtone type; the outcome returns
        // through SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app790927.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only ringtone, notification and alarm are valid; any other value throws
     * IllegalArgumentException, and setTrackAsType passes only these three.
     */
    private String getTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    /**
     * Before API 23 (M), no runtime write-settings check exists, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE, such as on a device without
     * telephony, returns false.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCellularPhone = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isCellularPhone;
    }

    /**
     * Start a service that will load the saved playlist.
     */
    private void loadPlaylist(long freshMillis) {
        // The manager accepts the saved file only if it is younger than freshMillis: 0 forces a
        // rebuild, while 86400000 accepts files up to one day old.
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.action.LOAD",
                null, this, Radio229770_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229770_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.MAX_AGE_MILLISECS", freshMillis);

        startService(intent);
    }

    /**
     * Save the list position and the playlist state to the activity preferences.
     */
    private void savePreferences() {
        // Without a layout manager, nothing is written.
        if (layoutManager == null) {
            return;
        }

        // capture audio list top visible offset
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) means no row is fully visible, so the saved index falls back to row 0.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                // commit writes synchronously, so the values are stored before the activity
                // continues pausing.
                editor.commit();
            }
        }
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // An empty playlist with the same path, id and modes is placed in the manager's shared
        // slot, then EXPAND is sent with the four track resource arrays and a request to save
        // afterwards; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio229770_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio229770/radio_playlist_790927_260045_229770";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio229770_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio229770_track_files);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio229770_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio229770_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio229770_track_types);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229770_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // animate the refresh graphic till the loading is done
        startRefreshAnimation();
    }

    /**
     * Start a service that will save the current playlist.
     */
    private void savePlaylist() {
        // The shared current-playlist slot is set to this activity's playlist, then SAVE is sent
        // naming the JSON file.
        Intent intent = new Intent("net.mivorio.dev260045.app790927.Radio229770.PlaylistManager.action.SAVE",
                null, this, Radio229770_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790927.PlaylistManager.extra.FILENAME", "Radio229770_playlist.json");
        Radio229770_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Connect to the audio player service to access the playback information.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get a service instance from the service connection
            ServiceBinder binder = (ServiceBinder) service;
            // Either service instance might come back null from the binder reference; later steps
            // check audioService before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // synchronize the player with the service
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinker();
            }
            // A service with no playlist or an empty one takes this playlist; a service holding
            // the same playlist keeps its own object, which the activity and adapter then adopt so
            // both share its index and state; any other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // the service playlist is not yet set, so make it the current one right now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // use the service's equivalent playlist object
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // see if the starting intent wanted a track to play
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins and also clears
                    // autoRefreshPending, so track 0 is not played as well.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoRefreshPending = false;
                    return;
                }
                if (autoRefreshPending) {
                    playTrack(0);
                    autoRefreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and the next playTrack
            // binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    /**
     * Connect to an audio caching service to access the cache status information.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get a service instance from the service connection
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this activity's own cache file is
            // merged into it, and only then does the sync task compare entries with the files on
            // disk.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFromFile("Radio229770_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio229770.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; in every other case, the play
        // button is visible.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Both sides must exist, and the service's playlist must be the same playlist as the local
        // one.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // toggles the visibility of the current time view
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the time view between visible and invisible; nothing happens
                    // before the view is first looked up.
                    if (currentTimeView == null) {
                        return;
                    }
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
    );

    private void startBlinker() {
        // Starts blinking only when the time view has been found, and makes it visible so the
        // cycle starts from a shown state.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            // The seek bar is looked up lazily here; elsewhere a null progressBar makes updates
            // skip it.
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateNowPlaying() {
        // Acts only when the service plays this playlist. The title is written only while
        // titleView is null. The progress loop is restarted one second later after removing any
        // queued run, so only one loop is scheduled.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int percent = audioService.getPosition();
                if (percent != -1) {
                    setCurrentTimeText(TimeFormatter.format(percent));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            // The time view is found on first use, and later blinker and progress calls depend on
            // this lookup.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    // recycler list support

    private void refreshList() {
        // The adapter is created once, with this activity as context and both listeners, and later
        // receives each new playlist; the list then scrolls to the row saved by savePreferences.
        if (list == null) {
            return;
        }
        if (list.getAdapter() == null) {
            list.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio229770));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {

            boolean sameList =
                    playlist.isSameAs(audioService.getPlaylist());

            // Auto-play happens only when the service is stopped, or when it is paused on a
            // different playlist, so a paused session of this playlist is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                // make sure autoplay of tracks on startup track the built-in playlist
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoRefreshPending) {
                return;
            }
            boolean sameList =
                    playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                // make sure autoplay of tracks on startup track the built-in playlist
                playTrack(0);
            }
        }

        // Every path that gets past the service check ends with the pending refresh cleared.
        autoRefreshPending = false;
    }

    /**
     * The mode is applied to both the local and the service playlist, then persisted under
     * "PLAYLIST_MODE", where getPlaylistMode reads it back for the next playlist build.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist service = null;
        if (audioService != null) {
            service = audioService.getPlaylist();
        }

        if (service != null) {
            service.shuffleMode = mode;
        }

        // save the current shuffle mode for the next start up
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (userText != null && userText.length() > 0) {
            showToast(userText);
        }
    }

    /**
     * The service applies the repeat mode through its own method, while the local playlist's field
     * is set directly; the value is persisted under "REPEAT_MODE", although loaded playlists start
     * with OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save the current repeat mode for the next start up
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // display a toast message if requested
        if (userText != null && userText.length() > 0) {
            showToast(userText);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by playlist modes; list position and player state go to
        // the activity-private getPreferences file instead.
        return getSharedPreferences("net.mivorio.dev260045.app790927.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad again into the same layout used in onCreate.
        AdManager.loadContentAd(this, adFrame);
    }

    private void startRefreshAnimation() {
        // With a menu, the refresh item's action view is expanded now; without one, the request is
        // stored in progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: saved preference, then the local playlist's mode, then the service's mode,
        // and finally SEQUENTIAL.
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return (mode != null) ? mode : Playlist.ShuffleMode.SEQUENTIAL;
    }

}
