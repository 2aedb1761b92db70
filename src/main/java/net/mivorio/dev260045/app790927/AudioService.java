package net.mivorio.dev260045.app790927;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current item of the playlist the screens hand over: a bundled asset (from the playlist's
 * folder), a remote file or a live stream, with one {@link MediaPlayer}. Commands arrive as intents
 * ({@link #getPlayAction()} and the other actions, PLAY with {@code extra.TRACK_INDEX}); state, position,
 * title and errors go out as local broadcasts. Screens bind it through {@link ServiceBinder}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "net.mivorio.dev260045.app790927.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The live instance, for the playlist managers' static hooks (worker threads). */
    private static volatile AudioService instance;

    /** Player type the screens send along (they all use 3); passed back with STATE_CHANGED. */
    public int playerType;

    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    /** The item loaded into {@link #player}, and whether the player has finished preparing it. */
    private AudioItem loadedItem;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /** A deferred PLAY waiting for its playlist (id and track index) to be loaded by its manager. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int lastStartId;
    /** Bound for the downloaded copies of remote tracks. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && player != null) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        unbindService(cacheConnection);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                requestPlaylist(id, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                setState(PlaybackState.Paused); // stays paused once prepared
            }
        } else if (ACTION_STOP.equals(action)) {
            resetPlayback();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                if (state == PlaybackState.Stopped) {
                    setState(PlaybackState.Stopped); // only the index moved: let the lists redraw
                } else {
                    startCurrent();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A deferred PLAY (sent after a download) for a playlist the service does not hold: remember it and
     * have the playlist's manager load it; {@link #onPlaylistLoaded} then plays it.
     */
    private void requestPlaylist(String id, int index, PendingIntent loadIntent) {
        pendingPlaylistId = id;
        pendingIndex = index;
        if (loadIntent == null) {
            return;
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            sendError("Unable to load the playlist " + id);
        }
    }

    /** Called by a playlist manager (worker thread) after it loaded a saved playlist. */
    public static void onPlaylistLoaded(Playlist p) {
        deliver(p);
    }

    /** Called by a playlist manager (worker thread) with the playlist it expanded. */
    public static void onPlaylistExpanded(Playlist p) {
        deliver(p);
    }

    private static void deliver(final Playlist p) {
        final AudioService service = instance;
        if (service == null || p == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (p.id != null && p.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(p);
                    service.pendingPlaylistId = null;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** Plays the track at index (-1: the current one, or the first); resumes it if it is paused. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player != null && item.isSameAs(loadedItem)) {
            if (state == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (state == PlaybackState.Paused) {
                setState(PlaybackState.Preparing); // starts when prepared
            }
            return;
        }
        startCurrent();
    }

    /** Loads the playlist's current item into a new player and prepares it. */
    private void startCurrent() {
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        loadedItem = item;
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (cacheService != null && cacheService.isInCache(item.uri)) {
                player.setDataSource(cacheService.getItemPath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            fail("Unable to play " + item.title + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            prepared = true;
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    /** A track ended: go on by the playlist's repeat and shuffle modes, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startCurrent();
        } else {
            resetPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("Unable to play " + (loadedItem != null ? loadedItem.title : "") + " (" + what + ", " + extra + ")");
        }
        return true;
    }

    /** Stops: broadcasts Stopped first, so the error text that follows stays on the screens. */
    private void fail(String message) {
        resetPlayback();
        sendError(message);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /** Stops playback and releases the current track, so that it starts again from the beginning. */
    public void resetPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        loadedItem = null;
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
            if (pendingPlaylistId == null) {
                stopSelf(lastStartId); // stays while bound; ends unless a newer command arrived
            }
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        text = (text != null) ? text : "";
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcast(intent);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** The "now playing" notification; it leads back to the screen that owns the playlist. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    /**
     * Hands over a playlist. Another playlist (by id) stops the current playback; the same one keeps
     * playing, with its current index moved to the playing item. With auto-play on, a stopped service
     * starts the new playlist's current item.
     */
    public void setPlaylist(Playlist p) {
        if (p == playlist) {
            return;
        }
        if (playlist != null && !playlist.isSameAs(p)) {
            resetPlayback();
        }
        playlist = p;
        if (p == null) {
            return;
        }
        p.playbackState = state;
        if (loadedItem != null && p.indexOf(loadedItem) >= 0) {
            p.setCurrentIndex(p.indexOf(loadedItem));
        } else if (autoPlay && state == PlaybackState.Stopped && p.getCurrentItem() != null) {
            startCurrent();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist's current item (the playing one while a track is loaded), or null. */
    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    /** A track is loaded (preparing, playing or paused). */
    public boolean hasTrack() {
        return player != null;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** The current item is a live stream. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type != null && item.type.isLiveStream();
    }

    /** Playback position in ms, or -1 while no track is prepared. */
    public int getPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /** Title of the current track ("" before the first). */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
