package net.mivorio.dev260045.app790927;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the selected one: the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one in the file, else a new one) gets PATH,
 * the flag and DOWNLOADED for KEY and is saved to the file. Broadcasts SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it enters the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"net.mivorio.dev260045.app790927.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.PATH");
        String result = "ERROR";
        if ((file != null) && (file.length() > 0) && (key != null) && (key.length() > 0)) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(file);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, file);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("net.mivorio.dev260045.app790927.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
