/*
 * Checks the shared MivorioActivity base through Screen, a minimal subclass, together with
 * PlaylistAdapter. It covers the toolbar title and up button, ParentChecker against a changing
 * parent list, the ad load that runs only after main-looper time passes, and how rows show tracks
 * and pass taps on. Screen counts ad loads and records the positions that reach its click and
 * context-menu listeners.
 */
package net.mivorio.dev260045.app790927;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The station screens' base: toolbar and parent check, delayed ad load, list rows, time label. */
@RunWith(RobolectricTestRunner.class)
public class StationBaseTest {

    /** A screen as the stations write it, recording what reaches it. */
    public static class Screen extends MivorioActivity
            implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
        /**
         * Returned by getParentClassNamesArray; the test swaps it between ParentChecker calls, and
         * it starts empty.
         */
        String[] parents = {};
        /**
         * Counted after super.onDelayedAdLoad runs, so it shows how often the base class fired the
         * delayed load.
         */
        int adLoads;
        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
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
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Radio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            // Uses the same ParentChecker call and argument that the test makes directly.
            return new MivorioActivity.ParentChecker().isReachable(this, "material");
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarBackground, int toolbarText) {
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoads++;
        }

        @Override
        public void onTrackClick(int position) {
            clicks.add(position);
        }

        @Override
        public void onCreateTrackContextMenu(ContextMenu menu, int position) {
            menus.add(position);
        }
    }

    @Test
    public void screenGetsToolbarUpOnlyForDeclaredParentAndDelayedAdLoad() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // After the title is set, the bar reads "Radio"; it has no up arrow because parents is
        // still empty.
        screen.setToolbarTitle(R.string.app_name);
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Radio", bar.getTitle().toString());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
        // Trace: an empty list gives false, a list with only an unknown class gives false, and a
        // list that includes Screen's own class gives true. The application context gives false
        // even with that list.
        assertFalse(checker.isReachable(screen, "material"));
        screen.parents = new String[] {"net.mivorio.dev260045.app790927.NoSuchScreen"};
        assertFalse(checker.isReachable(screen, "material"));
        screen.parents = new String[] {"net.mivorio.dev260045.app790927.NoSuchScreen", Screen.class.getName()};
        assertTrue(checker.isReachable(screen, "material"));
        assertFalse(checker.isReachable(screen.getApplicationContext(), "material"));

        assertEquals(0, screen.adLoads);
        // The ad load has not run at setup; two seconds of main-looper time run it exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void rowsShowTracksMarkCurrentOneAndReachListeners() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Two tracks: a remote one with an empty description and an asset described as "bundled";
        // the second is made current and paused.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "Radio229770/radio_playlist_790927_260045_229770")
                .addTracks(new String[] {"http://localhost/a.mp3", "b.mp3"}, new String[] {"A", "B"},
                        new String[] {"", "bundled"}, new String[] {"remote", "asset"})
                .build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(screen));
        // The screen serves as context and as both listeners. With no playlist yet the adapter has
        // no items, and getItem(0) returns null rather than throwing.
        list.setAdapter(new PlaylistAdapter(screen, screen, screen, null, R.layout.audio_list_row_radio229770));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));
        adapter.setPlaylist(playlist);
        // Measuring and laying out makes the RecyclerView create view holders; without this,
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("A", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        // An empty description hides its view entirely (GONE). A row that is not current keeps its
        // playing icon INVISIBLE, which still takes up space.
        assertEquals(View.GONE, first.findViewById(R.id.row_description).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_playing).getVisibility());
        assertEquals("bundled", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        ImageView playing = (ImageView) second.findViewById(R.id.row_playing);
        assertEquals(View.VISIBLE, playing.getVisibility());
        // The current row, while paused, shows the control_pause drawable.
        assertEquals(R.color.control_pause, shadowOf(playing.getDrawable()).getCreatedFromResId());
        assertEquals("b.mp3", adapter.getItem(1).uri);

        // One click and one long click on row 1 each reach the matching listener once, with
        // position 1.
        second.performClick();
        second.performLongClick();
        assertEquals(List.of(1), screen.clicks);
        assertEquals(List.of(1), screen.menus);
    }
}
