/*
 * Robolectric tests of AudioCacheMap. Each test builds a fresh map through newMap, which logs
 * every deletion callback and every status change as a string in two lists, and then checks the
 * map's queries against those logs. The tests cover entries created by setters, the rule for what
 * counts as cached, how keys and file names resolve to paths, and how merging another map resolves
 * entries that both maps hold.
 */
package net.mivorio.dev260045.app790927;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String A = "http://localhost:8790/Radio229770/track.mp3";
    private static final String B = "http://localhost:8790/Radio229784/track.mp3";

    private final List<String> changes = new ArrayList<>();
    private final List<String> deletions = new ArrayList<>();

    private AudioCacheMap newMap() {
        // Each deletion callback is logged as one "key path success" string, so the merge test can
        // compare the whole log with a single expected entry.
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deletions.add(key + " " + path + " " + success));
        // The status listener is set after construction. Each change is logged as "key STATE", so
        // a test can count the changes and read the newest one.
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        return map;
    }

    @Test
    public void settersCreateEntriesAndOnlyDownloadedFilesAreInCache() {
        AudioCacheMap map = newMap();
        assertFalse(map.hasItem(A));
        assertEquals(CacheItem.CacheState.NONE, map.getState(A));

        map.setState(A, CacheItem.CacheState.QUEUED);
        map.setPath(A, map.createPath(A));
        map.setProgress(A, 5);
        assertTrue(map.hasItem(A));
        // Each of the three setter calls above gives exactly one status change, not only setState.
        assertEquals(3, changes.size());
        // A partial download has a path but is not in the cache.
        map.setState(A, CacheItem.CacheState.CANCELLED);
        assertFalse(map.isInCache(A));
        // The flag alone puts a cancelled entry in the cache. Clearing it and then setting
        // DOWNLOADED shows that the state alone does too.
        map.setFlag(A, true);
        assertTrue(map.isInCache(A));
        map.setFlag(A, false);
        map.setState(A, CacheItem.CacheState.DOWNLOADED);
        assertTrue(map.isInCache(A));
        assertEquals(A + " DOWNLOADED", changes.get(changes.size() - 1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItem(A).state);
    }

    @Test
    public void pathsResolveKeysAndFileNames() {
        AudioCacheMap map = newMap();
        String pathA = map.createPath(A);
        map.setPath(A, pathA);
        String pathB = map.createPath(B);
        assertNotEquals(pathA, pathB);
        assertTrue(pathA.endsWith("track.mp3"));
        assertEquals(map.getDirectory(), new File(pathA).getParent());

        assertEquals(pathA, map.getItemPath(A));
        // An absolute path comes back unchanged, and a bare file name is resolved under the cache
        // directory.
        assertEquals("/sdcard/x.mp3", map.getItemPath("/sdcard/x.mp3"));
        assertEquals(new File(map.getDirectory(), "x.mp3").getPath(), map.getItemPath("x.mp3"));
        map.setState(B, CacheItem.CacheState.QUEUED);
        // B has a state but no path, so its item path is "".
        assertEquals("", map.getItemPath(B));
    }

    @Test
    public void mergePrefersDownloadedEntriesAndDeletesTheDuplicateFile() throws Exception {
        AudioCacheMap stored = newMap();
        AudioCacheMap runtime = newMap();
        File old = new File(stored.getDirectory(), "old.mp3");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        // A: downloaded in both maps, to different files; B: downloaded only in the stored map.
        stored.setPath(A, old.getPath());
        stored.setState(A, CacheItem.CacheState.DOWNLOADED);
        stored.setPath(B, "b.mp3");
        stored.setFlag(B, true);
        runtime.setPath(A, "new.mp3");
        runtime.setState(A, CacheItem.CacheState.DOWNLOADED);
        runtime.setState(B, CacheItem.CacheState.QUEUED);
        runtime.setState("C", CacheItem.CacheState.ERROR);

        stored.mergeFrom(runtime);

        // A is downloaded in both maps, and after the merge it takes the runtime map's path.
        assertEquals(runtime.getItemPath(A), stored.getItemPath(A));
        assertTrue(stored.isInCache(B));
        // C existed only in the runtime map and is copied in with its ERROR state.
        assertEquals(CacheItem.CacheState.ERROR, stored.getState("C"));
        // The deletion is reported through the main looper, so the loop sleeps and drains that
        // looper until a deletion arrives or 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; deletions.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the stored map's file for A is deleted, with success true. B's downloaded entry
        // survives because the runtime map only has it queued.
        assertEquals(List.of(A + " " + old.getPath() + " true"), deletions);
        assertFalse(old.exists());
    }
}
