package net.mivorio.dev260045.app790927;

import android.app.PendingIntent;

/**
 * The operations of the audio cache, as AudioCacheService offers them to its clients.
 */
public interface CacheHelper {

    /** Told of every change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void selectFile(String file);

    void mergeFromFile(String file);

    boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String fromUri);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    String getItemPath(String key);

    void setItemState(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);
}
