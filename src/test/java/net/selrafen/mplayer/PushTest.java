/*
 * Follows one push message end to end under Robolectric. The broadcast reaches GcmIntentService,
 * whose worker posts notification 1. Sending that notification's content intent starts
 * LauncherActivity, which copies the album id into MSystem.ALBUM_ID and then starts MyActivity.
 * Robolectric only records started services and activities, so each hop is pulled from the shadows
 * and built by hand.
 */
package net.selrafen.mplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import net.selrafen.mplayer.activities.LauncherActivity;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.fragments.FragmentAlbum;
import net.selrafen.mplayer.services.GcmIntentService;
import net.selrafen.mplayer.utils.FragmentUtils;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: a push message becomes a notification, and tapping it opens its album. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        MSystem.ALBUM_ID = 0;
        MSystem.SYS_LGSRC = "";
        // Registers a running PlaybackService binder so that the screens opened at the end can
        // bind to it.
        TestSupport.bindPlaybackService();
    }

    @Test
    public void pushMessageNotifiesAndTappingItOpensTheAlbum() throws Exception {
        TestSupport.startServer();
        // The saved account keys let the launcher take the returning-user path after the tap,
        // instead of stopping at its sign-in form.
        signedIn();
        // The extras are what the notification shows (title and subtitle) and what the tap opens.
        // albumID travels as the string "1" and is later checked as the int 1.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("title", "New album").putExtra("subtitle", "Morning Rain is out")
                .putExtra("albumID", "1").putExtra("albumURL", "http://media.musicstore.example/albums/1.png");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        // startService is only recorded, so the intent is taken from the shadow and the service is
        // built and started by hand.
        Intent toService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), toService.getComponent().getClassName());
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, toService).create().get();
        service.onStartCommand(toService, 0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        hurryWorker(nm);
        // 1 is the id the service posts under. The title and text must match the push extras
        // unchanged.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("New album", shadowOf(n).getContentTitle().toString());
        assertEquals("Morning Rain is out", shadowOf(n).getContentText().toString());

        // Sending the content intent only records a start of LauncherActivity, so the activity is
        // built from that intent next.
        n.contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), tapped.getComponent().getClassName());
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, tapped).setup().get();
        assertEquals(1, MSystem.ALBUM_ID);
        // The launcher finishes asynchronously, so waitFor idles the main looper until isFinishing
        // turns true.
        TestSupport.waitFor(() -> launcher.isFinishing());

        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), main.getComponent().getClassName());
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, main).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(FragmentUtils.FRAGMENT_TAG);
        // MyActivity must show FragmentAlbum with the id in its arguments, and must already have
        // set the static back to 0.
        assertTrue(shown instanceof FragmentAlbum);
        assertEquals(1, shown.getArguments().getInt("ALBUM_ID"));
        assertEquals(0, MSystem.ALBUM_ID);
    }

    private void signedIn() {
        PrefUtils.saveToPrefs(app, "PREFS_LOGIN_KEY", "MK000003E9");
        PrefUtils.saveToPrefs(app, "PREFS_LOGIN_USERNAME", "listener@mplayer.example");
        PrefUtils.saveToPrefs(app, "PREFS_LOCATION", "EN");
        PrefUtils.saveToPrefs(app, "PREFS_LGSOURCE", "MP");
    }

    /**
     * The service waits 5 x 5 s on its worker thread before it posts; each interrupt ends one of
     * those sleeps (the service goes on after an interrupt), so the test needn't wait 25 s.
     */
    private static void hurryWorker(NotificationManager nm) throws Exception {
        // 40 s is well above the 25 s that the five sleeps take when no interrupt lands.
        long end = System.currentTimeMillis() + 40000;
        while (shadowOf(nm).getNotification(1) == null) {
            // Every live thread is scanned, because the worker is created inside the service and
            // no handle to it is held here.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                StackTraceElement[] stack = t.getStackTrace();
                int i = 0;
                // Skips frames of Thread itself, such as sleep or getStackTrace, so that stack[i]
                // is the first frame of the code that called them.
                while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) {
                    i++;
                }
                // i > 0 limits this to a thread parked in a Thread method called straight from
                // onHandleIntent, that is the worker inside one of its sleeps.
                if (i > 0 && i < stack.length && stack[i].getMethodName().equals("onHandleIntent")) {
                    t.interrupt();
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no notification");
            }
            // Gives the woken worker time to reach its next sleep, or to post, before the next
            // scan.
            Thread.sleep(20);
        }
    }
}
