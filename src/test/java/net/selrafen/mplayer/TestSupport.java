package net.selrafen.mplayer;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TabHost;

import net.selrafen.mplayer.services.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Starts the API server stand-in, and runs the main looper while the app's background tasks work. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void startServer() {
        apistub.ApiServer.start();
    }

    /** Hands the fragments that bind PlaybackService a running service's binder, as the host would. */
    public static void bindPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                Robolectric.buildService(PlaybackService.class).create().get().onBind(null));
    }

    /** Idles the main looper until the condition holds, or fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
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
