package dev.prototype.owkskiosk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends KioskTestCase {

    @Test
    public void homeScreenShowsDeviceOwnerAndConfiguredPackagesAndLocksTask() {
        becomeDeviceOwner();
        configure(AppConfig.KEY_DIALER_PACKAGE_NAME, "com.example.dialer",
                AppConfig.KEY_SMS_PACKAGE_NAME, "com.example.sms");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        String status = ((TextView) home.findViewById(R.id.status_text)).getText().toString();
        assertTrue(status, status.contains("deviceOwner=true"));
        assertTrue(status, status.contains("dialerPackage=com.example.dialer\nsmsPackage=com.example.sms"));
        assertTrue(shadowOf(home).isLockTask());
    }
}
