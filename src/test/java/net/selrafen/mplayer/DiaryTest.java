/*
 * Checks the music diary's Today, Yesterday and Week tabs against tracks and play history written
 * straight into the app database. setUp writes one track's served audio to the external cache
 * folder, then records three plays: one cached today, one remote a day ago, and one three days ago
 * whose file is gone. It then opens the diary from the drawer. PlaybackTest's Player helper runs
 * playback and exposes its source, service binder and database queries. Tests click rows to play
 * them and pick context menu entries to delete a track or open its album, then check the player's
 * source, the database and the cache file.
 */
package net.selrafen.mplayer;

import android.content.ContentValues;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;
import android.widget.TextView;

import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.fragments.FragmentAlbum;
import net.selrafen.mplayer.utils.DatabaseHelper;
import net.selrafen.mplayer.utils.MSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 18: the music diary's Today / Yesterday / Week tabs (FragmentMusicDiary, FragmentHistory). */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
    /**
     * One day in seconds: history_date is stored in Unix seconds, as the division of
     * currentTimeMillis by 1000 shows.
     */
    private static final long DAY = 24 * 3600;
    private PlaybackTest.Player player;
    private MyActivity activity;
    private File cached;

    @Before
    public void setUp() throws Exception {
        player = new PlaybackTest.Player();
        File folder = new File(Environment.getExternalStorageDirectory() + "/SelraFen.net/cache");
        folder.mkdirs();
        // The file name matches the track_fname that played() gives every track.
        cached = new File(folder, "5b1c.mp3");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(PlaybackTest.fetch("https://api.tunes.example/tracks/101"));
        out.close();
        long now = System.currentTimeMillis() / 1000L;
        // The three rows cover the cases the diary handles: a local cached file whose length is
        // the file's real size, a remote location, and a local path that does not exist.
        played(101, "Morning Rain", cached.getPath(), cached.length(), now);
        played(102, "Quiet Street", "https://api.tunes.example/tracks/102?fname=Quiet+Street", 8044, now - DAY);
        played(103, "Paper Boats", folder + "/gone.mp3", 16044, now - 3 * DAY);
        activity = TestSupport.mainScreen();
        TestSupport.drawer(activity, 4);
        player.idle();
    }

    @After
    public void tearDown() {
        player.close();
    }

    @Test
    public void diaryListsEachDayAndItsRowsPlayDeleteOrOpenTheAlbum() throws Exception {
        // tab() waits for the exact row count, so each check runs only once the tab's reload has
        // finished.
        ListView today = tab(0, 1);
        assertEquals("Morning Rain", ((TextView) today.getAdapter().getView(0, null, today).findViewById(R.id.TrkTitle)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.txtTotals)).getText().toString());

        today.performItemClick(null, 0, 0);
        player.idle();
        // The cached track plays from its local path through the local address, with no remote
        // fetch.
        assertEquals("http://127.0.0.1:2323/1&1listener@mplaye&" + cached.getPath(), player.source);

        ListView yesterday = tab(1, 1);
        yesterday.performItemClick(null, 0, 0);
        player.idle();
        // The remote track goes by its location with the cache marker, and playing it makes it the
        // current TRACK_ID.
        assertTrue(player.source, player.source.startsWith(
                "http://127.0.0.1:2323/1&https://api.tunes.example/tracks/102?fname=Quiet+Street&cache&"));
        assertEquals(102, MSystem.TRACK_ID);

        today = tab(0, 3); // played again today: 101 twice, 102 once
        int row = 0;
        // Rows are matched by item id rather than position, since the order of today's three rows
        // is not fixed by this test.
        while (today.getAdapter().getItemId(row) != 101) {
            row++;
        }
        // Menu entry 2 deletes the track: its cache file goes and all its history rows go, leaving
        // only track 102's row today.
        NowPlayingTest.select(today, row, 2);
        TestSupport.waitFor(() -> activity.<ListView>findViewById(R.id.lsHistory).getAdapter().getCount() == 1);
        assertFalse(cached.exists());
        assertEquals(0, player.query("SELECT * FROM mmp3_history WHERE track_id = 101").getCount());

        // The week tab's only row is removed the same way, and the totals line drops to 0.
        NowPlayingTest.select(tab(2, 1), 0, 2); // the week's only row
        TestSupport.waitFor(() -> activity.<ListView>findViewById(R.id.lsHistory).getAdapter().getCount() == 0);
        assertEquals("0", ((TextView) activity.findViewById(R.id.txtTotals)).getText().toString());

        // Menu entry 1 opens the album that the row's track_album_id names, 1 for every track
        // here.
        NowPlayingTest.select(tab(1, 1), 0, 1);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.dynamical_fragment);
        assertEquals(FragmentAlbum.class, shown.getClass());
        assertEquals(1, shown.getArguments().getInt("ALBUM_ID"));
    }

    @Test
    public void aMissingCacheFileIsForgottenAndThePlayingTrackIsNotDeleted() throws Exception {
        // The week's row is the track whose file is gone; playing it shows the toast, removes the
        // track row, and queues nothing on the service.
        ListView week = tab(2, 1);
        week.performItemClick(null, 0, 0);
        assertEquals("Sorry, can't locate the cache file.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, player.query("SELECT * FROM mmp3_track WHERE track_id = 103").getCount());
        assertEquals(0, player.binder.getCurrentPlayInfo().getParcelableArrayList("data_list").size());

        ListView today = tab(0, 1);
        today.performItemClick(null, 0, 0);
        player.idle();
        // Deleting the track that is playing is refused: the file stays and both history rows stay
        // (setUp's and the one this play added).
        NowPlayingTest.select(today, 0, 2);
        assertEquals("Sorry, can't delete the song yet.", ShadowToast.getTextOfLatestToast());
        assertTrue(cached.exists());
        assertEquals(2, player.query("SELECT * FROM mmp3_history WHERE track_id = 101").getCount());
    }

    /**
     * The tab's list is looked up again after every switch because each tab has its own list view
     * under the same id.
     */
    private ListView tab(int index, final int rows) throws Exception {
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        TestSupport.waitFor(() -> {
            ListView list = (ListView) activity.findViewById(R.id.lsHistory);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
        });
        return (ListView) activity.findViewById(R.id.lsHistory);
    }

    /**
     * Writes one track row and one history row for it. All tracks share file name, artist and
     * album 1, so they differ only in id, title, location, size and play date.
     */
    private void played(long id, String title, String location, long size, long date) {
        ContentValues track = new ContentValues();
        track.put("track_id", id);
        track.put("track_fname", "5b1c");
        track.put("track_title", title);
        track.put("track_mtitle", title);
        track.put("Track_length", size);
        track.put("Track_minutes", 3000);
        track.put("track_artists", "Nandar");
        track.put("track_martists", "Nandar");
        track.put("track_album_id", 1);
        track.put("Track_image", "http://media.musicstore.example/albums/1.png");
        track.put("track_location", location);
        DatabaseHelper.getInstance(player.app).getWritableDatabase("").insert("mmp3_track", null, track);
        ContentValues history = new ContentValues();
        history.put("track_id", id);
        history.put("history_date", date);
        DatabaseHelper.getInstance(player.app).getWritableDatabase("").insert("mmp3_history", null, history);
    }
}
