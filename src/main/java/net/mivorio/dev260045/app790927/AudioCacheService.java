/*
 * Keeps the in-memory map of cached audio items for one selected cache file, starts other services
 * to load, save, download and update entries, and turns their local broadcasts into its own
 * AudioCache broadcasts. Callers act through the CacheHelper methods or through start intents;
 * each long task runs in another service and reports back to one of four receivers registered in
 * onCreate. The parts share state: currentFile and cacheMap name the selected map, savingFile and
 * loadingFile stop a second save or load of the same file, and pendingDownloads with
 * activeDownloads track the batch of downloads that holds the service in the foreground. A static
 * registry keeps AudioCacheMap objects by file name, so code that is handed only a name can reach
 * the map.
 */
package net.mivorio.dev260045.app790927;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Background service that manages the map of audio files and their states.
 */
public class AudioCacheService extends Service implements CacheHelper {

    /**
     * Set in onCreate; every outgoing broadcast and every receiver registration goes through it,
     * so nothing here works before onCreate has run.
     */
    LocalBroadcastManager broadcaster;

    private CacheHelper.StatusListener listener;

    /**
     * Source URIs of downloads this service started or saw start. The set is null rather than
     * empty: each place that removes a key sets it back to null once the last key is gone, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Size of the current download batch. downloadItem raises it, and the receivers lower it and
     * clamp it at zero. On reaching zero the map is saved if it changed and the foreground
     * notification is removed.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Compared only by isChanged. lastSaveTime is stamped when the saver confirms SAVED for
     * savingFile, lastChangeTime on each status change and after each load or merge.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Name of the selected cache file; empty until the first selectFile, and used as the tag for
     * new downloads.
     */
    private String currentFile = "";
    /**
     * Name of a cache file whose load waits for a running save; cleared by loadFile when it starts
     * that file, or by the saver receiver.
     */
    private String pendingFile = "";
    /**
     * Name of the save in progress, or empty when idle; onCreate and every saver result reset it
     * to "".
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty when idle; loadFile refuses to start the same name
     * again until a loader result clears it.
     */
    private String loadingFile;

