/*
 * Shared helpers for the Robolectric tests. They start the API server, open MyActivity and its
 * drawer entries, and give fragments a PlaybackService binder. Most helpers work through
 * AsyncTask.SERIAL_EXECUTOR, where the app queues its background work. A marker task submitted
 * there completes only after everything queued before it, so waiting on it drains earlier work; a
 * task that blocks holds back everything queued after it. The main looper is idled separately,
 * because results that background tasks post back run only when it is.
 */
package net.selrafen.mplayer;

import android.app.Application;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;

import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.services.PlaybackService;
import net.selrafen.mplayer.utils.MSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the API server stand-in, opens the main screen and its drawer entries, and runs the main
 * looper while the app's background tasks work.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the API server stand-in once the loads that earlier tests queued have ended: the
     * catalogue loaders set the sign-in statics from their own test's preferences.
     */
    public static void startServer() {
        // An empty task queued behind earlier ones. get returns once all of them have run, or
        // fails the test after 20 s.
        FutureTask<Void> queued = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        try {
            queued.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        apistub.ApiServer.start();
    }

    /** The main screen's start for the screen tests: server up, no push album, English, service bound. */
    public static void prepareMainScreen() {
        // Same order as in startServer: the statics below are set after queued loaders finish, so
        // those loaders cannot overwrite them.
        startServer();
        MSystem.ALBUM_ID = 0;
        MSystem.mlanguage = "English";
        bindPlaybackService();
    }

    public static MyActivity mainScreen() {
        return Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    /** The main screen over a player that plays tracks 101 to 103 from the first. */
    static MyActivity mainScreenPlaying(PlaybackTest.Player player) {
        // The playlist is set on the player's binder and started before MyActivity exists, so the
        // main screen opens onto running playback.
        player.binder.setCurrentPlayList(PlaybackTest.Player.tracks(101, 3));
        player.send("PLAY");
        return mainScreen();
    }

    /** Taps the drawer entry at this position. */
    public static void drawer(MyActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        // getView with a null convertView builds the row view that the click needs; position also
        // serves as the row id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    /** The fragment the main screen shows, once the main looper is idle. */
    public static Fragment shown(MyActivity activity) {
        // Fragment transactions commit through the main looper, so it is idled before the lookup.
        shadowOf(activity.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.dynamical_fragment);
    }

    /** Hands the fragments that bind PlaybackService a running service's binder, as the host would. */
    public static void bindPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        // Each call creates a new PlaybackService and registers its binder for that component.
        // Later bindService calls to it receive this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                Robolectric.buildService(PlaybackService.class).create().get().onBind(null));
    }

    /** Holds back the app's background tasks until the latch is counted down. */
    public static CountDownLatch holdTasks() {
        final CountDownLatch hold = new CountDownLatch(1);
        // Occupies the single serial executor, so tasks queued after it wait until countDown. If
        // the wait is interrupted, the flag is restored and the executor frees early.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Lets every background task, and what each starts after it, end. */
    public static void settle() throws Exception {
        // Three rounds cover a task whose result, posted to the main looper, queues another task.
        // Each round drains the executor, waiting without a time limit, then runs what was posted.
        // Chains deeper than three are not waited for.
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marker = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A private field's value. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Idles the main looper until the condition holds, or fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check lets main-thread callbacks run, and the 20 ms sleep gives
            // background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Lets Android's own TabHost run in place of Robolectric's, which never fills a TabWidget. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** Android's own TabSpec, to go with RealTabHost. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
