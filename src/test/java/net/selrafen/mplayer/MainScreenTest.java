/*
 * Checks navigation on the main activity that TestSupport builds after prepareMainScreen. Each
 * drawer entry swaps in its own fragment, and the search field's search action opens a search
 * fragment carrying the query. A pending album id in MSystem opens that album at start-up, and
 * playing that album reveals a now-playing bar that opens the player. shown reports whichever
 * fragment is currently displayed.
 */
package net.selrafen.mplayer;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;


import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.fragments.FragmentAlbum;
import net.selrafen.mplayer.fragments.FragmentArtistHost;
import net.selrafen.mplayer.fragments.FragmentBrowse;
import net.selrafen.mplayer.fragments.FragmentGenres;
import net.selrafen.mplayer.fragments.FragmentMusicDiary;
import net.selrafen.mplayer.fragments.FragmentPreferences;
import net.selrafen.mplayer.fragments.FragmentRecent;
import net.selrafen.mplayer.fragments.FragmentReleases;
import net.selrafen.mplayer.fragments.FragmentSearch;
import net.selrafen.mplayer.fragments.playbackFragment;
import net.selrafen.mplayer.utils.MSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 6: the main screen's drawer, search field, now-playing bar and push-message album. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        TestSupport.prepareMainScreen();
    }

    @Test
    public void drawerEntriesAndSearchOpenTheirScreens() throws Exception {
        MyActivity activity = TestSupport.mainScreen();
        assertEquals(FragmentBrowse.class, shown(activity).getClass());

        // The array order must match the drawer's entry order, because entry i is expected to show
        // screens[i]; Browse is index 0 and is also the start screen.
        Class<?>[] screens = {FragmentBrowse.class, FragmentReleases.class, FragmentRecent.class,
                FragmentArtistHost.class, FragmentMusicDiary.class, FragmentGenres.class, FragmentPreferences.class};
        for (int i = 0; i < screens.length; i++) {
            TestSupport.drawer(activity, i);
            assertEquals(screens[i], shown(activity).getClass());
        }

        EditText search = (EditText) activity.findViewById(R.id.search_field);
        search.setText("rain");
        // The search IME action is what the keyboard's search key sends; the typed query is
        // expected to reach the new fragment as its search_query argument.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(FragmentSearch.class, shown(activity).getClass());
        assertEquals("rain", shown(activity).getArguments().getString("search_query"));

    }

    @Test
    public void pushMessageAlbumOpensAndTheNowPlayingBarOpensThePlayer() throws Exception {
        // The static album id must be set before the activity is built, because it is read at
        // start-up; it is expected to be reset to 0 once used.
        MSystem.ALBUM_ID = 3;
        final MyActivity activity = TestSupport.mainScreen();
        assertEquals(FragmentAlbum.class, shown(activity).getClass());
        assertEquals(0, MSystem.ALBUM_ID);
        // The album title arrives asynchronously, so the test polls for it instead of asserting at
        // once.
        TestSupport.waitFor(() -> "Two Rivers".equals(String.valueOf(activity.getTitle())));

        // The bar stays hidden until something plays; play-all makes it visible, and tapping it
        // opens the playback fragment.
        View bar = activity.findViewById(R.id.frame_now_playing);
        assertEquals(View.GONE, bar.getVisibility());
        activity.findViewById(R.id.imgPlayAll).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        assertEquals(playbackFragment.class, shown(activity).getClass());
    }

    private static Fragment shown(MyActivity activity) {
        return TestSupport.shown(activity);
    }
}
