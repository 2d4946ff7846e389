/*
 * Checks StatusActivity and UpgradeActivity. StatusActivity shows title, description and icon
 * chosen by MSystem.SYS_STATUS, and runs a thread that finishes the screen after about 5 s only
 * when the intent carries Exit me. UpgradeActivity shows a fixed notice. The private field named
 * thread is read by reflection, so the tests can join it instead of sleeping blindly.
 */
package net.selrafen.mplayer;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.selrafen.mplayer.activities.StatusActivity;
import net.selrafen.mplayer.activities.UpgradeActivity;
import net.selrafen.mplayer.utils.MSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the status screen for "M", "U" and "D", closing after 5 s when asked; the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    @Test
    public void maintenanceScreenShowsAndClosesAfterFiveSeconds() throws Exception {
        StatusActivity activity = start("M", true);
        assertScreen(activity, R.string.msmStatTitle, R.string.msmStatDesc, R.drawable.ic_maintenance);
        long begun = System.currentTimeMillis();
        // The join is capped at 10 s so that a thread that never ends fails the checks instead of
        // hanging. The 4500 ms floor leaves slack below the 5 s delay.
        Thread wait = ReflectionHelpers.getField(activity, "thread");
        wait.join(10000);
        assertTrue(System.currentTimeMillis() - begun >= 4500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeAndNoConnectionScreensShowTheirOwnTextAndStayUnlessAsked() throws Exception {
        assertScreen(start("U", true), R.string.msuStatTitle, R.string.msuStatDesc, R.drawable.ic_upgrade);
        StatusActivity activity = start("D", false);
        assertScreen(activity, R.string.msdStatTitle, R.string.msdStatDesc, R.drawable.ic_down);
        Thread wait = ReflectionHelpers.getField(activity, "thread");
        // Notifying on the thread object and joining for 50 ms repeats until the thread ends, so
        // the full delay need not pass. Without Exit me the activity must still be open
        // afterwards.
        while (wait.isAlive()) {
            synchronized (wait) {
                wait.notifyAll();
            }
            wait.join(50);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void upgradeActivityShowsTheUpgradeNotice() {
        Activity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        ViewGroup screen = (ViewGroup) shadowOf(activity).getContentView();
        // Children are read by position: 0 must be the icon and 1 the title, so reordering that
        // layout breaks this check.
        assertEquals(R.drawable.ic_upgrade, shadowOf(((ImageView) screen.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.msuStatTitle), ((TextView) screen.getChildAt(1)).getText().toString());
    }

    private static StatusActivity start(String status, boolean exit) {
        // Set before the activity is built, because the screen reads it during setup.
        MSystem.SYS_STATUS = status;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class);
        if (exit) {
            intent.putExtra("Exit me", true);
        }
        return Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
    }

    private static void assertScreen(Activity activity, int title, int desc, int icon) {
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.mstitle)).getText().toString());
        assertEquals(activity.getString(desc), ((TextView) activity.findViewById(R.id.msdesc)).getText().toString());
        // getCreatedFromResId compares which drawable resource the ImageView was given, not its
        // pixels.
        assertEquals(icon, shadowOf(((ImageView) activity.findViewById(R.id.msicon)).getDrawable())
                .getCreatedFromResId());
    }
}
