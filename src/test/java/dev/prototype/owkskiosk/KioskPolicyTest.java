/*
 * Checks the policy that applyPolicy sets, with the app made device owner before each test. The
 * first test covers the lock-task allowlist: its order, trimming and deduplication, installer
 * helpers only while installing, and this app always last. The second covers hiding a launcher app
 * that is not allowed and showing it again once allowed, with HomeActivity left as the single
 * preferred home. The third covers runtime grants by protection level and the special-access note
 * shown on the home screen.
 */
package dev.prototype.owkskiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PermissionInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskPolicyTest extends KioskTestCase {
    private static final String OWKS = "com.example.owks";

    @Before
    public void owner() {
        becomeDeviceOwner();
    }

    @Test
    public void allowlistIsTrimmedWithoutBlanksOrDuplicatesHelpersOnlyWhileInstallingAndAlwaysThisApp() {
        // Blank license, SMS and launch entries, a CSV entry repeating the dialer, a space-padded
        // entry and empty fields together exercise trimming, blank-dropping and deduplication.
        configure(AppConfig.KEY_OWKS_PACKAGE_NAME, OWKS,
                AppConfig.KEY_LICENSE_PACKAGE_NAME, "",
                AppConfig.KEY_DIALER_PACKAGE_NAME, "com.example.dialer",
                AppConfig.KEY_SMS_PACKAGE_NAME, "  ",
                AppConfig.KEY_LAUNCH_PACKAGE_NAME, "   ",
                AppConfig.KEY_ALLOWED_PACKAGES_CSV, "com.example.dialer, com.example.a ,,");
        // A launch package of only spaces is expected to fall back to the owks package.
        assertEquals(OWKS, AppConfig.load(app).getLaunchPackageName());

        DeviceOwnerController.applyPolicy(app, false);
        // Expected order: owks, the dialer listed once, the trimmed CSV entry, then this app; the
        // blank entries and the CSV's empty fields add nothing.
        assertEquals(Arrays.asList(OWKS, "com.example.dialer", "com.example.a", app.getPackageName()),
                Arrays.asList(dpm.getLockTaskPackages(admin)));

        // While installing, the two installer and two permission-controller packages are inserted
        // before this app's own package.
        DeviceOwnerController.applyPolicy(app, true);
        assertEquals(Arrays.asList(OWKS, "com.example.dialer", "com.example.a",
                        "com.google.android.packageinstaller", "com.android.packageinstaller",
                        "com.google.android.permissioncontroller", "com.android.permissioncontroller",
                        app.getPackageName()),
                Arrays.asList(dpm.getLockTaskPackages(admin)));
    }

    @Test
    public void launcherAppHiddenThenAllowedIsShownAgainAndHomeIsPreferredOnce() {
        // The game has a launcher activity but is not allowed, so the first apply is expected to
        // hide it.
        installOnDevice("com.example.game");
        DeviceOwnerController.applyPolicy(app, false);
        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"));
        // As on a device, a hidden app drops out of the launcher query.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName("com.example.game", "com.example.game.Main"));

        // Once the game is allowed, it must be shown again even though it no longer answers a
        // launcher query.
        configure(AppConfig.KEY_ALLOWED_PACKAGES_CSV, "com.example.game");
        DeviceOwnerController.applyPolicy(app, false);
        assertFalse(dpm.isApplicationHidden(admin, "com.example.game"));

        List<ComponentName> homes = new ArrayList<>();
        // Collects the persistent preferred activities set by this app; after two applies exactly
        // one entry, HomeActivity, is expected.
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(
                new ArrayList<IntentFilter>(), homes, app.getPackageName());
        assertEquals(Arrays.asList(new ComponentName(app, HomeActivity.class)), homes);
    }

    @Test
    public void onlyDangerousPermissionsAreGrantedAndSpecialAccessIsListedOnHome() {
        configure(AppConfig.KEY_OWKS_PACKAGE_NAME, OWKS);
        // CAMERA is declared dangerous and VIBRATE normal; SYSTEM_ALERT_WINDOW is requested but
        // given no protection level here.
        definePermission(Manifest.permission.CAMERA, PermissionInfo.PROTECTION_DANGEROUS);
        definePermission(Manifest.permission.VIBRATE, PermissionInfo.PROTECTION_NORMAL);
        installOnDevice(OWKS, Manifest.permission.CAMERA, Manifest.permission.VIBRATE,
                Manifest.permission.SYSTEM_ALERT_WINDOW);

        // Only the dangerous permission is expected to be granted; the normal one keeps the
        // default state.
        PermissionGrantHelper.grantRuntimePermissions(app, OWKS);
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, OWKS, Manifest.permission.CAMERA));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
                dpm.getPermissionGrantState(admin, OWKS, Manifest.permission.VIBRATE));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String status = ((TextView) home.findViewById(R.id.status_text)).getText().toString();
        // The status must end with a line naming owks and SYSTEM_ALERT_WINDOW as needing an OEM or
        // user step.
        assertTrue(status, status.endsWith("\n" + OWKS + ": " + Manifest.permission.SYSTEM_ALERT_WINDOW
                + " braucht ggf. einen OEM- oder Nutzer-Schritt."));
    }
}
