package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: track uri (key) -> CacheItem. Setters create a missing entry
 * and tell statusListener of every change. Methods are synchronized, because the saver and the
 * updater read a map on their worker threads while AudioCacheService changes it on the main thread.
 */
public class AudioCacheMap {

    /** Told when the map deletes a cached file itself (a duplicate found while merging). */
    public interface ChangeListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared map to start from; none is set, so every service builds its own. */
    static AudioCacheMap defaultMap;

    volatile CacheHelper.StatusListener statusListener;
    volatile ChangeListener changeListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(ChangeListener listener) {
        changeListener = listener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The entry for key, or an empty entry. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** True when the entry has a file and that file was downloaded (flagged or DOWNLOADED). */
    public synchronized boolean isInCache(String key) {
        return isDownloaded(items.get(key));
    }

    private static boolean isDownloaded(CacheItem item) {
        return (item != null) && (item.fileName != null) && (item.fileName.length() > 0)
                && (item.cached || (item.state == CacheItem.CacheState.DOWNLOADED));
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item;
        synchronized (this) {
            CacheItem old = getItem(key);
            item = new CacheItem(state, old.fileName, old.cached, old.progress);
            items.put(key, item);
        }
        notifyChange(key, item);
    }

    public void setFlag(String key, boolean flag) {
        CacheItem item;
        synchronized (this) {
            CacheItem old = getItem(key);
            item = new CacheItem(old.state, old.fileName, flag, old.progress);
            items.put(key, item);
        }
        notifyChange(key, item);
    }

    public void setProgress(String key, int progress) {
        CacheItem item;
        synchronized (this) {
            CacheItem old = getItem(key);
            item = new CacheItem(old.state, old.fileName, old.cached, progress);
            items.put(key, item);
        }
        notifyChange(key, item);
    }

    public void setPath(String key, String path) {
        CacheItem item;
        synchronized (this) {
            CacheItem old = getItem(key);
            item = new CacheItem(old.state, path, old.cached, old.progress);
            items.put(key, item);
        }
        notifyChange(key, item);
    }

    /**
     * The full path for x, which is either a key (the path of its entry, "" if it has none) or a
     * cached file's name: an absolute one is returned as it is, a relative one is taken from the
     * cache directory.
     */
    public synchronized String getItemPath(String x) {
        if ((x == null) || (x.length() == 0)) {
            return "";
        }
        CacheItem item = items.get(x);
        if (item != null) {
            return resolve(item.fileName);
        }
        return resolve(x);
    }

    private String resolve(String fileName) {
        if ((fileName == null) || (fileName.length() == 0)) {
            return "";
        }
        return new File(fileName).isAbsolute() ? fileName : new File(getDirectory(), fileName).getPath();
    }

    /** The directory of downloaded files: the app's external files dir, else its internal one. */
    public String getDirectory() {
        Context context = NetworkState.appContext();
        File dir;
        if (context != null) {
            dir = context.getExternalFilesDir("audio_cache");
            if (dir == null) {
                dir = new File(context.getFilesDir(), "audio_cache");
            }
        } else {
            dir = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/net.mivorio.dev260045.app790927/files/audio_cache");
        }
        return dir.getPath();
    }

    /**
     * A new file path for uri in the cache directory: the uri's file name prefixed with the uri's
     * hash, with a counter added while another entry uses the path.
     */
    public synchronized String createPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        String path = new File(getDirectory(), name).getPath();
        for (int i = 1; isPathUsed(path, uri); i++) {
            path = new File(getDirectory(), i + "_" + name).getPath();
        }
        return path;
    }

    private boolean isPathUsed(String path, String exceptKey) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String used = entry.getValue().fileName;
            if (!entry.getKey().equals(exceptKey) && path.equals(resolve(used))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the entries of other into this map. Where both hold a key, a downloaded entry wins over
     * one that is not; between two downloaded entries (or two that are not), other's wins, and the
     * losing entry's file, if it is a different file, is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        synchronized (other) {
            incoming = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            String duplicate = null;
            synchronized (this) {
                CacheItem ours = items.get(key);
                if (isDownloaded(ours)) {
                    if (!isDownloaded(theirs)) {
                        continue;
                    }
                    if (!resolve(ours.fileName).equals(resolve(theirs.fileName))) {
                        duplicate = resolve(ours.fileName);
                    }
                }
            }
            put(key, theirs);
            if (duplicate != null) {
                deleteFile(key, duplicate);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleteResult(boolean success) {
                ChangeListener listener = changeListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    private void put(String key, CacheItem item) {
        synchronized (this) {
            items.put(key, item);
        }
        notifyChange(key, item);
    }

    private void notifyChange(String key, CacheItem item) {
        CacheHelper.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    /** Writes the map to the app's private file (through a temporary file, then renamed). */
    public void save(Context context, String file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("state", item.state.name());
                    value.put("fileName", item.fileName);
                    value.put("cached", item.cached);
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File target = context.getFileStreamPath(file);
        File temp = context.getFileStreamPath(file + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        if (!temp.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            throw new IOException("Unable to write " + target);
        }
    }

    /** Reads a map saved by save(); throws FileNotFoundException when the file does not exist. */
    public static AudioCacheMap load(Context context, String file) throws IOException {
        File source = context.getFileStreamPath(file);
        if (!source.exists()) {
            throw new FileNotFoundException(source.getPath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                map.items.put(key, new CacheItem(CacheItem.CacheState.valueOf(value.getString("state")),
                        value.isNull("fileName") ? null : value.getString("fileName"),
                        value.getBoolean("cached"), value.getInt("progress")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        }
        return map;
    }
}
