/*
 * Exercises Facebook sign-in on the launcher activity. signInWith opens the SDK's active session
 * directly with a prepared token. The app then makes its Graph and account calls, and the tests
 * check the saved preferences, the started main activity, or that the form stays usable. A
 * returning Facebook user whose login is cancelled falls back to the form with the saved key
 * cleared. AndroidHttps installs a process-wide URL handler so the SDK's Graph requests run on the
 * JVM's HTTPS connection.
 */
package net.selrafen.mplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import net.selrafen.mplayer.activities.LauncherActivity;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: Facebook sign-in, through the served SDK's session, to the app's own sign-in calls. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    // the token the stand-in's catalogue gives the account of Facebook user 100000000001003
    private static final String TOKEN = "EAAFBSTANDIN1003aFacebookLoginTokenForAyeChanOnTheStandIn0001";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * install() is safe to call again; closing the session first clears one left by any earlier
     * test. The static login fields are reset because they outlive a test in the same process.
     */
    @Before
    public void reset() throws Exception {
        AndroidHttps.install();
        closeSession();
        MSystem.SYS_LOCATION = "EN";
        MSystem.SYS_LGSRC = "";
    }

    /** The SDK's active session and its token cache outlive a test: closed before and after each. */
    @After
    public void closeSession() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        // Idling runs the main-thread callbacks queued by closing the session before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void facebookTokenSignsInThroughTheAccountCallsAndOpensMain() throws Exception {
        final LauncherActivity activity = signInWith(TOKEN);
        // The launcher finishes only after the account calls succeed and the main activity is
        // started, so waiting on it waits for the whole sign-in.
        TestSupport.waitFor(() -> activity.isFinishing());

        assertEquals(MyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("FB", MSystem.SYS_LGSRC);
        assertEquals("FB", PrefUtils.getFromPrefs(app, "PREFS_LGSOURCE", ""));
        // The saved username is the Facebook user id, and the saved user id is the app account's
        // own id.
        assertEquals("100000000001003", PrefUtils.getFromPrefs(app, "PREFS_LOGIN_USERNAME", ""));
        assertEquals("1003", PrefUtils.getFromPrefs(app, "PREFS_LOGIN_USERID", ""));
    }

    @Test
    public void unknownFacebookUserLetsTheFormBeUsedAgain() throws Exception {
        // Changing the id part of the token leaves no account behind it, so the sign-in calls
        // fail.
        LauncherActivity activity = signInWith(TOKEN.replace("1003", "9999"));
        // Sign-in shows a dialog while it runs; its dismissal marks the end of the failed attempt,
        // after which the launcher must stay open.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    /** Turns to the sign-in page and opens the SDK's session with this token. */
    private static LauncherActivity signInWith(String token) {
        TestSupport.startServer();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // This button leaves the location page for the sign-in page, where the SDK's active
        // session is created; idling lets that run before the session is used.
        activity.findViewById(R.id.btnNextLocation).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // Opening with an existing token skips the SDK's login activity, so the session's opened
        // state reaches the app at once.
        Session.getActiveSession().open(AccessToken.createFromExistingAccessToken(token, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email")), null);
        return activity;
    }

    @Test
    public void cancelledFacebookLoginOfReturningUserClearsPrefsAndShowsTheForm() {
        // Saved login values for a Facebook user make the launcher hide the form and start the
        // SDK's login activity on its own.
        PrefUtils.saveToPrefs(app, "PREFS_LOGIN_KEY", "MK000003EB");
        PrefUtils.saveToPrefs(app, "PREFS_LOGIN_USERNAME", "100000000001003");
        PrefUtils.saveToPrefs(app, "PREFS_LGSOURCE", "FB");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View form = activity.findViewById(R.id.login_form);
        assertEquals(View.INVISIBLE, form.getVisibility());

        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        // The cancelled result must bring the form back, drop the saved login key, and leave the
        // language preference at EN.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(View.VISIBLE, form.getVisibility());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("PREFS_LOGIN_KEY"));
        assertEquals("EN", PrefUtils.getFromPrefs(app, "PREFS_LANGUAGE", ""));
    }

    /**
     * Android's HttpURLConnection ignores a streaming mode on a GET, which has no body; the JDK's
     * turns such a GET into a failed write. The SDK sets chunked streaming on every request, so
     * connections to graph.facebook.com here drop that setting and hand all else to the JDK's.
     */
    static class AndroidHttps extends HttpsURLConnection {
        /**
         * Created before the handler factory is installed, so it keeps the JVM's default https
         * handler; connections are opened through it as a base URL.
         */
        private static URL jdk;
        /**
         * The JVM's own connection, to which every call but setChunkedStreamingMode is forwarded.
         */
        private final HttpsURLConnection d;

        /**
         * URL.setURLStreamHandlerFactory may be set only once per JVM, hence the null check and
         * the synchronized lock.
         */
        static synchronized void install() throws Exception {
            if (jdk == null) {
                jdk = new URL("https://graph.facebook.com/");
                // Returning null for every protocol but https leaves the JVM's default handlers in
                // charge of them.
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        // A spec with the same protocol as its base URL takes the base's handler,
                        // so this opens with the default handler instead of calling this factory
                        // again.
                        URLConnection c = new URL(jdk, u.toExternalForm()).openConnection();
                        // Only the Graph host is wrapped; every other https URL gets the plain JVM
                        // connection.
                        return u.getHost().equals("graph.facebook.com") ? new AndroidHttps(u, (HttpsURLConnection) c) : c;
                    }
                });
            }
        }

        /**
         * super(u) only records the URL; connecting and I/O all go through d. A method not
         * forwarded below acts on this wrapper's own unconnected state, so a call the SDK starts
         * making needs a forwarding override.
         */
        AndroidHttps(URL u, HttpsURLConnection d) {
            super(u);
            this.d = d;
        }

        /**
         * The chunk size is dropped, so the forwarded request keeps no streaming mode.
         */
        @Override public void setChunkedStreamingMode(int chunk) { }
        @Override public void setRequestProperty(String k, String v) { d.setRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return d.getRequestProperty(k); }
        @Override public void setRequestMethod(String m) throws ProtocolException { d.setRequestMethod(m); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public void setConnectTimeout(int t) { d.setConnectTimeout(t); }
        @Override public void setReadTimeout(int t) { d.setReadTimeout(t); }
        @Override public void setDoOutput(boolean b) { d.setDoOutput(b); }
        @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getHeaderField(String k) { return d.getHeaderField(k); }
        @Override public void connect() throws IOException { d.connect(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public String getCipherSuite() { return d.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return d.getServerCertificates(); }
    }
}
