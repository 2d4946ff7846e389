/*
 * Tests PlaybackService end to end inside Robolectric, with one service per test created by
 * Player. Player signs a user in, resets shared statics and the database singleton, and records
 * every data source handed to the media player. Tests change the play list through the binder,
 * send action intents with Player.send and move the clock with advance. They read the outcome from
 * the binder's play info, the SQLite tables, the notification manager, audio focus and the
 * lock-screen client. The first tests also route track streams through the local caching proxy and
 * compare the bytes it serves with those fetched directly.
 */
package net.selrafen.mplayer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.session.MediaSessionLegacyHelper;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.models.Track;
import net.selrafen.mplayer.services.PlaybackService;
import net.selrafen.mplayer.utils.DatabaseHelper;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.MediaButtonReceiver;
import net.selrafen.mplayer.utils.PrefUtils;
import net.selrafen.mplayer.utils.RemoteControlClientCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 (playing) and 15: PlaybackService, its caching StreamProxy, the database rows and the rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Action prefix; send appends names such as PLAY or NEXT to it to form the intent action.
     */
    private static final String PLAY = "net.selrafen.mplayer.services.PlaybackService.action.";
    private Player player;

    @Before
    public void setUp() throws Exception {
        player = new Player();
    }

    @After
    public void tearDown() {
        player.close();
    }

    @Test
    public void albumTrackStreamsThroughTheProxyIsRecordedAndPlaysFromTheCacheNextTime() throws Exception {
        // Setting the static album id before the activity is built makes the activity open album 1
        // at start.
        MSystem.ALBUM_ID = 1;
        final MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        final ListView tracks = (ListView) activity.findViewById(R.id.listAl);
        // Tracks load asynchronously, so the test waits until the list adapter has four rows.
        TestSupport.waitFor(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() == 4);

        // Row 1 plays track 101, whose stream goes through the local proxy with the cache flag, so
        // the proxy both serves the track and saves it.
        tracks.performItemClick(tracks.getAdapter().getView(1, null, tracks), 1, 0);
        player.idle();
        String first = player.source;
        assertTrue(first, first.startsWith("http://127.0.0.1:2323/1&https://api.tunes.example/tracks/101?fname=Morning+Rain&cache&"));
        // The bytes served through the proxy must equal those fetched straight from the remote
        // track.
        byte[] served = fetch("https://api.tunes.example/tracks/101");
        assertArrayEquals(served, fetch(first));

        Cursor row = player.query("SELECT * FROM mmp3_track WHERE track_id = 101");
        assertTrue(row.moveToFirst());
        final File cached = new File(row.getString(row.getColumnIndex("track_location")));
        // The proxy records the track with a file in the cache folder and the served length, then
        // keeps writing; the file is complete only once its length matches.
        assertEquals(Environment.getExternalStorageDirectory() + "/SelraFen.net/cache", cached.getParent());
        assertEquals(served.length, row.getLong(row.getColumnIndex("Track_length")));
        TestSupport.waitFor(() -> cached.length() == served.length);
        assertEquals(1, player.query("SELECT * FROM mmp3_history WHERE track_id = 101").getCount());
        assertEquals("Morning Rain", player.info().<Track>getParcelable("playing_music_item").getTitle());
        activity.findViewById(R.id.imgClearList).performClick(); // stops the track that the tap started
        player.idle();
        assertEquals(0, player.info().getInt("playing_state"));

        // The second tap on the same row finds the complete cached file, so the source names the
        // file path instead of the remote address. History gains a row, while mmp3_track keeps a
        // single row for the track.
        tracks.performItemClick(tracks.getAdapter().getView(1, null, tracks), 1, 0);
        player.idle();
        assertEquals("http://127.0.0.1:2323/1&1listener@mplaye&" + cached.getPath(), player.source);
        assertArrayEquals(served, fetch(player.source));
        assertEquals(2, player.query("SELECT * FROM mmp3_history WHERE track_id = 101").getCount());
        assertEquals(1, player.query("SELECT * FROM mmp3_track").getCount());
    }

    @Test
    public void nextAndPreviousFollowEachPlayMode() throws Exception {
        // Three tracks with ids 101 to 103; play starts in order mode.
        player.binder.setCurrentPlayList(Player.tracks(101, 3));
        player.send("PLAY");
        assertPlaying(0);
        player.send("NEXT");
        player.send("NEXT");
        assertPlaying(2);
        player.send("NEXT"); // in order, a user's next after the last goes to the first
        assertPlaying(0);
        player.send("PREVIOUS"); // and previous from the first to the last
        assertPlaying(2);
        player.finishTrack(); // in order, the last track's end stops
        assertEquals(0, player.info().getInt("playing_state"));
        // PLAY after that end starts the current position, 2, again.
        player.send("PLAY");
        assertPlaying(2);

        player.binder.changePlayMode(); // 0: repeat the current track
        player.finishTrack();
        assertPlaying(2);
        // In repeat-one mode a user's NEXT still moves on, wrapping from 2 to 0.
        player.send("NEXT");
        assertPlaying(0);

        player.binder.changePlayMode(); // 1: loop the list
        // In loop mode the end of a track advances and wraps: from 2 to 0, then from 0 to 1.
        player.send("PREVIOUS");
        assertPlaying(2);
        player.finishTrack();
        assertPlaying(0);
        player.finishTrack();
        assertPlaying(1);

        player.binder.setCurrentPlayList(Player.tracks(104, 2)); // Play all while track 1 plays
        String source = player.source;
        player.send("PAUSE");
        player.send("PLAY"); // resumes track 1, with no new stream
        assertPlaying(1);
        // Resuming keeps the same data source, so no new stream is opened.
        assertEquals(source, player.source);
        // The list was appended to, so the earlier tracks keep positions 0 to 2, and PREVIOUS from
        // position 1 reaches 101.
        player.send("PREVIOUS");
        assertPlaying(0);
    }

    @Test
    public void shuffleNextPicksAnyTrackAndPreviousWalksBack() throws Exception {
        player.binder.setCurrentPlayList(Player.tracks(101, 3));
        player.send("PLAY");
        player.send("NEXT");
        player.send("NEXT");
        assertPlaying(2);
        // From position 2, shuffle's NEXT jumps to a random track, and PREVIOUS then walks back
        // through the tracks played in shuffle, in reverse order.
        player.binder.changePlayShuffleMode();
        player.send("NEXT");
        int first = player.info().getInt("playing_song_position_in_list");
        player.send("NEXT");
        player.send("PREVIOUS");
        assertPlaying(first);
        player.send("PREVIOUS");
        assertPlaying(2);
        player.send("PREVIOUS"); // nothing left to walk back to: any track
        int any = player.info().getInt("playing_song_position_in_list");
        assertTrue(any >= 0 && any < 3);
        assertEquals(2, player.info().getInt("playing_state"));
    }

    @Test
    public void pausePlayPauseStopPlayLastSeekAndTheNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) player.app.getSystemService(Context.NOTIFICATION_SERVICE);
        player.binder.setCurrentPlayList(Player.tracks(101, 3));
        player.binder.seekToSpecifiedPosition(1000); // nothing playing: ignored
        player.send("PLAY");
        // The service posts its notification with id 1; applying its RemoteViews inflates the
        // layout so the text lines can be read.
        Notification shown = shadowOf(notifications).getNotification(1);
        View content = shown.contentView.apply(player.app, new FrameLayout(player.app));
        assertEquals("Track 101", ((TextView) content.findViewById(R.id.notification_base_line_one)).getText().toString());
        assertEquals("Nandar", ((TextView) content.findViewById(R.id.notification_base_line_two)).getText().toString());

        String source = player.source;
        player.send("PAUSE");
        assertEquals(3, player.info().getInt("playing_state"));
        // ACTION_PLAYPAUSE toggles the state, from paused to playing and back.
        player.send("ACTION_PLAYPAUSE");
        assertPlaying(0);
        player.send("ACTION_PLAYPAUSE");
        assertEquals(3, player.info().getInt("playing_state"));
        player.send("PLAY"); // resumes the paused track
        assertPlaying(0);
        assertEquals(source, player.source);

        // Once a track is playing, a seek is honoured and shows as the current position.
        player.binder.seekToSpecifiedPosition(1500);
        player.idle();
        assertEquals(1500, player.info().getInt("current_play_position"));

        player.send("STOP");
        assertEquals(0, player.info().getInt("playing_state"));
        // STOP also cancels the notification.
        assertEquals(null, shadowOf(notifications).getNotification(1));
        // With three tracks, PLAY_LAST here starts position 2.
        player.send("PLAY_LAST");
        assertPlaying(2);
    }

    @Test
    public void serviceStartedAfterTheAppWasKilledTakesTheStoredSignIn() {
        // Clearing the in-memory sign-in leaves only the values the Player constructor saved to
        // preferences, and the service must read those back to play.
        MSystem.USER_UID = null;
        MSystem.USER_ID = null;
        MSystem.USER_KEY = null;
        player.binder.InitDatabaseConnection(); // as the service's onCreate does
        player.binder.setCurrentPlayList(Player.tracks(101, 3));
        player.send("PLAY");
        assertPlaying(0);
    }

    @Test
    public void aSlowAlbumPictureHoldsUpNeitherThePlayNorTheNotification() throws Exception {
        // This loopback socket accepts connections but never answers, so fetching the album
        // picture hangs; PLAY must still return within 5 seconds and the track must play.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ArrayList<Track> tracks = Player.tracks(101, 1);
            tracks.get(0).setAlbumImage("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + silent.getLocalPort() + "/album.png");
            player.binder.setCurrentPlayList(tracks);
            long start = System.currentTimeMillis();
            player.send("PLAY");
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertPlaying(0);
        }
    }

    @Test
    public void playlistIsCappedAt500Tracks() {
        // 480 tracks and then 40 more: lists are appended and anything past 500 is dropped, so
        // only ids 2000 to 2019 are added and position 499 holds 2019.
        player.binder.setCurrentPlayList(Player.tracks(1000, 480));
        player.binder.setCurrentPlayList(Player.tracks(2000, 40));
        ArrayList<Track> list = player.info().getParcelableArrayList("data_list");
        assertEquals(500, list.size());
        assertEquals(2019, list.get(499).getId());
    }

    @Test
    public void historyOlderThanSevenDaysIsCleared() {
        // The rows are aged 8 days plus a minute, 7 days less an hour, and 0. Opening the
        // connection purges the oldest row, which leaves two rows and none older than 8 days.
        long now = System.currentTimeMillis() / 1000L, day = 24 * 3600;
        for (long age : new long[]{8 * day + 60, 7 * day - 3600, 0}) {
            player.query("SELECT 1").close();
            DatabaseHelper.getInstance(player.app).getWritableDatabase("").execSQL(
                    "INSERT INTO mmp3_history (track_id, history_date) VALUES (101, " + (now - age) + ")");
        }
        player.binder.InitDatabaseConnection();
        assertEquals(2, player.query("SELECT * FROM mmp3_history").getCount());
        assertEquals(0, player.query("SELECT * FROM mmp3_history WHERE history_date < " + (now - 8 * day)).getCount());
    }

    @Test
    public void incompleteCacheIsFetchedAgainAndAFailedFetchCachesNothing() throws Exception {
        // Track 102 is recorded with the size of 100 that Player.tracks gives it.
        player.binder.setCurrentPlayList(Player.tracks(102, 1));
        player.send("PLAY");
        Cursor row = player.query("SELECT * FROM mmp3_track WHERE track_id = 102");
        assertTrue(row.moveToFirst());
        File cached = new File(row.getString(row.getColumnIndex("track_location")));
        cached.getParentFile().mkdirs();
        FileOutputStream part = new FileOutputStream(cached);
        part.write(new byte[99]); // the recorded size is 100
        part.close();

        // An incomplete cache file is fetched again through the proxy with the cache flag, instead
        // of being played from the file.
        player.send("PLAY_LAST");
        assertTrue(player.source, player.source.endsWith("&cache&1listener@mplaye&" + cached.getName()));
        // With the API server down, the proxy answers 502 and leaves the partial file as it was,
        // with no second file beside it.
        apistub.ApiServer.setDown(true);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(player.source).openConnection();
            assertEquals(502, connection.getResponseCode());
        } finally {
            apistub.ApiServer.setDown(false);
        }
        assertEquals(99, cached.length());
        assertEquals(1, cached.getParentFile().list().length);
        // A missing cache file is likewise fetched again.
        cached.delete();
        player.send("PLAY_LAST");
        assertTrue(player.source.endsWith("&cache&1listener@mplaye&" + cached.getName()));
    }

    @Test
    public void mediaButtonsAndUnpluggedHeadphonesReachTheService() {
        player.binder.setCurrentPlayList(Player.tracks(101, 3));
        player.send("PLAY");
        // Unplugging the headphones pauses playback.
        player.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        player.idle();
        assertEquals(3, player.info().getInt("playing_state"));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying(0);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(1);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(0);
        key(KeyEvent.KEYCODE_MEDIA_STOP); // sent as a pause
        assertEquals(3, player.info().getInt("playing_state"));
        // The headset hook toggles the state, here from paused back to playing.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertPlaying(0);
        // Only key-down events are acted on, so a key-up PAUSE leaves the track playing.
        player.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        player.idle();
        assertPlaying(0);
    }

    @Test
    public void losingAudioFocusPausesOrQuietensAndRegainingItResumes() throws Exception {
        AudioManager audio = (AudioManager) player.app.getSystemService(Context.AUDIO_SERVICE);
        player.binder.setCurrentPlayList(Player.tracks(101, 3));
        // Preparation takes 100 ms, so commands sent right after PLAY arrive while the player is
        // still preparing.
        player.prepareMillis = 100;
        player.send("PLAY");
        player.binder.seekToSpecifiedPosition(1000); // still preparing: ignored
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // while the track prepares
        // Paused by a focus loss during preparation, the track does not start: the position is
        // still 0 after 500 ms.
        player.advance(500);
        assertEquals(0, player.info().getInt("current_play_position"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // starts the prepared track
        player.advance(500);
        // 500 ms of play followed by 1000 ms paused by a transient loss leaves the position at
        // 500; regaining focus resumes, and 1000 ms more gives 1500.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        player.advance(1000);
        assertEquals(500, player.info().getInt("current_play_position"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        player.advance(1000);
        assertEquals(1500, player.info().getInt("current_play_position"));

        // Read through reflection so that the volume and playing state can be checked directly.
        MediaPlayer media = (MediaPlayer) TestSupport.field(player.service.get(), "mMediaPlayer");
        // A loss that allows ducking keeps playing at volume 0.1, and gaining focus restores 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(media.isPlaying());
        assertEquals(0.1f, shadowOf(media).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(media).getLeftVolume(), 0);

        player.send("PAUSE"); // regaining focus does not undo the user's pause
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(media.isPlaying());
        player.send("STOP");
        // STOP abandons audio focus with the same listener that requested it.
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void lockScreenShowsTheTrackAndItsButtonsReachTheService() throws Exception {
        ArrayList<Track> tracks = Player.tracks(101, 3);
        // An album picture lets the client receive artwork.
        tracks.get(0).setAlbumImage("http://media.musicstore.example/albums/1.png");
        player.binder.setCurrentPlayList(tracks);
        player.send("PLAY");
        RemoteControlClient client = ((RemoteControlClientCompat) TestSupport.field(player.service.get(), "mRemoteControlClientCompat"))
                .getActualRemoteControlClient();
        // The client's media session is the one the legacy helper registered for its media button
        // intent, and that intent targets MediaButtonReceiver.
        assertSame(client.getMediaSession(), MediaSessionLegacyHelper.getHelper(player.app).getSession(client.getRcMediaIntent()));
        assertEquals(new ComponentName(player.app, MediaButtonReceiver.class),
                shadowOf(client.getRcMediaIntent()).getSavedIntent().getComponent());
        MediaMetadata shown = (MediaMetadata) TestSupport.field(client, "mMediaMetadata");
        // Title and artist are set at once, but the bitmap is loaded later, so the test waits for
        // it.
        assertEquals("Track 101", shown.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Nandar", shown.getString(MediaMetadata.METADATA_KEY_ARTIST));
        TestSupport.waitFor(() -> ((MediaMetadata) TestSupport.field(client, "mMediaMetadata"))
                .getBitmap(MediaMetadata.METADATA_KEY_ART) != null); // the album picture follows
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) TestSupport.field(client, "mSessionPlaybackState")).getState());

        lockScreenKey(client, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(3, player.info().getInt("playing_state"));
        // A paused service reports STATE_STOPPED to the lock screen.
        assertEquals(PlaybackState.STATE_STOPPED, ((PlaybackState) TestSupport.field(client, "mSessionPlaybackState")).getState());
        lockScreenKey(client, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(1);
        assertEquals("Track 102", ((MediaMetadata) TestSupport.field(client, "mMediaMetadata")).getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) TestSupport.field(client, "mSessionPlaybackState")).getState());
    }

    /** What the system does with a lock-screen button: fills the key into the client's media button intent. */
    private void lockScreenKey(RemoteControlClient client, int code) throws Exception {
        // The PendingIntent is sent with a fill-in intent carrying the key event, and idling runs
        // the receiver and the service.
        client.getRcMediaIntent().send(player.app, 0,
                new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        player.idle();
    }

    private void key(int code) {
        player.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        player.idle();
    }

    private void assertPlaying(int position) {
        // Expects state 2 (playing) at the given position; the id check assumes a list built by
        // tracks(101, n), where position p holds id 101 + p.
        Bundle info = player.info();
        assertEquals(2, info.getInt("playing_state"));
        assertEquals(position, info.getInt("playing_song_position_in_list"));
        assertEquals(101 + position, info.<Track>getParcelable("playing_music_item").getId());
    }

    static byte[] fetch(String url) throws Exception {
        // Reads the whole body in 8 KB chunks; getInputStream throws on an error status, so a
        // failing fetch fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        return body.toByteArray();
    }

    /**
     * The host's part around PlaybackService: a signed-in user's settings, the service made by a
     * controller and handed to bindService, the startService intents delivered to it, and a media
     * player stand-in that knows every data source and remembers the last one.
     */
    static final class Player {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<PlaybackService> service;
        /**
         * The binder returned by onBind; tests call its play list, mode and seek methods directly.
         */
        final PlaybackService.MusicPlaybackLocalBinder binder;
        /**
         * The last data source given to the media player, written from the media-info callback; it
         * is volatile so that readers on other threads see the latest value.
         */
        volatile String source;
        /**
         * The preparation delay passed to each MediaInfo; 0 prepares at once.
         */
        int prepareMillis;
        /**
         * Gives each startCommand a new start id.
         */
        private int startId;

        Player() throws Exception {
            // The local API server must be running before the service fetches anything.
            TestSupport.startServer();
            // MSystem fields are static and outlive a test, so each one is reset here.
            MSystem.ALBUM_ID = 0;
            MSystem.TRACK_ID = 0;
            MSystem.SYS_STATUS = "";
            MSystem.mlanguage = "English";
            MSystem.USER_UID = null;
            // Saving to preferences and setting the matching statics signs the user in for code
            // that reads either source.
            PrefUtils.saveToPrefs(app, "PREFS_LOGIN_KEY", "MK000003E95EC1A7D2");
            PrefUtils.saveToPrefs(app, "PREFS_LOGIN_USERNAME", "listener@mplayer.example");
            PrefUtils.saveToPrefs(app, "PREFS_LOGIN_USERID", "1001");
            MSystem.USER_KEY = "MK000003E95EC1A7D2";
            MSystem.USER_ID = "listener@mplayer.example";
            // the helper is a process singleton holding the first context; each test has a new one
            Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // DataSource keeps its string in a private field, and reading it lets the info
            // provider record each URI or path.
            final Field name = DataSource.class.getDeclaredField("dataSource");
            name.setAccessible(true);
            ShadowMediaPlayer.setMediaInfoProvider(ds -> {
                try {
                    source = (String) name.get(ds);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                // Every source reports a 3000 ms duration and the configured preparation delay.
                return new ShadowMediaPlayer.MediaInfo(3000, prepareMillis);
            });
            service = Robolectric.buildService(PlaybackService.class).create();
            // The binding is done by hand from the created service, and the same binder is
            // registered so that an activity's bindService receives it.
            binder = (PlaybackService.MusicPlaybackLocalBinder) service.get().onBind(new Intent(app, PlaybackService.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), binder);
        }

        /** Runs the main looper and hands every startService intent to the service, until both are quiet. */
        void idle() {
            Intent intent;
            do {
                // Handling an intent can post looper work that starts further services, so the
                // loop repeats until no intent is left.
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedService();
                if (intent != null) {
                    service.withIntent(intent).startCommand(0, ++startId);
                }
            } while (intent != null);
        }

        void send(String action) {
            // The intent is delivered directly and then idled, so any follow-up intents and posted
            // work run.
            service.withIntent(new Intent(PLAY + action)).startCommand(0, ++startId);
            idle();
        }

        Bundle info() {
            return binder.getCurrentPlayInfo();
        }

        Cursor query(String sql) {
            // Opened through the same singleton the service uses, so the tests see its rows.
            return DatabaseHelper.getInstance(app).getReadableDatabase("").rawQuery(sql, null);
        }

        static ArrayList<Track> tracks(int first, int count) {
            ArrayList<Track> list = new ArrayList<Track>();
            for (int id = first; id < first + count; id++) {
                Track t = new Track();
                t.setId(id);
                t.setTitle("Track " + id);
                t.setDisplayName("Track " + id);
                t.setArtist("Nandar");
                // The album id is id / 100, so track 101 belongs to album 1; every track lasts
                // 3000 ms and is recorded as 100 bytes.
                t.setAlbum_id(id / 100);
                t.setData("https://api.tunes.example/tracks/" + id + "?fname=Track");
                t.setDuration(3000);
                t.setSize(100);
                list.add(t);
            }
            return list;
        }

        /** Lets the clock run. */
        void advance(long millis) {
            // idleFor moves the clock forward and runs the tasks that fall due, such as progress
            // updates and the end of a track.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            idle();
        }

        /** Lets the playing track run to its end. */
        void finishTrack() {
            // 3100 ms is past the 3000 ms length that each track reports.
            advance(3100);
        }

        void close() {
            // Draining the looper first runs any callbacks still queued while the service is
            // alive.
            shadowOf(Looper.getMainLooper()).idle();
            service.destroy();
        }
    }
}
