/*
 * Exercises the now-playing fragment and its queue against a real PlaybackService driven by
 * PlaybackTest.Player, which delivers start intents and moves the main-looper clock. Each test
 * starts with the main screen already playing a three-track list and taps the now-playing bar to
 * open the player. The test then reads the service's state back through player.info(). The helpers
 * click a view and then run the player until it is quiet, so each assertion sees the service's
 * reply already rendered.
 */
package net.selrafen.mplayer;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.fragments.FragmentAlbum;
import net.selrafen.mplayer.models.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the now-playing screen (playbackFragment) and its play queue (FragmentTracks). */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private PlaybackTest.Player player;
    private MyActivity activity;

    @Before
    public void setUp() throws Exception {
        // The player must exist before the activity, because mainScreenPlaying binds it and starts
        // playback.
        player = new PlaybackTest.Player();
        activity = TestSupport.mainScreenPlaying(player);
        activity.findViewById(R.id.frame_now_playing).performClick();
        player.idle();
    }

    @After
    public void tearDown() {
        player.close();
    }

    @Test
    public void nowPlayingShowsTheTrackFollowsProgressAndDrivesTheService() {
        assertEquals("Track 101", text(R.id.tv_songtitle));
        assertEquals("Nandar", text(R.id.tv_songartist));
        // Tracks made by Player.tracks last 3000 ms, which shows as 0:03.
        assertEquals("0:03", text(R.id.tv_total_time));
        assertEquals(R.drawable.btn_pause_selector, icon(R.id.ib_play_or_pause));

        // After 1200 ms the clock reads 0:01 (whole seconds, truncated), and the bar is at least a
        // third of the way along, since 1200/3000 is 0.4.
        player.advance(1200);
        SeekBar progress = (SeekBar) activity.findViewById(R.id.sb_song_progress);
        assertEquals("0:01", text(R.id.tv_current_time));
        assertTrue(progress.getProgress() >= progress.getMax() / 3);

        progress.setProgress(progress.getMax() * 2 / 3);
        // setProgress alone does not seek; the seek is sent when the user's drag ends, so the
        // stop-tracking callback is called directly.
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        // Seeking to two thirds puts playback at 2000 ms; 500 ms more gives 2500 ms, which shows
        // as 0:02.
        player.advance(500);
        assertEquals("0:02", text(R.id.tv_current_time));

        // The states read back are 3 for paused and 2 for playing, and the button shows the play
        // selector while paused.
        click(R.id.ib_play_or_pause);
        assertEquals(3, player.info().getInt("playing_state"));
        assertEquals(R.drawable.btn_play_selector, icon(R.id.ib_play_or_pause));
        click(R.id.ib_play_or_pause);
        assertEquals(2, player.info().getInt("playing_state"));

        click(R.id.ib_play_next);
        assertEquals("Track 102", text(R.id.tv_songtitle));
        click(R.id.ib_play_previous);
        assertEquals("Track 101", text(R.id.tv_songtitle));

        click(R.id.ib_play_repeat);
        assertEquals(R.drawable.btn_playback_repeat_selector, icon(R.id.ib_play_repeat));
        click(R.id.ib_play_shuffle);
        assertEquals(R.drawable.btn_playback_shuffle_selector, icon(R.id.ib_play_shuffle));

        // Track 101 belongs to album 101 / 100 = 1, so the cover opens album 1.
        click(R.id.ib_img);
        assertEquals(FragmentAlbum.class, shown().getClass());
        assertEquals(1, shown().getArguments().getInt("ALBUM_ID"));
    }

    @Test
    public void reopenedNowPlayingShowsThePlaybackTimeNotTheQueuePosition() {
        // After pausing at 1200 ms, leaving the player and coming back must still show 0:01.
        player.advance(1200);
        click(R.id.ib_play_or_pause);
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.frame_now_playing).performClick();
        player.idle();
        assertEquals("0:01", text(R.id.tv_current_time));
    }

    @Test
    public void playQueuePlaysRemovesOrOpensATracksAlbum() {
        click(R.id.settings);
        ListView queue = (ListView) activity.findViewById(R.id.lstCurrent);
        // The settings button opened the queue, which lists the three tracks.
        assertEquals(3 + 1, queue.getAdapter().getCount()); // with its footer

        // Row 1 is the second track, id 102; clicking it makes that track the playing item.
        queue.performItemClick(queue.getAdapter().getView(1, null, queue), 1, 0);
        player.idle();
        assertEquals(102, player.info().<Track>getParcelable("playing_music_item").getId());

        // Menu item 2 removes a track, and item 1 opens the track's album.
        select(queue, 1, 2); // removing the playing track is refused
        player.idle();
        assertEquals(3, player.info().getParcelableArrayList("data_list").size());
        select(queue, 2, 2); // the one after the playing track
        assertEquals("2", text(R.id.lblTotal));
        // Removing a track before the playing one moves the playing position down, here from 1 to
        // 0, so the single remaining entry, 102, is still the one indexed as playing.
        select(queue, 0, 2); // the one before it
        player.idle();
        assertEquals("1", text(R.id.lblTotal));
        ArrayList<Track> list = player.info().getParcelableArrayList("data_list");
        assertEquals(1, list.size());
        assertEquals(102, list.get(player.info().getInt("playing_song_position_in_list")).getId());
        // Pause and then play must resume at the updated position, not the old one.
        click(R.id.ib_play_or_pause);
        click(R.id.ib_play_or_pause); // resumes the track at the moved position
        assertEquals(2, player.info().getInt("playing_state"));
        assertEquals(102, player.info().<Track>getParcelable("playing_music_item").getId());

        // Item 1 on the only row opens album 1, the album of track 102.
        select(queue, 0, 1);
        assertEquals(FragmentAlbum.class, shown().getClass());
        assertEquals(1, shown().getArguments().getInt("ALBUM_ID"));
    }

    /** Long-presses a list row and picks an item of its context menu, as the user does. */
    static void select(ListView list, int position, int item) {
        // A ListView only creates its child rows during layout, so it is measured and laid out at
        // 480x800 before getChildAt can return a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible row, so the adapter position is offset by
        // it.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        // The long press shows a context dialog; clicking its item and idling delivers the choice
        // to the fragment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return TestSupport.shown(activity);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click lets the service handle the command and lets the UI take its
        // update.
        player.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Compares the resource that the button's current drawable was created from.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
