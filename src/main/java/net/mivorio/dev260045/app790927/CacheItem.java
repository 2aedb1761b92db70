package net.mivorio.dev260045.app790927;

/**
 * One entry of the audio cache: its state, the cached file and whether that file is kept. Entries
 * are immutable; AudioCacheMap replaces an entry on every change, so a reader always sees one
 * consistent snapshot.
 */
public class CacheItem {

    /** Download and playback states of a cache entry. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public final CacheState state;
    /** Path of the cached file (absolute, or relative to the cache directory); null when none. */
    public final String fileName;
    /** Set while the downloaded file is kept in the cache. */
    public final boolean cached;
    /** Last progress value reported for the entry. */
    public final int progress;

    CacheItem(CacheState state, String fileName, boolean cached, int progress) {
        this.state = state;
        this.fileName = fileName;
        this.cached = cached;
        this.progress = progress;
    }

    /** An entry with no state, no file and no flag. */
    public static CacheItem empty() {
        return new CacheItem(CacheState.NONE, null, false, 0);
    }
}
