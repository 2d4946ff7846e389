/*
 * Drives the launcher activity under Robolectric. The first page's location spinner sets a global
 * location, and its next button turns the pager to the sign-in page. The sign-in button checks the
 * email and password fields on the device itself and sets error texts on them.
 */
package net.selrafen.mplayer;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Spinner;

import net.selrafen.mplayer.activities.LauncherActivity;
import net.selrafen.mplayer.utils.MSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 (first start: location page, then sign-in) and the sign-in form's own checks. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void locationPageSetsLocationAndNextTurnsToSignIn() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewPager pager = activity.getPager();
        assertEquals(0, pager.getCurrentItem());

        Spinner spinner = (Spinner) activity.findViewById(R.id.mSpinner);
        spinner.setSelection(2);
        // The spinner's selection callback runs from the main looper, so the looper is idled
        // before the static location is read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Singapore", MSystem.SYS_LOCATION);

        activity.findViewById(R.id.btnNextLocation).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void signInFormChecksItsFieldsWithoutTheServer() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.email);
        EditText password = (EditText) activity.findViewById(R.id.password);

        // With both fields empty, each field gets the required-field error.
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(activity.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(activity.getString(R.string.error_field_required), password.getError().toString());

        // A non-empty email passes its check here, so it gets no error, while the three-character
        // password is rejected as invalid.
        email.setText("ann");
        password.setText("abc");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertNull(email.getError());
        assertEquals(activity.getString(R.string.error_invalid_password), password.getError().toString());
    }
}
