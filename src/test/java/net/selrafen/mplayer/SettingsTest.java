/*
 * Checks the settings screen, opened as drawer entry 6 over a player that is already playing
 * tracks 101 to 103. Rows of the preference list are clicked by position: row 0 clears the
 * playlist, row 1 asks before deleting the cache and the stored tracks, and rows 3 to 5 each start
 * a VIEW intent. Results are read back through PlaybackTest.Player, which queries the app database
 * and the playback service's info bundle. Each test creates its own player and closes it
 * afterwards.
 */
package net.selrafen.mplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.preference.PreferenceFragment;
import android.widget.ListView;

import net.selrafen.mplayer.activities.MyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: Settings (FragmentPreferences). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PlaybackTest.Player player;
    private MyActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        player = new PlaybackTest.Player();
        activity = TestSupport.mainScreenPlaying(player);
        TestSupport.drawer(activity, 6);
        // Lets the drawer's fragment change finish, so that the settings ListView exists before it
        // is looked up by android.R.id.list.
        player.idle();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    @After
    public void tearDown() {
        player.close();
    }

    @Test
    public void settingsShowVersionClearListDeleteDataAfterConfirmationAndOpenLinks() throws Exception {
        PreferenceFragment settings = (PreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dynamical_fragment);
        assertEquals("5-1.3", settings.findPreference("app_version").getSummary().toString());

        // Both files are set up so the delete can be observed. The cache folder must vanish, while
        // the database file stays and is only emptied.
        File database = activity.getDatabasePath("selrafen.db");
        File cache = new File(Environment.getExternalStorageDirectory() + "/SelraFen.net/cache");
        cache.mkdirs();
        assertTrue(new File(cache, "old.mp3").createNewFile());
        // One stored track row is the baseline that a confirmed delete must take to 0.
        assertEquals(1, player.query("SELECT * FROM mmp3_track").getCount());

        click(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you absolutely sure?", shadowOf(confirm).getMessage().toString());
        // Cancelling must change nothing: the cache and the track row both remain.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        player.idle();
        assertTrue(cache.exists());
        assertEquals(1, player.query("SELECT * FROM mmp3_track").getCount());

        click(1);
        // A fresh click opens a new dialog. Confirming removes the cache, empties mmp3_track, and
        // leaves the player with an empty list and playing_state 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        player.idle();
        assertFalse(cache.exists());
        assertTrue(database.exists());
        assertEquals(0, player.query("SELECT * FROM mmp3_track").getCount());
        assertEquals(0, player.info().getParcelableArrayList("data_list").size());
        assertEquals(0, player.info().getInt("playing_state"));

        String[] links = {"http://www.music-app.example/legal/termsmobile",
                "http://www.music-app.example/legal/privacymobile", "http://www.music-app.example/en/helpme/index"};
        // Rows 3, 4 and 5 map in order to the terms, privacy and help pages. Row 2 is never
        // clicked.
        for (int i = 0; i < links.length; i++) {
            click(3 + i);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }
    }

    @Test
    public void clearPlaylistStopsWhatPlays() {
        click(0);
        assertEquals(0, player.info().getParcelableArrayList("data_list").size());
        assertEquals(0, player.info().getInt("playing_state"));
        player.send("NEXT"); // no list: ignored
        assertEquals(0, player.info().getInt("playing_state"));

        // Reopening the settings while nothing plays, and only then starting a track, checks that
        // clearing also stops playback that began after the screen opened.
        TestSupport.drawer(activity, 6); // opened while nothing plays, then a track starts
        player.idle();
        list = (ListView) activity.findViewById(android.R.id.list);
        player.binder.setCurrentPlayList(PlaybackTest.Player.tracks(101, 3));
        player.send("PLAY");
        click(0);
        assertEquals(0, player.info().getInt("playing_state"));
    }

    private void click(int row) {
        // getView with a null convertView builds the row view that performItemClick needs. Idling
        // afterwards lets dialogs and service work started by the click run.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        player.idle();
    }
}
