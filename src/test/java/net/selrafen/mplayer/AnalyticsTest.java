/*
 * Gets the MPlayer instance Robolectric builds from the manifest and calls getTracker twice for
 * each TrackerName.
 */
package net.selrafen.mplayer;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Job 21: one analytics tracker for each TrackerName, the same one when asked again. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void getTrackerMakesOneTrackerPerNameAndHandsItBackAfter() {
        MPlayer app = (MPlayer) RuntimeEnvironment.getApplication();
        Tracker own = app.getTracker(MPlayer.TrackerName.APP_TRACKER);
        Tracker global = app.getTracker(MPlayer.TrackerName.GLOBAL_TRACKER);

        // &tid is the analytics field holding a tracker's property id; each name must carry its
        // own configured value.
        assertEquals("UA-XXXXXXXX-X", own.get("&tid"));
        assertEquals("UA-00000000-1", global.get("&tid"));
        // assertSame checks identity, not equality, so a getTracker that built a fresh tracker on
        // each call would fail here.
        assertSame(own, app.getTracker(MPlayer.TrackerName.APP_TRACKER));
        assertSame(global, app.getTracker(MPlayer.TrackerName.GLOBAL_TRACKER));
    }
}
