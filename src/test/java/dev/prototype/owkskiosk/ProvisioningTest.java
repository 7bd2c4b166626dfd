/*
 * Covers the provisioning entry points. GetProvisioningModeActivity answers the mode query.
 * AdminPolicyComplianceActivity is expected to merge admin extras, set the pending-install flag,
 * allow the installer, start HomeActivity with the install flag and finish with RESULT_OK.
 * ProvisioningAdminReceiver is expected to record status when enabled, merge extras when ready for
 * user initialization, and apply policy and start installing when profile provisioning completes.
 */
package dev.prototype.owkskiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest extends KioskTestCase {

    /**
     * Sends the mode query and returns the mode from the result, or -1 if none is set; every call
     * also asserts RESULT_OK.
     */
    private static int provisioningMode(Integer... allowedModes) {
        Intent query = new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE);
        // With no arguments the allowed-modes extra is left out entirely rather than sent empty.
        if (allowedModes.length > 0) {
            query.putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES,
                    new ArrayList<>(Arrays.asList(allowedModes)));
        }
        ShadowActivity answer = shadowOf(Robolectric.buildActivity(GetProvisioningModeActivity.class, query).setup().get());
        assertEquals(Activity.RESULT_OK, answer.getResultCode());
        return answer.getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1);
    }

    @Test
    public void provisioningModeIsFullyManagedWhenAllowedElseTheFirstAllowedMode() {
        // With no list, fully managed is expected. When listed, fully managed wins even in second
        // place. Without it, the first listed mode, managed profile, is returned.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, provisioningMode());
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, provisioningMode(
                DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE));
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE, provisioningMode(
                DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE_ON_PERSONAL_DEVICE));
    }

    @Test
    public void policyComplianceStoresExtrasAppliesInstallPolicyAndStartsInstallingHome() {
        becomeDeviceOwner();
        // The dialer is stored before compliance and is absent from its extras; the later
        // assertion expects it kept, so the extras merge rather than replace.
        configure(AppConfig.KEY_DIALER_PACKAGE_NAME, "com.example.dialer");
        Intent compliance = adminExtras(AppConfig.KEY_OWKS_PACKAGE_NAME, "com.example.owks");
        PersistableBundle extras = compliance.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
        // An int under a string key is expected to be stored as the string "5".
        extras.putInt(AppConfig.KEY_SMS_PACKAGE_NAME, 5);

        Activity activity = Robolectric.buildActivity(AdminPolicyComplianceActivity.class,
                compliance.setAction(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).setup().get();

        AppConfig config = AppConfig.load(app);
        assertEquals("com.example.owks", config.getOwksPackageName());
        assertEquals("5", config.getSmsPackageName());
        assertEquals("com.example.dialer", config.getDialerPackageName());
        assertTrue(StateStore.consumeAutoInstallPending(app));
        // During provisioning the installer helper must already be on the allowlist.
        assertTrue(Arrays.asList(dpm.getLockTaskPackages(admin)).contains("com.android.packageinstaller"));
        assertStartsInstallingHome();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    private void assertStartsInstallingHome() {
        // Removes the next started intent and expects HomeActivity with EXTRA_START_INSTALL set to
        // true.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(HomeActivity.EXTRA_START_INSTALL, false));
    }

    @Test
    public void deviceAdminCallbacksRecordStatusAndProvisioningCompleteStartsInstall() {
        becomeDeviceOwner();
        // An explicit broadcast is delivered and run on the main looper before status is read.
        broadcast(ProvisioningAdminReceiver.class, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertEquals("Device Admin aktiviert.", StateStore.getLastStatus(app));

        // Android 15's DeviceAdminReceiver no longer dispatches this callback, so it is called as older releases did.
        new ProvisioningAdminReceiver().onReadyForUserInitialization(app,
                adminExtras(AppConfig.KEY_OWKS_PACKAGE_NAME, "com.example.ready"));
        assertEquals("com.example.ready", AppConfig.load(app).getOwksPackageName());
        assertTrue(StateStore.consumeAutoInstallPending(app));

        // The provisioning-complete broadcast carries its own extras; the owks package from them
        // is expected on the allowlist.
        broadcast(ProvisioningAdminReceiver.class, adminExtras(AppConfig.KEY_OWKS_PACKAGE_NAME, "com.example.owks")
                .setAction(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));
        assertTrue(Arrays.asList(dpm.getLockTaskPackages(admin)).contains("com.example.owks"));
        assertStartsInstallingHome();
    }
}
