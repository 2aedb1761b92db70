package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A station's list of tracks with a current index and the shuffle and repeat modes. Built by a
 * {@link PlaylistBuilder} (from the station's four track arrays) or read back by a
 * {@link PlaylistLoader} (from the saved JSON file); the track list itself never changes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a playlist comes from; the screens build theirs automatically from their arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the playing one ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Random RANDOM = new Random();

    /** Owner id: the class name of the screen that built the playlist. */
    public String id;
    /** The playlist's title; for the stations it is their key, the same as the folder. */
    public String title;
    /** Asset folder, e.g. "Radio229770/radio_playlist_790927_260045_229770"; never null. */
    public String folder = "";
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's playback state, copied here so the list can draw the current row. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Hook the screens call before comparing their playlist with the service's. Every playlist is
     * complete once built, so there is nothing to prepare.
     */
    public static void init() {
    }

    /** True when any of the station's entries (type and file pairs) is of type {@code playlist}. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (parseType(types[i]) == AudioItem.MediaType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Parses a track_types string: {@code playlist}, {@code live}, {@code remote} or {@code asset}. */
    static AudioItem.MediaType parseType(String type) {
        return AudioItem.MediaType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index (its cache key), or null for an invalid index. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current index; an invalid index leaves no current item (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Index of the first item that is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: both have the same owner id. Null-safe. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The very same playlist object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Moves the current index on. MANUAL always moves, wrapping at the end. TRACK_ENDED stays on the
     * same index under ONE_TRACK, wraps at the end under ALL_TRACKS, and under OFF returns false after
     * the last track. SHUFFLE picks a random other index (it has no last track).
     *
     * @return false when playback should stop (also for an empty playlist)
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && n > 1) {
            if (isValidIndex(currentIndex)) {
                int next = RANDOM.nextInt(n - 1);
                currentIndex = (next >= currentIndex) ? next + 1 : next;
            } else {
                currentIndex = RANDOM.nextInt(n);
            }
            return true;
        }
        int next = currentIndex + 1;
        if (next >= n) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Steps back one track, wrapping from the first (or from none) to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Builds a playlist from the station's four parallel arrays (files, titles, descriptions, types).
     * The screens use {@link #fromResources} on the UI thread, which keeps a {@code playlist} entry as
     * one PLAYLIST item; the managers use {@link #addTracks} on their worker thread, which EXPANDs each
     * {@code playlist} entry by fetching its .pls or .m3u file into LIVE items. A failed fetch makes
     * {@link #build()} give null. {@link #cancel()} may be called from another thread.
     */
    public static class PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 5000;

        /** Owner id, becomes {@link Playlist#id}. */
        public String id;
        /** Title, becomes {@link Playlist#title}; without one the title is the path. */
        public String title;
        /** Key and asset folder "RadioNNN/radio_playlist_790927_260045_NNN", becomes {@link Playlist#folder}. */
        public String path;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** Screens: the owner id defaults to the context's class name. */
        public PlaylistBuilder(Context context) {
            this.id = context.getClass().getName();
        }

        /**
         * Managers, rebuilding a playlist: the title is the playlist's key, so it also gives the path
         * and the expanded playlist keeps its folder.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            this.path = title;
        }

        /** Adds one item per entry of the four array resources; {@code playlist} entries stay unexpanded. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, parseType(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries of the four arrays, fetching each {@code playlist} entry over HTTP and adding
         * its streams as LIVE items (title from the file, else the entry's; the entry's description).
         * Stops at a failed fetch or when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!setState(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.MediaType type = parseType(types[i]);
                    if (type == AudioItem.MediaType.PLAYLIST) {
                        expand(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, type));
                    }
                }
                setState(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                setState(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private void expand(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            List<String[]> entries = parsePlaylistFile(base, fetch(base));
            for (int i = 0; i < entries.size() && !isCancelled(); i++) {
                String[] entry = entries.get(i);
                String entryTitle = (entry[1] != null && !entry[1].isEmpty()) ? entry[1] : title;
                items.add(new AudioItem(new URL(base, entry[0]).toString(), entryTitle, description, null, null,
                        null, AudioItem.MediaType.LIVE));
            }
        }

        private static String fetch(URL url) throws IOException {
            HttpURLConnection connection = HttpDownloader.openConnection(url.toString(), null, null,
                    TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            } finally {
                connection.disconnect();
            }
        }

        /** Parses a .pls (FileN/TitleN) or .m3u (#EXTINF title, URL lines) file into {url, title} pairs. */
        private static List<String[]> parsePlaylistFile(URL url, String text) throws IOException {
            List<String[]> entries = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String first = null;
            List<String> lines = new ArrayList<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                    if (first == null) first = line;
                }
            }
            if ("[playlist]".equalsIgnoreCase(first) || url.getPath().toLowerCase(Locale.US).endsWith(".pls")) {
                Map<Integer, String[]> byNumber = new TreeMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                    String value = line.substring(eq + 1).trim();
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                    if (field < 0) continue;
                    try {
                        int number = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
                        String[] entry = byNumber.get(number);
                        if (entry == null) byNumber.put(number, entry = new String[2]);
                        entry[field] = value;
                    } catch (NumberFormatException e) {
                        // not a FileN/TitleN line
                    }
                }
                for (String[] entry : byNumber.values()) {
                    if (entry[0] != null) entries.add(entry);
                }
            } else {
                String title = null;
                for (String line : lines) {
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        entries.add(new String[] {line, title});
                        title = null;
                    }
                }
            }
            return entries;
        }

        /** The playlist, or null when a fetch failed or the build was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = (title != null) ? title : path;
            playlist.folder = (path != null) ? path : "";
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** Moves to a new state unless cancelled; returns false when cancelled. */
        private synchronized boolean setState(PlaylistLoader.LoaderState newState) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files:
     * {"timestamp":ms,"id":..,"title":..,"folder":..,"description":..,"author":..,"imageUrl":..,
     * "category":..,"items":[{"uri":..,"title":..,"description":..,"type":"LIVE",..,"artist":..,
     * "album":..,"year":..}]}. {@link #state} may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch (set by load and save). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject header;
        private List<AudioItem> items;

        /** A loader that reads a saved file. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and sets {@link #timestamp} (the file's modification time if it has none). A
         * file that is not a playlist leaves the loader failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                text = readAll(in);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.has("timestamp") ? json.getLong("timestamp")
                        : context.getFileStreamPath(fileName).lastModified();
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = array.getJSONObject(i);
                    list.add(new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            string(o, "artist"), string(o, "album"), string(o, "year"),
                            AudioItem.MediaType.valueOf(o.getString("type"))));
                }
                header = json;
                items = list;
                finish(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** The loaded playlist, or null if nothing was loaded. */
        public Playlist getPlaylist(Context context) {
            if (items == null) {
                return null;
            }
            Playlist p = new Playlist(items);
            p.id = string(header, "id");
            p.title = string(header, "title");
            String folder = string(header, "folder");
            p.folder = (folder != null) ? folder : "";
            p.description = string(header, "description");
            p.author = string(header, "author");
            p.imageUrl = string(header, "imageUrl");
            p.category = string(header, "category");
            return p;
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            start();
            long now = System.currentTimeMillis();
            byte[] bytes;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", value(playlist.id));
                json.put("title", value(playlist.title));
                json.put("folder", value(playlist.folder));
                json.put("description", value(playlist.description));
                json.put("author", value(playlist.author));
                json.put("imageUrl", value(playlist.imageUrl));
                json.put("category", value(playlist.category));
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", value(item.uri));
                    o.put("title", value(item.title));
                    o.put("description", value(item.description));
                    o.put("type", item.type.name());
                    o.put("artist", value(item.artist));
                    o.put("album", value(item.album));
                    o.put("year", value(item.year));
                    array.put(o);
                }
                json.put("items", array);
                bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            timestamp = now;
            finish(LoaderState.FINISHED);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Ended without an exception but without a playlist (the file was not a playlist). */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static Object value(String s) {
            return (s != null) ? s : JSONObject.NULL;
        }

        private static String string(JSONObject o, String key) {
            return (o.has(key) && !o.isNull(key)) ? o.optString(key) : null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
