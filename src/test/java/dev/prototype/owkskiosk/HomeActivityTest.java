/*
 * Checks the home screen with this app as device owner and its admin extras stored through the
 * app's own merge. Each test builds HomeActivity through its full setup and then reads what the
 * screen exposes. One test expects the status text to report the owner flag and the dialer and SMS
 * packages, and expects the activity to be in lock-task mode. The other clicks each launch button
 * and then the reapply button.
 */
package dev.prototype.owkskiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends KioskTestCase {

    @Test
    public void homeScreenShowsDeviceOwnerAndConfiguredPackagesAndLocksTask() {
        becomeDeviceOwner();
        // The extras must be stored before the activity is built, because setup creates the screen
        // and its status text is read right afterwards.
        configure(AppConfig.KEY_DIALER_PACKAGE_NAME, "com.example.dialer",
                AppConfig.KEY_SMS_PACKAGE_NAME, "com.example.sms");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        String status = ((TextView) home.findViewById(R.id.status_text)).getText().toString();
        assertTrue(status, status.contains("deviceOwner=true"));
        // The dialer line must be followed directly by the SMS line after a newline, or this
        // combined substring does not match.
        assertTrue(status, status.contains("dialerPackage=com.example.dialer\nsmsPackage=com.example.sms"));
        assertTrue(shadowOf(home).isLockTask());
    }

    @Test
    public void buttonsOpenConfiguredPackagesAndReapplyPicksUpChangedAllowlist() {
        becomeDeviceOwner();
        // The SMS package is a single blank, so its button is expected to start nothing at all.
        configure(AppConfig.KEY_OWKS_PACKAGE_NAME, "com.example.owks",
                AppConfig.KEY_DIALER_PACKAGE_NAME, "com.example.dialer",
                AppConfig.KEY_SMS_PACKAGE_NAME, " ");
        // Only these two packages are installed, each with a Main launcher activity for its button
        // to resolve.
        installOnDevice("com.example.owks");
        installOnDevice("com.example.dialer");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.owks_button).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // exactly one new start.
        assertEquals("com.example.owks", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        home.findViewById(R.id.phone_button).performClick();
        assertEquals("com.example.dialer", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        home.findViewById(R.id.sms_button).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The allowlist changes after the activity exists, so reapply must read the configuration
        // anew for the extra package to reach lock-task.
        configure(AppConfig.KEY_ALLOWED_PACKAGES_CSV, "com.example.extra");
        home.findViewById(R.id.reapply_button).performClick();
        assertTrue(Arrays.asList(dpm.getLockTaskPackages(admin)).contains("com.example.extra"));
    }
}
