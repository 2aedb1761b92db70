/*
 * Checks Playlist and AudioItem in four areas: building a playlist from a station's resource
 * arrays, expanding pls and m3u entries fetched over HTTP, saving to and loading from JSON through
 * PlaylistLoader, and moving through tracks under each repeat and shuffle mode. Each test starts
 * its own StationServer, and base is built from that server's port. The helpers seed, expand and
 * expanded build the four-entry playlist that most tests start from, in a fixed order the
 * assertions index into.
 */
package net.mivorio.dev260045.app790927;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import net.mivorio.dev260045.app790927.AudioItem.MediaType;
import net.mivorio.dev260045.app790927.Playlist.AdvanceReason;
import net.mivorio.dev260045.app790927.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app790927.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app790927.Playlist.RepeatMode;
import net.mivorio.dev260045.app790927.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stationserver.StationServer;

/** Playlist building (resources and EXPAND over HTTP), saving and loading, and moving through it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The asset folder the playlists carry; the assertions expect it back in folder after
     * building, after expanding and after a load.
     */
    private static final String FOLDER = "Radio229770/radio_playlist_790927_260045_229770";
    /**
     * DESCRIPTIONS, TITLES and TYPES run in parallel with the files handed to expand: entry i of
     * each describes file i. Their length and order must therefore match the four files in
     * expanded.
     */
    private static final String[] DESCRIPTIONS = {"Live pls", "Live m3u", "Downloadable track", "Bundled jingle"};
    private static final String[] TITLES = {"pls title", "m3u title", "Track", "Jingle"};
    private static final String[] TYPES = {"playlist", "playlist", "remote", "asset"};

    private Context context;
    private StationServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 makes the server take any free port, so every URI in these tests must be built
        // from base rather than a fixed port.
        server = StationServer.start(0);
        base = "http://localhost:" + server.getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The seed playlist a screen hands its manager before EXPAND: only id, path and modes. */
    private Playlist seed() {
        // Only path and id are set and no tracks are added, so the seed is an empty playlist; the
        // last test uses it to check advance and previous on nothing.
        PlaylistBuilder builder = new PlaylistBuilder(context);
        builder.path = FOLDER;
        builder.id = "net.mivorio.dev260045.app790927.Radio229770";
        return builder.build();
    }

    /** What a manager does in EXPAND. */
    private Playlist expand(String... files) {
        Playlist src = seed();
        // The new builder takes the seed's id and title, and addTracks fetches every playlist-type
        // entry over HTTP. build returns null when that expansion failed or was cancelled, as
        // failedOrCancelledExpansionBuildsNothing shows.
        return new PlaylistBuilder(src.id, src.title).addTracks(files, TITLES, DESCRIPTIONS, TYPES).build();
    }

    private Playlist expanded() {
        // The order fixes the indices used below: 0 is a pls from another station, 1 is an m3u, 2
        // is a downloadable mp3, 3 is an asset named relative to FOLDER.
        return expand(base + "Radio229784/live.pls", base + "Radio229770/live.m3u", base + "Radio229770/track.mp3",
                "jingle.mp3");
    }

    @Test
    public void resourcesKeepPlaylistEntriesAndExpandabilityFollowsTypes() {
        // A station's own type and file arrays count as expandable; the same unrelated array
        // passed for both does not.
        assertTrue(Playlist.isExpandable(context, R.array.Radio229770_track_types, R.array.Radio229770_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.activity_000_classes, R.array.activity_000_classes));

        PlaylistBuilder builder = new PlaylistBuilder(context);
        builder.path = FOLDER;
        // fromResources does no network work: the playlist entry keeps type PLAYLIST and the URI
        // exactly as written in the resources, with port 8790 rather than the test server's port.
        Playlist p = builder.fromResources(context, R.array.Radio229770_track_files, R.array.Radio229770_track_titles,
                R.array.Radio229770_track_descriptions, R.array.Radio229770_track_types).build();
        assertEquals(3, p.size());
        assertEquals(MediaType.PLAYLIST, p.getItem(0).type);
        assertEquals("http://localhost:8790/Radio229770/live.m3u", p.getItemUri(0));
        assertEquals(MediaType.REMOTE, p.getItem(1).type);
        assertTrue(p.getItem(1).isDownloadable());
        assertTrue(p.getItem(2).isAsset());
        assertFalse(p.getItem(2).isRemote());
        assertEquals(FOLDER, p.folder);
        // The builder's id was never set here, so the id falls back to the class name of the
        // context that was passed in.
        assertEquals(context.getClass().getName(), p.id);
        // A new playlist has no current track until the first advance.
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void addTracksExpandsPlsAndM3uAndKeepsTheFolder() {
        Playlist p = expanded();
        assertNotNull(p);
        assertEquals(4, p.size());
        // Entries 0 and 1 were playlists and each resolves to a single LIVE item. Its URI is base
        // + station + "/stream" and its title is station + " live", while the description still
        // comes from DESCRIPTIONS.
        for (int i = 0; i < 2; i++) {
            String station = (i == 0) ? "Radio229784" : "Radio229770";
            AudioItem live = p.getItem(i);
            assertEquals(MediaType.LIVE, live.type);
            assertTrue(live.type.isLiveStream());
            assertFalse(live.isDownloadable());
            assertEquals(base + station + "/stream", live.uri);
            assertEquals(station + " live", live.title);
            assertEquals(DESCRIPTIONS[i], live.description);
        }
        assertEquals(MediaType.REMOTE, p.getItem(2).type);
        assertEquals("Track", p.getItem(2).title);
        assertEquals(MediaType.ASSET, p.getItem(3).type);
        assertEquals(FOLDER, p.folder);
        // Expansion changes the tracks but not identity: the result still counts as the same
        // playlist as its seed, and comparing with null gives false.
        assertTrue(p.isSameAs(seed()));
        assertFalse(p.isSameAs(null));
    }

    @Test
    public void failedOrCancelledExpansionBuildsNothing() {
        // A playlist file the server lacks and a port with nothing listening both make the whole
        // expansion yield null, not a partial playlist.
        assertNull(expand(base + "Radio229770/missing.pls", "b", "c", "d"));
        assertNull(expand("http://localhost:1/Radio229770/live.pls", "b", "c", "d"));

        PlaylistBuilder builder = new PlaylistBuilder("id", FOLDER);
        // A builder is pending until work starts; cancelling before addTracks leaves it cancelled
        // and makes build return null.
        assertTrue(builder.isPending());
        builder.cancel();
        builder.addTracks(new String[] {base + "Radio229770/live.pls"}, TITLES, DESCRIPTIONS, TYPES);
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        Playlist p = expanded();
        // before and after bracket the save, so the timestamp the loader reads back has to be the
        // moment of saving.
        long before = System.currentTimeMillis();
        new PlaylistLoader(p).save(context, "Radio229770_playlist.json");
        long after = System.currentTimeMillis();

        PlaylistLoader loader = new PlaylistLoader();
        // A fresh loader is pending; after load returns it has neither failed nor kept running.
        assertTrue(loader.isPending());
        loader.load(context, "Radio229770_playlist.json");
        assertFalse(loader.hasFailed());
        assertFalse(loader.isRunning());
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        Playlist q = loader.getPlaylist(context);
        assertEquals(p.id, q.id);
        assertEquals(p.title, q.title);
        assertEquals(FOLDER, q.folder);
        // No author is set anywhere on the way in, so none comes back.
        assertNull(q.author);
        assertEquals(p.size(), q.size());
        for (int i = 0; i < p.size(); i++) {
            assertTrue(AudioItem.areSame(p.getItem(i), q.getItem(i)));
            assertEquals(p.getItem(i).description, q.getItem(i).description);
            assertEquals(i, q.indexOf(p.getItem(i)));
        }
        // indexOf finds items and also URIs as strings, and gives -1 for an item that is not in
        // the list.
        assertEquals(-1, q.indexOf(AudioItem.empty()));
        assertEquals(2, q.indexOf(p.getItemUri(2)));

        try {
            // A file that was never saved throws FileNotFoundException instead of marking the
            // loader failed.
            new PlaylistLoader().load(context, "Radio229784_playlist.json");
            fail("missing file");
        } catch (FileNotFoundException expected) {
            // NOT_FOUND in the managers
        }
        // Content that is not JSON does not throw; the loader only reports failure and yields no
        // playlist.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        PlaylistLoader bad = new PlaylistLoader();
        bad.load(context, "bad.json");
        assertTrue(bad.hasFailed());
        assertNull(bad.getPlaylist(context));

        PlaylistLoader cancelled = new PlaylistLoader();
        // A loader already cancelled before load stays cancelled and produces nothing.
        cancelled.state = PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "Radio229770_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void advanceAndPreviousFollowTheModes() {
        Playlist p = expanded();
        // Trace: a manual advance from -1 goes to 0; previous from 0 wraps to 3, the last of four;
        // previous again goes to 2.
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // OFF: stops after the last track; a manual next still wraps.
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());
        assertFalse(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK replays index 0 when the track ends, but a manual next still moves from 0 to
        // 1.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps a track ending at 3 back to 0.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.OFF;
        // Under shuffle, 30 advances with alternating reasons each land on a different valid
        // index, even though repeat is OFF.
        for (int i = 0; i < 30; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.advance(i % 2 == 0 ? AdvanceReason.TRACK_ENDED : AdvanceReason.MANUAL));
            assertNotEquals(before, p.getCurrentIndex());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
        }
        // ONE_TRACK overrides shuffle when a track ends: the index does not move.
        p.repeatMode = RepeatMode.ONE_TRACK;
        int at = p.getCurrentIndex();
        assertTrue(p.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(at, p.getCurrentIndex());

        // 4 is out of range for four tracks, so the index resets to -1 and there is no current
        // item.
        p.setCurrentIndex(4);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        Playlist empty = seed();
        assertFalse(empty.advance(AdvanceReason.MANUAL));
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // album is passed as null to check that a null field survives the parcel.
        AudioItem item = new AudioItem("http://localhost/x.mp3", "T", "D", "Artist", null, "1999", MediaType.REMOTE);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must be rewound to the start; otherwise createFromParcel would read
        // from the end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertEquals("D", copy.description);
        assertEquals("Artist", copy.artist);
        assertNull(copy.album);
        assertEquals("1999", copy.year);
        // areSame treats two nulls as equal and one null as different.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(item, null));
    }
}