    /**
     * Created lazily on the first put. Because a ConcurrentHashMap holds no null values,
     * putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers or, when map is null, unregisters the map under a file name; a null or empty name
     * is ignored. The registry is static, so entries outlive any one instance of the service.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if ((file != null) && (file.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put, or when nothing is registered under
     * that name; setCurrentFile treats null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String file) {
        AudioCacheMap map = null;
        if ((file != null) && (file.length() > 0)) {
            if (cacheMaps != null) {
                map = cacheMaps.get(file);
            }
        }
        return map;
    }

    /**
     * Saves only when a status change came after the last confirmed save; startSaver then also
     * does nothing when currentFile is empty, the map is null, or a save of that file is already
     * running.
     */
    private void saveCurrent() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    private static void markNotFound(Context context, String file) {
        if ((file != null) && (file.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + file, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Turns the map's deletion results into broadcasts: DELETED on success, otherwise an ERROR
     * carrying the unable_to_delete_file message with the path.
     */
    private AudioCacheMap.ChangeListener mapListener = new AudioCacheMap.ChangeListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Exists from construction, so the CacheHelper methods have a map before any file is selected.
     * onCreate replaces it when needed and attaches mapCallback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the name. Setting savingFile blocks a second save of the same file until SAVED,
     * CANCELLED or ERROR resets it. The saver runs as a foreground service.
     */
    private void startSaver(String file, AudioCacheMap cacheMap) {
        if ((file != null) && (file.length() > 0) && (cacheMap != null)) {
            if (file.equals(savingFile) == false) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(file, cacheMap);
                intent.putExtra("net.mivorio.dev260045.app790927.extra.FILENAME", file);
                savingFile = file;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes file the current cache file and picks its map. When a map is registered under that
     * name it becomes cacheMap, with this service's listeners attached. With merge set, the old
     * cacheMap's entries are first merged into it; without merge the old map is simply replaced.
     * Example: with currentFile "", merge true and "b" not registered, the map built so far is
     * registered as "b" and a load of "b" starts.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap map = getCacheMap(file);
        // No map is registered under this name yet. When merging, the map built so far is
        // registered, otherwise an empty one, and a load is started that is merged in when
        // LOADED arrives.
        if (map == null) {
            cacheMap = (merge && (cacheMap != null)) ? cacheMap : new AudioCacheMap(mapListener);
            // Attaching mapCallback makes the map's status changes stamp lastChangeTime and reach
            // the STATUS_CHANGE broadcast.
            cacheMap.statusListener = mapCallback;
            putCacheMap(file, cacheMap);
            loadFile(file);
        } else {
            // Attach this service's callbacks to the stored map.
            map.changeListener = mapListener;
            map.statusListener = mapCallback;
            if (merge) {
                // Merge the existing map into the stored one
                if ((cacheMap != null) && (map != cacheMap)) {
                    // Merge only if the two maps are different. There's no point in merging
                    // a map into itself.
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFile = file;
    }

    /**
     * True only when a status change came after the last confirmed save. Example: a change at 5000
     * ms and a save at 4000 ms gives true. Both start at 0, so a fresh service reports no change.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Builds one builder on first use and reuses it, so the start notification in downloadItem and
     * every progress update change the same notification. setOnlyAlertOnce keeps those updates
     * silent. The "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active cacheMap under the given name, which may differ from currentFile when
     * SAVE_CACHE names another file.
     */
    private void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Creates the set lazily; adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Each status change stamps lastChangeTime, so the next saveCurrent or ONLY_IF_CHANGED save
     * writes the map. It then broadcasts STATUS_CHANGE with the state name and key and passes the
     * change on to listener when one is set.
     */
    private CacheHelper.StatusListener mapCallback = new CacheHelper.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app790927.extra.STATUS", state.name());
            intent.putExtra("net.mivorio.dev260045.app790927.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Sends ERROR with an empty FILE and no message, for failures that carry no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app790927.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading.
     * loadingFile is cleared by the loader receiver on LOADED for the current file, CANCELLED,
     * FILE_NOT_FOUND or ERROR. The loader starts with plain startService, not as a foreground
     * service.
     */
    final void loadFile(String file) {
        if ((file != null) && (file.length() > 0)) {
            if (file.equals(loadingFile) == false) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app790927.extra.FILENAME", file);
                loadingFile = file;
                startService(intent);
                // If the file was requested by a pending loadFile, clear the pending file name.
                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Passes progress on to the map. When cacheMap is null, as after onDestroy, this and the other
     * item setters do nothing.
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Tells listeners the download from fromUri is stored at toPath. Both receivers use it,
     * directly or after the updater finishes.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // 'File' is already downloaded, take the info and send to those that care.
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app790927.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached, or when a
     * download starts. It returns false when there is no map, the URI is null or empty, or the
     * device is offline; in those cases no state changes. A second call for a pending URI returns
     * true before any other check, so no duplicate download starts.
     */
    @Override
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    // The cached copy is reused only without overwrite, when the map knows the key
                    // and the file still exists on disk. If the file is missing, control falls
                    // through and the item is downloaded again.
                    if ((overwrite == false) && (cacheMap.isInCache(fromUri))) {
                        String existingFilePath = cacheMap.getItemPath(fromUri);
                        File existingFile = new File(existingFilePath);
                        if (existingFile.exists()) {
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.TO_PATH", existingFilePath);
                            broadcaster.sendBroadcast(intent);
                            return true;
                        }
                    }
                    // When offline the method returns false without queuing, so callers can tell a
                    // refused request apart.
                    if (NetworkState.isOnline()) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                        // Make sure target directory is present
                        File fDir = new File(cacheMap.getDirectory());
                        //noinspection ResultOfMethodCallIgnored
                        fDir.mkdirs();
                        // The target path is created and stored in the map first, so the TO_PATH
                        // extra read back below matches the map entry.
                        String targetPath = cacheMap.createPath(fromUri);
                        cacheMap.setPath(fromUri, targetPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache file selected now. The downloader
                        // receiver compares this tag with currentFile when results arrive, to
                        // notice that another file was selected in between.
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.AUDIO_CACHE_FILENAME", currentFile);
                        long current = System.currentTimeMillis();
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.TIMESTAMP", current);
                        if (autoplayIntent != null) {
                            intent.putExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.OVERWRITE", false);
                        // HTML responses are rejected by the downloader.
                        ArrayList<String> array = new ArrayList<>();
                        array.add("text/html");
                        intent.putStringArrayListExtra("net.mivorio.dev260045.app790927.extra.UNACCEPTABLE_MIME_TYPES", array);
                        // Starts with empty text; PROGRESS broadcasts later fill in the file name
                        // and progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();

                        // The count is raised and the service enters the foreground only for a
                        // download that is started. It is lowered only by the receivers below,
                        // when a pending download ends as saved, downloaded, cancelled or failed.
                        activeDownloads++;
                        // Uses the same id as the progress updates, so they replace this
                        // notification rather than adding new ones.
                        startForeground(R.id.audio_download_notification, notification);
                        startService(intent);
                        // Marked pending only after the download starts, so the isPending check at
                        // the top catches repeat requests for this URI.
                        addPendingDownload(fromUri);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sent from the deletion callbacks in deleteItem and mapListener with the key and the deleted
     * path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app790927.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE;
     * AudioCacheLoaderReceiver then merges it with the current map and deletes it. File names
     * already marked as missing in preferences are skipped, as is the current file. The name must
     * not be null, because its length is read first.
     */
    @Override
    public final void mergeFromFile(String file) {
        if (file.length() > 0) {
            // Check to see if this file has already been checked and is known to be missing
            boolean bMissing = false;
            if (file.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    bMissing = sp.getBoolean("notfound_" + file, false);
                }
            }
            if (bMissing == false) {
                if (file.equals(currentFile) == false) {
                    // The currently selected file is not merged into itself.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("net.mivorio.dev260045.app790927.extra.FILENAME", file);
                    intent.putExtra("net.mivorio.dev260045.app790927.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Unlike broadcastError, this carries the key or file it is about and a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev260045.app790927.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Has three cases. Selecting the current file does nothing. Otherwise, with a current file,
     * that file's map is registered and saved before the new file becomes current without merging.
     * With no current file yet, the entries gathered so far are merged into the selected file.
     * Example: current "a", select "b": "a" is registered and saved, then "b" gets its registered
     * map or an empty one plus a load. The name must not be null.
     */
    @Override
    public final void selectFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    // Ignore selection of the current file
                    return;
                } else if ((currentFile != null) && (currentFile.length() > 0)) {
                    // Save the current cache map state in the global map before starting the
                    // save process.
                    putCacheMap(currentFile, cacheMap);
                    // Ensure current cache is saved before loading a new one.
                    saveCache(currentFile);
                } else {
                    // Merge the existing map into the selected one
                    setCurrentFile(file, true);
                    return;
                }
            }
            // Try to load the new cache map if it hasn't been loaded yet.
            setCurrentFile(file, false);
        }
    }

    /**
     * True only for a non-null key in a non-null pending set; receivers use it to decide whether a
     * result closes a batch entry.
     */
    final boolean isPending(String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    /**
     * Same as downloadItem without overwrite or autoplay; returns its result.
     */
    @Override
    public final boolean enqueueDownload(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Sends a cancel to FileDownloader only for items in the QUEUED or DOWNLOADING state. Counters
     * and state are not changed here; the downloader's CANCELLED broadcast does that in
     * FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null) {
                if (key.length() > 0) {
                    // Send cancel query
                    CacheItem.CacheState state = cacheMap.getState(key);
                    if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                        Intent intent = new Intent("net.mivorio.dev260045.app790927.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", key);
                        long current = System.currentTimeMillis();
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.TIMESTAMP", current);
                        intent.putExtra("net.mivorio.dev260045.app790927.extra.AUDIO_CACHE_FILENAME", currentFile);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true for any key the map holds as cached while online, whether a delete started, the
     * file was already gone, or the path was null or empty. It returns false when there is no map,
     * the key is empty, the device is offline, or the key is not cached. The deletion itself runs
     * in FileDeleteTask, and its callback updates the map later.
     */
    @Override
    public final boolean deleteItem(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (NetworkState.isOnline()) {
                if (cacheMap.isInCache(key)) {
                    String path = cacheMap.getItemPath(key);
                    if (path != null) {
                        if (path.length() > 0) {
                            File fPath = new File(path);
                            if (fPath.exists()) {
                                // After a successful delete the item is unflagged and set READY,
                                // so it is no longer counted as cached, and DELETED is broadcast;
                                // a failure broadcasts the error message instead.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                        if (success) {
                                            cacheMap.setFlag(key, false);
                                            cacheMap.setState(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                                return true;
                            } else {
                                // Clear existing flags
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() so callers get an item even when no map exists.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        } else {
            return false;
        }
    }

    /**
     * Returns "" when there is no map; downloadItem passes the map's path straight into a File.
     */
    @Override
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        } else {
            return "";
        }
    }

    /**
     * Sent after a normal load of the current file and after a merge, with the loaded file's name.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app790927.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers when the file they were tracking is cancelled.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app790927.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares the local broadcaster, the notification channel and the four result receivers, so
     * every later call has what it needs. The receivers are registered before any load, save or
     * download can be started from here, so no result is missed. savingFile and loadingFile are
     * reset to "" as their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map, or one that is AudioCacheMap.defaultMap, is replaced by a new map, so the
        // callbacks below attach to a map of this service's own.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.defaultMap)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = mapCallback;

        // Each receiver is created and registered only once; onDestroy unregisters it and sets the
        // field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev260045.app790927.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev260045.app790927.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev260045.app790927.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app790927.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app790927.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app790927.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev260045.app790927.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev260045.app790927.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app790927.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790927.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app790927.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app790927.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters all receivers, starts a save when the map changed, then detaches the listeners
     * and drops cacheMap. After that the CacheHelper getters return empty results and the setters
     * do nothing.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.changeListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Both the intent and its action are read without null checks, so every start must carry an
     * action. START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it. Unknown actions fall through and do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev260045.app790927.AudioCache.action.START")) {
            // Nothing to do besides starting the service.
        } else if (action.equals("net.mivorio.dev260045.app790927.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to currentFile; if both are empty, startSaver ignores
            // the request. ONLY_IF_CHANGED skips the save when no status changed since the last
            // confirmed save.
            String filter = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FILENAME");
            if ((filter == null) || (filter.length() == 0)) {
                // Use the default filename if this is empty
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filter = currentFile;
                }
            }
            if (!intent.getBooleanExtra("net.mivorio.dev260045.app790927.extra.ONLY_IF_CHANGED", false)) {
                saveCache(filter);
            } else {
                // If the cache hasn't changed, don't do anything.
                if (isChanged()) {
                    saveCache(filter);
                }
            }
        } else if (action.equals("net.mivorio.dev260045.app790927.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFile; loadFile ignores an empty name and a file
            // that is already loading.
            String filter = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FILENAME");
            if ((filter == null) || (filter.length() == 0)) {
                // Use the default filename if this is empty
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filter = currentFile;
                }
            }
            loadFile(filter);
        } else if (action.equals("net.mivorio.dev260045.app790927.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("net.mivorio.dev260045.app790927.AudioCache.action.DOWNLOAD")) {
            // Reads the download options from the intent extras; the result of downloadItem is not
            // reported back to the sender.
            String fromUri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app790927.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.mivorio.dev260045.app790927.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FROM_URI");
            // deleteItem handles a null URI and returns false for it.
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    //---------------------------------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheUpdater, which stores a finished download in a cache file
         * other than the current one, as handed off by FileDownloaderReceiver. On SAVED it sends
         * the autoplay intent and the DOWNLOADED broadcast that were put off during the hand-off.
         * On all three actions a still-pending key closes its entry in the download batch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.KEY");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.PATH");
                        if (intent.getBooleanExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing here, no autoplay
                                }
                            }
                        }
                        // Only pending keys touch the counter. Example: two downloads leave
                        // activeDownloads at 2; the first SAVED lowers it to 1, and the second
                        // lowers it to 0, which saves the map if changed and removes the
                        // foreground notification.
                        if (isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(fromUri, path);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Once entire download batch is complete, save the current cache.
                                saveCurrent();
                                stopForeground(true);
                            }
                        } else {
                            // Not pending here, so only broadcast that the item was finished.
                            broadcastDownloaded(fromUri, path);
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update closes the batch entry of a pending key without a broadcast.
                String uri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.KEY");
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update also closes the pending entry and sends no broadcast.
                String uri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.KEY");
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Failed to save file, don't queue or anything.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader broadcasts. Most results are used only when the download was
         * tagged with the current cache file or its key is already in cacheMap. A DOWNLOADED
         * result for another file is still handed to AudioCacheUpdater, whether or not the current
         * map knows the key.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloadThread = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.AUDIO_CACHE_FILENAME");
            // The tag was stamped into the download intent by downloadItem or cancelDownload. A
            // null tag never counts as the current file.
            boolean isCurrentFile = (downloadThread != null) && (downloadThread.equals(currentFile));
            // Marks the item DOWNLOADING and pending, then repeats the event as an AudioCache
            // DOWNLOADING broadcast with the target path.
            if ("net.mivorio.dev260045.app790927.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (isCurrentFile || (cacheMap.hasItem(fromUri))) {
                            String toFilePath = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.TO_PATH");
                            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                            addPendingDownload(fromUri);
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.DOWNLOADING");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra("net.mivorio.dev260045.app790927.extra.FROM_URI", fromUri);
                            bcastIntent.putExtra("net.mivorio.dev260045.app790927.extra.TO_PATH", toFilePath);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                    }
                }
            }
            if ("net.mivorio.dev260045.app790927.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isCurrentFile || (cacheMap.hasItem(uri))) {
                            String path = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.TO_PATH");
                            // Items handed to the updater below get autoplay and the downloaded
                            // broadcast from its SAVED broadcast instead.
                            boolean handOff = !isCurrentFile && (path != null) && (path.length() > 0) && (downloadThread != null) && (downloadThread.length() > 0);
                            // Even for a hand-off, the current map records the item as downloaded
                            // and flagged.
                            cacheMap.setFlag(uri, true);
                            cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                            if (!handOff && intent.getBooleanExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY", false)) {
                                PendingIntent autoplayIntent =
                                        intent.getParcelableExtra("net.mivorio.dev260045.app790927.extra.AUTOPLAY_INTENT");
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        // Nothing here, no autoplay
                                    }
                                }
                            }
                            // Downloads of the current cache file or still pending ones finish
                            // their entry in the download batch.
                            boolean shouldUpdate = isCurrentFile;
                            if (!isCurrentFile) {
                                if (isPending(uri)) {
                                    shouldUpdate = true;
                                }
                            }
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (!handOff) {
                                broadcastDownloaded(uri, path);
                            }
                            if (shouldUpdate) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCurrent();
                                    stopForeground(true);
                                }
                            }
                        }
                        // Downloads for another cache file are handed to the updater.
                        if (!isCurrentFile) {
                            String path = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.TO_PATH");
                            if ((path != null) && (path.length() > 0)) {
                                if (downloadThread != null) {
                                    if ((downloadThread.length() > 0) && (uri.length() > 0)) {
                                        if (path.length() > 0) {
                                            Intent updateIntent =
                                                    new Intent("net.mivorio.dev260045.app790927.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheUpdater.class);
                                            if (intent != null) {
                                                updateIntent.putExtras(intent.getExtras());
                                            }
                                            updateIntent.putExtra("net.mivorio.dev260045.app790927.extra.AUDIO_CACHE_FILENAME", downloadThread);
                                            updateIntent.putExtra("net.mivorio.dev260045.app790927.extra.KEY", uri);
                                            updateIntent.putExtra("net.mivorio.dev260045.app790927.extra.PATH", path);
                                            ContextCompat.startForegroundService(
                                                    AudioCacheService.this,
                                                    updateIntent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification with the file name and byte counts. Missing
                // extras default to 0, which gives an empty bar.
                String uri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isCurrentFile || (cacheMap.hasItem(uri))) {
                            long progress = intent.getLongExtra("net.mivorio.dev260045.app790927.extra.PROGRESS_BYTES", 0);
                            long max = intent.getLongExtra("net.mivorio.dev260045.app790927.extra.TOTAL_BYTES", 0);
                            String path = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.TO_PATH");
                            String file;
                            if (path != null) {
                                // Keeps the text after the last separator, trying '/' first and
                                // then '\'. Example: "/data/audio/song.mp3" gives "song.mp3"; a
                                // path without a separator is shown whole, and a null path gives
                                // "".
                                int posSlash = path.lastIndexOf('/');
                                if (posSlash < 0) {
                                    posSlash = path.lastIndexOf('\\');
                                }
                                if (posSlash >= 0) {
                                    file = path.substring(posSlash + 1);
                                } else {
                                    file = path;
                                }
                            } else {
                                file = "";
                            }

                            Notification notification = getNotificationBuilder()
                                    .setContentText(file)
                                    .setProgress((int) max, (int) progress, false)
                                    .build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the item CANCELLED; for the current file or a pending key it also closes
                // the batch entry, which can save the map and leave the foreground.
                String uri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (isCurrentFile || (cacheMap.hasItem(uri))) {
                            cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                            // For downloads of the current cache file or pending ones, finish
                            // their entry in the download batch
                            if (isCurrentFile || isPending(uri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(uri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCurrent();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.FileDownloader.broadcast.ERROR".equals(action)) {
                // Marks the item ERROR and forwards the downloader's message when it has one.
                // Otherwise broadcastError sends an ERROR with an empty FILE. The batch entry is
                // closed under the same rule as for CANCELLED.
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (isCurrentFile || (cacheMap.hasItem(fromUri))) {
                            cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                            String message = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE");
                            if ((message != null) && (message.length() > 0)) {
                                Intent errorIntent = new Intent();
                                errorIntent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("net.mivorio.dev260045.app790927.extra.ERROR_MESSAGE", message);
                                broadcaster.sendBroadcast(errorIntent);
                            } else {
                                broadcastError();
                            }

                            // For downloads of the current cache file or pending ones, finish
                            // their entry in the download batch
                            if (isCurrentFile || isPending(fromUri)) {
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCurrent();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra.
         * Merges requested by mergeFromFile fold another file into the current map and delete it.
         * Normal loads started by loadFile complete the current file's map. CANCELLED and error
         * results are acted on only when they name loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filter = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FILENAME");
                if ((filter != null) && (filter.length() > 0)) {
                    // Merge mode takes the map registered under the loaded name, never the current
                    // file's own. The current entries are merged into that map, which then becomes
                    // cacheMap and is registered under currentFile. The source file is deleted,
                    // marked missing and dropped from the registry, so its entries live on only
                    // under the current name.
                    if (intent.getBooleanExtra("net.mivorio.dev260045.app790927.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap map = null;
                        if ((filter != null) && (filter.length() > 0)) {
                            if (filter.equals(currentFile) == false) {
                                map = AudioCacheService.getCacheMap(filter);
                            }
                        }

                        if (map != null) {
                            if (map != null) {
                                // Attach this service's callbacks to the loaded map.
                                map.changeListener = mapListener;
                                map.statusListener = mapCallback;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    // Merge only if the two maps are different. There's no point in merging
                                    // a map into itself.
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFile, cacheMap);
                            }
                            // The merged cache file is deleted and marked as not found.
                            File origFile = getFileStreamPath(filter);
                            String absolutePath = origFile.getAbsolutePath();
                            if (origFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                        // The result is ignored.
                                    }
                                }).execute(absolutePath);
                            }

                            // Marking the file as missing stops mergeFromFile from requesting it
                            // again.
                            markNotFound(AudioCacheService.this, filter);
                            if ((filter != null) && (filter.length() > 0)) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filter);
                                }
                            }

                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveCurrent writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filter);
                        }
                    } else {
                        // Only a load of the file that is still current is used. If the registry
                        // still holds the map that setCurrentFile registered when the load began,
                        // it is cacheMap itself and nothing is merged.
                        if (filter.equals(currentFile)) {
                            // The loaded map of the current file is merged with the existing one.
                            setCurrentFile(filter, true);
                            if (filter.equals(pendingFile)) {
                                pendingFile = "";
                            }

                            // The loaded result counts as changed, so the next batch end or
                            // ONLY_IF_CHANGED save writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filter);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Ignore this broadcast if it is not for the file being loaded.
                String filter = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FILENAME");
                // Cancellation is reported only for the file being loaded; loadingFile is then
                // cleared so a new load of it can start.
                if ((filter != null) && (filter.equals(loadingFile))) {
                    broadcastCancelled(filter);
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev260045.app790927.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filter = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FILENAME");
                // During a merge, a missing file is only remembered in preferences, so later
                // mergeFromFile calls skip it. For a normal load, an ERROR is broadcast if the
                // name matches loadingFile.
                if (intent.getBooleanExtra("net.mivorio.dev260045.app790927.extra.MERGE_AND_DELETE", false)) {
                    // Remember that the file to merge is missing.
                    markNotFound(AudioCacheService.this, filter);
                } else {
                    // Report an error only for the file being loaded.
                    if ((filter != null) && (filter.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filter = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FILENAME");
                if (!intent.getBooleanExtra("net.mivorio.dev260045.app790927.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored; others only count for the file being loaded.
                    if ((filter != null) && (filter.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheSaver results for savingFile only; results for other names are
         * ignored. Every outcome clears savingFile, so the same file can be saved again, and then
         * starts any pendingFile load. SAVED also stamps lastSaveTime. Example: a change at 5000
         * ms and a save confirmed at 6000 ms make isChanged false until the next status change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790927.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FILENAME");
                if (file != null) {
                    if (file.equals(savingFile)) {
                        lastSaveTime = System.currentTimeMillis();
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("net.mivorio.dev260045.app790927.AudioCache.broadcast.SAVED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra("net.mivorio.dev260045.app790927.extra.FILENAME", file);
                        broadcaster.sendBroadcast(bcastIntent);
                        savingFile = "";
                        // Now that the save completed, load any file that may have been
                        // pending.
                        if ((pendingFile != null) && (pendingFile.length() > 0)) {
                            // loadFile clears pendingFile itself only when it starts the load. The
                            // reset after it also covers a name that was already loading and so
                            // was skipped.
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Ignore this broadcast if it is not for the current item
                String file;
                // The assignment inside the condition reads the name once and skips intents that
                // carry none.
                if ((file = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FILENAME")) != null) {
                    if (file.equals(savingFile)) {
                        broadcastCancelled(file);
                        savingFile = "";
                        // Even though this file was cancelled, load any pending cache file.
                        if ((pendingFile != null) && (pendingFile.length() > 0)) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790927.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Ignore this broadcast if it is not for the current item
                String file;
                // On a save error, listeners get an ERROR with an empty FILE, savingFile is freed,
                // and any pendingFile load still starts.
                if ((file = intent.getStringExtra("net.mivorio.dev260045.app790927.extra.FILENAME")) != null) {
                    if (file.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        // Even though this file errored, load any pending cache file.
                        if ((pendingFile != null) && (pendingFile.length() > 0)) {
                            loadFile(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }
}
