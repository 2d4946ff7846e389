/*
 * Exercises LauncherActivity's two paths into the app against the API server. In the first, a new
 * user picks a location and signs in through the form. In the second, a returning user's saved
 * preferences start sign-in without the form. Each case builds the launcher, lets background tasks
 * and the main looper run through TestSupport, then checks which activity was started, what landed
 * in the default shared preferences, and the value of MSystem.SYS_STATUS. The ApiServer switches
 * shape the answers and are reset in tearDown.
 */
package net.selrafen.mplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import apistub.ApiServer;

import net.selrafen.mplayer.activities.LauncherActivity;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.activities.StatusActivity;
import net.selrafen.mplayer.utils.MSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (sign in with name and password) and 3 (a returning user signs in by itself). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String USER = "listener@mplayer.example";

    @Before
    public void setUp() {
        // The server is started before the statics are reset, because startServer first lets
        // queued loaders finish, and those loaders set the same statics.
        TestSupport.startServer();
        MSystem.SYS_STATUS = "";
        MSystem.SYS_LGSRC = "";
        MSystem.SYS_LOCATION = "EN";
        MSystem.USER_KEY = null;
        MSystem.USER_ID = null;
    }

    @After
    public void tearDown() {
        // These switches are static, so leaving one set would change the answers in every later
        // test.
        ApiServer.setForceUpdate(false);
        ApiServer.setDown(false);
        ApiServer.setGarbled(null);
    }

    @Test
    public void firstSignInSavesTheAccountAndOpensMyActivity() throws Exception {
        // Choosing South Korea must be saved as location MM, and the launcher must finish once
        // MyActivity starts.
        LauncherActivity activity = signIn("South Korea", USER, "melody1");
        assertEquals(MyActivity.class.getName(), opened(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = prefs();
        // Only the MK prefix is checked, because the rest of the key comes back with the login
        // answer.
        assertTrue(prefs.getString("PREFS_LOGIN_KEY", "").startsWith("MK"));
        assertEquals(USER, prefs.getString("PREFS_LOGIN_USERNAME", null));
        assertEquals("MM", prefs.getString("PREFS_LOCATION", null));
        assertEquals("MP", prefs.getString("PREFS_LGSOURCE", null));
    }

    @Test
    public void refusedAccountShowsWrongPasswordAndSavesNothing() throws Exception {
        final LauncherActivity activity = signIn("Other", USER, "wrong-password");
        final EditText password = (EditText) activity.findViewById(R.id.password);
        // The error appears only after the background login returns, so the test idles until it is
        // set.
        TestSupport.waitFor(() -> password.getError() != null);
        assertEquals(activity.getString(R.string.error_incorrect_password), password.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(prefs().contains("PREFS_LOGIN_KEY"));
    }

    @Test
    public void forcedUpgradeOnFirstSignInOpensUpgradeStatus() throws Exception {
        // With a forced update, even a good password saves no account; the launcher opens the
        // status screen with U instead.
        ApiServer.setForceUpdate(true);
        LauncherActivity activity = signIn("Other", USER, "melody1");
        assertStatus(activity, "U");
        assertFalse(prefs().contains("PREFS_LOGIN_KEY"));
    }

    @Test
    public void returningUserSignsInByItself() throws Exception {
        LauncherActivity activity = returning();
        // Pager page 1 with the form hidden shows that the returning path skipped the location
        // page.
        assertEquals(1, activity.getPager().getCurrentItem());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(MyActivity.class.getName(), opened(activity).getComponent().getClassName());
        assertEquals("ONLINE", prefs().getString("PREFS_LOGIN_STATUS", null));
    }

    @Test
    public void returningUserSeesWhyTheServiceCannotBeUsed() throws Exception {
        // Each check builds a fresh launcher over the same saved account. Each switch is cleared
        // before the next, so only one cause is active at a time: server down gives M, forced
        // update gives U, no active network gives D.
        ApiServer.setDown(true);
        assertStatus(returning(), "M");
        ApiServer.setDown(false);

        ApiServer.setForceUpdate(true);
        assertStatus(returning(), "U");
        ApiServer.setForceUpdate(false);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertStatus(returning(), "D");
    }

    @Test
    public void unusableAnswersLeaveTheFormFreeAndSignNobodyIn() throws Exception {
        // Without system data the progress dialog must still be dismissed.
        ApiServer.setDown(true); // no system data
        LauncherActivity activity = signIn("Other", USER, "melody1");
        TestSupport.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ApiServer.setDown(false);
        // Garbling one path at a time shows that an unreadable /sysdata answer, or an unreadable
        // /login answer, each leaves the dialog closed, starts nothing and saves no key.
        for (String path : new String[]{"/sysdata", "/login"}) {
            ApiServer.setGarbled(path);
            activity = signIn("Other", USER, "melody1");
            TestSupport.settle();
            assertFalse(path, ShadowDialog.getLatestDialog().isShowing());
            assertNull(path, shadowOf(activity).getNextStartedActivity());
            assertFalse(path, prefs().contains("PREFS_LOGIN_KEY"));
        }

        // For a returning user, an unreadable /sysinfo answer must bring the form back with the
        // progress wheel hidden.
        ApiServer.setGarbled("/sysinfo");
        activity = returning();
        TestSupport.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.system_progress_wheel).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pingThatAnswersAfterTheScreenClosedOpensNothing() throws Exception {
        // The latch blocks the serial executor, so the launcher's queued work cannot run until the
        // screen has been destroyed.
        CountDownLatch hold = TestSupport.holdTasks();
        // A down server makes the answer one that would open the M status screen if the launcher
        // were still alive.
        ApiServer.setDown(true);
        signedInBefore();
        ActivityController<LauncherActivity> screen = Robolectric.buildActivity(LauncherActivity.class).setup();
        screen.pause().stop().destroy();
        // Releasing only now makes the queued task end after destroy; settle then runs whatever it
        // posts.
        hold.countDown();
        TestSupport.settle();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    /** Chooses the location, turns to the sign-in page and signs in through the form's button. */
    private LauncherActivity signIn(String location, String user, String password) {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.mSpinner);
        // Matches entries by their text. If nothing matches, the spinner keeps its default; if
        // entries repeat, the last match wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (location.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // Lets the selection callback run before the next page is shown, so the chosen location is
        // in place.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnNextLocation).performClick();
        ((EditText) activity.findViewById(R.id.email)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The login runs in the background, so callers must wait or settle before checking
        // results.
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    /** Starts the app as a user who signed in before. */
    private LauncherActivity returning() {
        signedInBefore();
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private static void signedInBefore() {
        // MM is the location code that a South Korea sign-in saves, so this account looks like one
        // saved by a real first sign-in.
        prefs().edit().putString("PREFS_LOGIN_KEY", "MK000003E9ABCDEF01").putString("PREFS_LOGIN_USERNAME", USER)
                .putString("PREFS_LOCATION", "MM").putString("PREFS_LGSOURCE", "MP").commit();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The activity that the sign-in opens; then lets every background task end, and checks none opens another. */
    private static Intent opened(final Activity activity) throws Exception {
        // peek leaves the intent in place for the next line, while waitFor idles until the
        // background work has started something.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // After settling, any further started activity means a late task opened a second screen,
        // which fails the check.
        TestSupport.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        return intent;
    }

    private static void assertStatus(Activity activity, String status) throws Exception {
        Intent intent = opened(activity);
        // The reason letter is read from the shared static MSystem.SYS_STATUS, not from the
        // intent, which carries only the Exit me flag.
        assertEquals(StatusActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("Exit me", false));
        assertEquals(status, MSystem.SYS_STATUS);
        assertTrue(activity.isFinishing());
    }
}
