/*
 * Drives the main activity's catalogue screens end to end against the local API server. Each test
 * reaches a screen as a user would (drawer entry, genre tile, search box, row click), waits until
 * its background load ends, then checks rows, titles, images and which album or artist a click
 * opens. The private helpers wrap TestSupport. loaded, artistList and genreList poll until a list
 * has its adapter or enough rows, and row scrolls a position into view and returns its child.
 * shown and openedAlbum read the fragment in the content frame. The server's down flag is cleared
 * after every test so a failure case cannot spill into the next.
 */
package net.selrafen.mplayer;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import apistub.ApiServer;

import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.fragments.FragmentAlbum;
import net.selrafen.mplayer.fragments.FragmentAlbumGenre;
import net.selrafen.mplayer.fragments.FragmentArtistProfile;
import net.selrafen.mplayer.services.PlaybackService;
import net.selrafen.mplayer.utils.FragmentUtils;
import net.selrafen.mplayer.utils.MSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 to 12, 14 and the album screen's view part of 13: the catalogue screens against the API
 * server stand-in (stubs/server/catalog.json), each reached as the user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Drawer positions handed to TestSupport.drawer; position 4, not listed here, opens the diary
     * in DiaryTest.
     */
    private static final int RELEASES = 1, RECENT = 2, ARTISTS = 3, GENRES = 5;

    @Before
    public void setUp() {
        TestSupport.prepareMainScreen();
    }

    /**
     * The down flag is set through a static call, so without this reset it would stay on for tests
     * that run later in the same process.
     */
    @After
    public void tearDown() {
        ApiServer.setDown(false);
    }

    @Test
    public void browseShowsSlidesTopRatedAndRecentPairsThatOpenTheirAlbums() throws Exception {
        MyActivity activity = main();
        ListView list = loaded(activity, R.id.browseListView);
        SliderLayout slider = (SliderLayout) list.findViewById(R.id.main_slider);
        List<String> slides = new ArrayList<String>();
        // Each slide's bundle carries its album id under "extra"; stepping the slider through
        // positions 0 to 3 collects them in display order.
        for (int i = 0; i < 4; i++) {
            slider.setCurrentPosition(i);
            slides.add(slider.getCurrentSlider().getBundle().getString("extra"));
        }
        assertEquals(Arrays.asList("1", "2", "5", "7"), slides);
        assertEquals("Top rated albums", text(row(list, 1), R.id.txtSection));
        assertEquals("Nandar, Kyaw Zin", text(row(list, 3), R.id.Artists));
        assertEquals("Two Rivers", text(row(list, 8), R.id.txtEngFirst));
        assertEquals("Old Songs Box", text(row(list, 8), R.id.txtEngSecond));

        // Row 3 is the first top-rated album, under the slider and the "Top rated albums" heading,
        // so its click opens album 3.
        row(list, 3).findViewById(R.id.mainlist).performClick();
        assertEquals(3, openedAlbum(activity));
        activity.onBackPressed();
        // Going back rebuilds the Browse screen, so the list is looked up again through loaded()
        // rather than reusing the old reference, whose views no longer belong to the screen shown.
        row(loaded(activity, R.id.browseListView), 7).findViewById(R.id.SecondRow).performClick();
        assertEquals(2, openedAlbum(activity));
        activity.onBackPressed();
        // The slider is fetched afresh for the same reason; the slide at position 2 carries extra
        // "5", so its click must open album 5.
        slider = (SliderLayout) loaded(activity, R.id.browseListView).findViewById(R.id.main_slider);
        slider.setCurrentPosition(2);
        slider.getCurrentSlider().getView().performClick();
        assertEquals(5, openedAlbum(activity));
    }

    @Test
    public void browseLeftBeforeItsDownloadEndsDownloadsAgainOnReturn() throws Exception {
        // The latch keeps background tasks waiting, so the Browse download is still pending when
        // the drawer switches to New releases.
        CountDownLatch hold = TestSupport.holdTasks();
        MyActivity activity = main();
        drawer(activity, RELEASES);
        // Releasing the latch and settling lets the stale Browse download end while its screen is
        // gone. Going back must then start a new download that fills all 11 rows, the same count
        // the odd-count test sees on a fresh Browse.
        hold.countDown();
        TestSupport.settle();
        activity.onBackPressed();
        assertEquals(11, loaded(activity, R.id.browseListView).getCount());
    }

    @Test
    public void newReleasesListOpensItsAlbum() throws Exception {
        MyActivity activity = main();
        drawer(activity, RELEASES);
        ListView list = loaded(activity, R.id.lstAlbum);
        assertEquals(4, list.getCount());
        assertEquals("Golden Hour", text(row(list, 2), R.id.alb_title));
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals(5, openedAlbum(activity));
    }

    @Test
    public void recentAlbumsListOpensItsAlbum() throws Exception {
        MyActivity activity = main();
        drawer(activity, RECENT);
        ListView list = loaded(activity, R.id.my_recycler_view);
        assertEquals(5, list.getCount());
        assertEquals("Old Songs Box", text(row(list, 3), R.id.alb_title));
        list.performItemClick(row(list, 3), 3, 3);
        assertEquals(4, openedAlbum(activity));
    }

    @Test
    public void artistTabsLoadPagesAsTheListScrollsAndOpenTheProfile() throws Exception {
        MyActivity activity = main();
        drawer(activity, ARTISTS);
        FragmentTabHost tabs = (FragmentTabHost) shown(activity).getView();
        assertEquals("All", text(tabs.getTabWidget().getChildTabViewAt(0), R.id.textview));
        // ten artists a page: showing the first page's last row loads the second, then "[]"
        row(artistList(activity, 10), 9);
        // Waiting for more than 12 entries means the second page has arrived; row 11 is its second
        // artist.
        ListView all = artistList(activity, 12);
        assertEquals("Golden Ferry", text(row(all, 11), R.id.artistname));
        // The next page request answers with an empty array, after which the footer shows its end
        // message; only then is the count of 13 (twelve artists plus the footer row) stable.
        TestSupport.waitFor(() -> "No more Items".equals(text(list(activity, R.id.artistlistView), R.id.footer_text)));
        assertEquals(13, all.getCount());

        // Each tab has its own list that loads on its own, so artistList is called again after
        // every tab switch instead of reusing the All list.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals("Su Mon", text(row(artistList(activity, 4), 3), R.id.artistname));
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        ListView groups = artistList(activity, 4);
        assertEquals("Blue Lotus", text(row(groups, 0), R.id.artistname));
        groups.performItemClick(row(groups, 0), 0, 0);
        assertEquals(9, ((FragmentArtistProfile) shown(activity)).getArguments().getInt("ARTIST_ID"));
    }

    @Test
    public void artistProfileShowsNamePictureCountsAndAlbumRowsThatOpen() throws Exception {
        MyActivity activity = main();
        drawer(activity, ARTISTS);
        ListView all = artistList(activity, 10);
        // Row 5 of the All tab opens the profile whose name, picture and counts follow; the
        // picture counts as loaded once its URL has a key in the image loader's memory cache.
        all.performItemClick(row(all, 5), 5, 5);
        ListView list = loaded(activity, R.id.list);
        assertEquals("Min Thant", text(list, R.id.txtTitle));
        assertEquals("Min Thant", String.valueOf(activity.getTitle()));
        imageLoaded("http://media.musicstore.example/artists/6.png");
        assertEquals("Solo: 8", text(list, R.id.txtSolo));
        assertEquals("Duet: 0", text(list, R.id.txtDuet));
        assertEquals("Various: 1", text(list, R.id.txtVA));
        // header, "Solo albums", four rows of two, "Various albums", one row with no right album
        assertEquals(8, list.getCount());
        assertEquals("Pop Parade Vol. 4", text(row(list, 2), R.id.txtEngSecond));
        // Row 7 is the single Various row, whose only album sits in the left column, so FirstRow
        // is clicked there.
        row(list, 7).findViewById(R.id.FirstRow).performClick();
        assertEquals(4, openedAlbum(activity));
    }

    @Test
    public void genreTilesOpenPagedTwoColumnListsThatOpenAlbums() throws Exception {
        MyActivity activity = main();
        drawer(activity, GENRES);
        int[] tiles = {R.id.Myanmarpop, R.id.Myanmarrock, R.id.Myanmarclassical, R.id.Myanmarmusical,
                R.id.Myanmarinstrumental, R.id.Myanmarhiphop};
        String[] firsts = {"Morning Rain", "City Lights", "Old Songs Box", "Golden Hour", "Lake Breeze", "Street Beat"};
        // Each tile must open its genre's list with the expected first album; going back returns
        // to the tiles before the next one is pressed.
        for (int i = 0; i < tiles.length; i++) {
            shown(activity).getView().findViewById(tiles[i]).performClick();
            assertEquals(firsts[i], text(row(genreList(activity, 1), 0), R.id.alb_title_1));
            activity.onBackPressed();
        }

        // 27 pop albums: the second page's three make two rows, the last one alone
        CountDownLatch first = TestSupport.holdTasks(); // the first page waits until the next is held
        // The first page's task is held by the latch made just above, so the second latch can be
        // in place before that page arrives and the next page's task waits on it.
        shown(activity).getView().findViewById(R.id.Myanmarpop).performClick();
        shown(activity); // asks for the first page
        CountDownLatch hold = TestSupport.holdTasks(); // the next waits
        first.countDown();
        ListView pop = genreList(activity, 12);
        assertEquals("Pop albums", String.valueOf(activity.getTitle()));
        // Scrolling to row 11, the last row of the first page of 24 albums, makes the adapter ask
        // for page 2, whose task is held.
        row(pop, 11);
        pop.getAdapter().getView(11, null, pop); // bound again before its page arrives: one request
        // mPage is read while page 2 is still held: 2 means binding row 11 a second time did not
        // start another request.
        Object page = TestSupport.field(((HeaderViewListAdapter) pop.getAdapter()).getWrappedAdapter(), "mPage");
        // The latch is released before asserting, so a failed check does not leave the page task
        // blocked for later tests.
        hold.countDown();
        assertEquals(2, page);
        pop = genreList(activity, 14);
        View last = row(pop, 13);
        assertEquals("Pop Parade Vol. 24", text(last, R.id.alb_title_1));
        assertEquals(View.GONE, last.findViewById(R.id.secondcolumn).getVisibility());
        // scrolled back, rows reuse the views: each shows both of its albums again
        for (int position = 12; position >= 0; position--) {
            View pair = row(pop, position);
            assertEquals(View.VISIBLE, pair.findViewById(R.id.secondcolumn).getVisibility());
            assertEquals(0, pair.findViewById(R.id.firstcolumn).getLayoutParams().width);
        }
        assertEquals("Pop Parade Vol. 22", text(row(pop, 12), R.id.alb_title_1));
        // Row 12 holds the second page's first two albums; its right column opens album 123, and
        // the lone row 13's left column opens album 124.
        row(pop, 12).findViewById(R.id.secondcolumn).performClick();
        assertEquals(123, openedAlbum(activity));
        activity.onBackPressed();
        row(genreList(activity, 14), 13).findViewById(R.id.firstcolumn).performClick();
        assertEquals(124, openedAlbum(activity));
    }

    @Test
    public void albumScreenShowsHeaderArtistsAndTracks() throws Exception {
        // Binding to the playback service is made to fail, so the album screen has no service when
        // Play all is pressed; the click must then do nothing rather than throw.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class));
        // With ALBUM_ID set before the main screen opens, that screen shows this album's track
        // list instead of Browse, as the later failure test also relies on.
        MSystem.ALBUM_ID = 4;
        MyActivity activity = main();
        ListView tracks = loaded(activity, R.id.listAl);
        tracks.findViewById(R.id.imgPlayAll).performClick(); // no playback service yet: nothing to do
        assertEquals("Old Songs Box", String.valueOf(activity.getTitle()));
        imageLoaded("http://media.musicstore.example/albums/4.png");
        assertEquals(4, tracks.getCount());
        assertEquals("Village Road", text(row(tracks, 2), R.id.TrkTitle));

        View artists = tracks.findViewById(R.id.list);
        // The artist strip sits two view groups inside the artist list view; its three children
        // are this album's artists, and child 1 is artist 6.
        ViewGroup strip = (ViewGroup) ((ViewGroup) ((ViewGroup) artists).getChildAt(0)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        strip.getChildAt(1).measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The strip's height must fit the child's unconstrained measured height, so artist names
        // are not clipped.
        assertTrue(artists.getHeight() >= strip.getChildAt(1).getMeasuredHeight()); // whole names
        assertEquals("Min Thant", text(strip.getChildAt(1), R.id.artistName));
        // A long click shows a custom toast naming the artist, while a plain click opens that
        // artist's profile.
        strip.getChildAt(1).performLongClick();
        assertEquals("Min Thant", text(ShadowToast.getLatestToast().getView(), R.id.textToastArtistName));
        strip.getChildAt(1).performClick();
        assertEquals(6, ((FragmentArtistProfile) shown(activity)).getArguments().getInt("ARTIST_ID"));
    }

    @Test
    public void searchFindsAlbumsAndArtistsThatOpen() throws Exception {
        MyActivity activity = main();
        search(activity, "Night Train");
        ListView list = loaded(activity, R.id.lstSearch);
        // The search screen takes the query as the activity title. Its list holds an "Albums"
        // heading, the matches, and an "Artists" heading with the artist matches, so header rows
        // count in getCount().
        assertEquals("Night Train", String.valueOf(activity.getTitle()));
        // "Albums", Night Train, "Artists"
        assertEquals(3, list.getCount());
        row(list, 1).findViewById(R.id.albumLayout).performClick();
        assertEquals(9, openedAlbum(activity));

        search(activity, "rain");
        list = loaded(activity, R.id.lstSearch);
        // "Albums", Morning Rain, Night Train, "Artists", Rain Makers
        assertEquals(5, list.getCount());
        assertEquals("Night Train", text(row(list, 2), R.id.txtAlbumn));
        row(list, 4).findViewById(R.id.artistLayout).performClick();
        assertEquals(11, ((FragmentArtistProfile) shown(activity)).getArguments().getInt("ARTIST_ID"));
    }

    /** Browse's two-column rows keep the last album of an odd count, alone in its row. */
    @Test
    public void oddCountsKeepTheirLastAlbumAloneInARow() throws Exception {
        MyActivity activity = main();
        // five recently updated albums: three pairs on Browse, below the slider and four top rated
        ListView browse = loaded(activity, R.id.browseListView);
        assertEquals(11, browse.getCount());
        View last = row(browse, 9);
        assertEquals("Golden Hour", text(last, R.id.txtEngFirst));
        assertEquals(View.GONE, last.findViewById(R.id.SecondRow).getVisibility());
        last.findViewById(R.id.FirstRow).performClick();
        assertEquals(5, openedAlbum(activity));
    }

    /**
     * Each screen is reached with the server down and must show the no-connection toast.
     * noConnection resets toasts after each check, so an earlier toast cannot satisfy a later
     * wait.
     */
    @Test
    public void failedServerCallsShowNoInternetConnection() throws Exception {
        ApiServer.setDown(true);
        MyActivity activity = main();
        noConnection(activity);
        for (int entry : new int[] {RELEASES, RECENT, ARTISTS}) {
            drawer(activity, entry);
            noConnection(activity);
        }
        drawer(activity, GENRES);
        shown(activity).getView().findViewById(R.id.Myanmarrock).performClick();
        noConnection(activity);
        search(activity, "rain");
        noConnection(activity);
        // No list can be loaded to reach an artist profile, so one is put in the content frame
        // directly with an artist id argument.
        Bundle args = new Bundle();
        args.putInt("ARTIST_ID", 1);
        FragmentUtils.replace(activity, activity.getSupportFragmentManager(), FragmentArtistProfile.class, args);
        noConnection(activity);
        // The album screen is reached through ALBUM_ID and a new main screen, as in the album
        // test.
        MSystem.ALBUM_ID = 1;
        noConnection(main());
    }

    private static MyActivity main() {
        return TestSupport.mainScreen();
    }

    /**
     * Moves to the drawer entry, then reads the shown fragment so each test starts from the screen
     * that entry puts in the content frame.
     */
    private static void drawer(MyActivity activity, int position) {
        TestSupport.drawer(activity, position);
        shown(activity);
    }

    private static void search(MyActivity activity, String text) {
        EditText field = (EditText) activity.findViewById(R.id.search_field);
        field.setText(text);
        // Calling onEditorAction with the search action acts as the keyboard's search key, which
        // starts the search for the text just set.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void noConnection(MyActivity activity) throws Exception {
        shown(activity);
        TestSupport.waitFor(() -> "No Internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing toasts here is what lets the next noConnection call wait for a new toast rather
        // than match this one.
        ShadowToast.reset();
    }

    /** The list of the screen shown, once its server call has ended. */
    private static ListView loaded(final MyActivity activity, final int listId) throws Exception {
        // Before the fragment has a view, view is null and the wait keeps polling. The screen
        // counts as loaded once its list has an adapter and the shared progress header is GONE.
        TestSupport.waitFor(() -> {
            View view = shown(activity).getView();
            ListView list = view == null ? null : (ListView) view.findViewById(listId);
            return list != null && list.getAdapter() != null
                    && activity.findViewById(R.id.linlaHeaderProgress).getVisibility() == View.GONE;
        });
        return (ListView) shown(activity).getView().findViewById(listId);
    }

    /** The artist list of the current tab, once it holds at least this many artists. */
    private static ListView artistList(final MyActivity activity, final int count) throws Exception {
        // The count is strictly greater because the list's adapter also counts the footer row:
        // with ten artists loaded it reports 11.
        TestSupport.waitFor(() -> list(activity, R.id.artistlistView).getAdapter().getCount() > count);
        return list(activity, R.id.artistlistView);
    }

    /** The genre's album list, once it holds at least this many rows. */
    private static ListView genreList(final MyActivity activity, final int rows) throws Exception {
        // The fragment type is checked first because after going back the content frame may still
        // hold the genre tiles. The header-wrapping adapter counts one row beyond the album rows,
        // hence rows + 1.
        TestSupport.waitFor(() -> shown(activity) instanceof FragmentAlbumGenre
                && list(activity, R.id.listViewAlbumList).getAdapter().getCount() >= rows + 1);
        return list(activity, R.id.listViewAlbumList);
    }

    /**
     * The list is looked up inside the content frame, so a list of the same id elsewhere in the
     * activity is not picked up.
     */
    private static ListView list(MyActivity activity, int listId) {
        shown(activity);
        return (ListView) activity.findViewById(R.id.dynamical_fragment).findViewById(listId);
    }

    /** The row at this list position as the list shows it, scrolled into view. */
    private static View row(ListView list, int position) {
        // setSelection alone does not lay out the list; idling the main looper runs the layout so
        // the row has a view.
        list.setSelection(position);
        shadowOf(list.getContext().getMainLooper()).idle();
        // A ListView keeps children only for visible positions, so the child index is the position
        // minus the first visible position; for example, position 11 with 7 first visible gives
        // child 4.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /**
     * The image counts as loaded once the loader's memory cache holds any key for this URL,
     * whatever size was decoded.
     */
    private static void imageLoaded(final String url) throws Exception {
        TestSupport.waitFor(() -> !MemoryCacheUtils.findCacheKeysForImageUri(url,
                ImageLoader.getInstance().getMemoryCache()).isEmpty());
    }

    /**
     * Valid only when the shown fragment is the album screen; anything else fails the cast, which
     * makes a wrong click fail the test.
     */
    private static int openedAlbum(MyActivity activity) {
        return ((FragmentAlbum) shown(activity)).getArguments().getInt("ALBUM_ID");
    }

    private static Fragment shown(MyActivity activity) {
        return TestSupport.shown(activity);
    }
}
