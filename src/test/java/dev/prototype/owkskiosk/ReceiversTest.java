/*
 * Sends broadcasts straight to each receiver and checks what follows. InstallResultReceiver is
 * expected to start the confirmation intent once for a pending user action and to record a failure
 * with its message. PackageEventReceiver is expected to ignore an unrelated package, while the
 * target package gets grants, the final policy, a status and is opened. BootCompletedReceiver is
 * expected to reapply policy only when the app is device owner.
 */
package dev.prototype.owkskiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PermissionInfo;
import android.os.UserManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends KioskTestCase {
    private static final String OWKS = "com.example.owks";

    /**
     * Builds an installer status intent for owks, like the one the app's commit callback receives.
     */
    private static Intent installResult(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstallCoordinator.EXTRA_PACKAGE_NAME, OWKS);
    }

    @Test
    public void installResultStartsConfirmationOnTopOrRecordsFailure() {
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action carries the confirmation intent, which is expected to start
        // exactly once, since the next poll is null.
        broadcast(InstallResultReceiver.class, installResult(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        assertEquals(confirmation.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The status message is expected to be appended to the recorded error after the package
        // name.
        broadcast(InstallResultReceiver.class, installResult(PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "kein Platz"));
        assertEquals("Installationsfehler für " + OWKS + ": kein Platz", StateStore.getLastError(app));
    }

    @Test
    public void addedTargetPackageGrantsLocksDownAndOpensItAndOtherPackagesChangeNothing() {
        becomeDeviceOwner();
        configure(AppConfig.KEY_OWKS_PACKAGE_NAME, OWKS);
        definePermission(Manifest.permission.CAMERA, PermissionInfo.PROTECTION_DANGEROUS);
        installOnDevice("com.example.other");
        // An unrelated package must leave the status empty and start nothing.
        broadcast(PackageEventReceiver.class, packageAdded("com.example.other"));
        assertEquals("", StateStore.getLastStatus(app));
        assertNull(shadowOf(app).getNextStartedActivity());

        installOnDevice(OWKS, Manifest.permission.CAMERA);
        // For the target package, its dangerous permission is expected to be granted, the
        // installer dropped from the allowlist, a status recorded and the package opened.
        broadcast(PackageEventReceiver.class, packageAdded(OWKS));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, OWKS, Manifest.permission.CAMERA));
        assertFalse(Arrays.asList(dpm.getLockTaskPackages(admin)).contains("com.android.packageinstaller"));
        assertEquals("Zielpakete erkannt. Finale Kiosk-Policy aktiv.", StateStore.getLastStatus(app));
        assertEquals(OWKS, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void bootReappliesPolicyOnlyAsDeviceOwner() {
        UserManager userManager = app.getSystemService(UserManager.class);
        configure(AppConfig.KEY_OWKS_PACKAGE_NAME, OWKS);
        installOnDevice(OWKS);
        installOnDevice("com.example.game");
        // The app is not yet device owner here, so boot must not set the factory-reset
        // restriction.
        broadcast(BootCompletedReceiver.class, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));

        becomeDeviceOwner();
        // As device owner, boot is expected to set the restriction, hide the game that is not
        // allowed, keep owks visible and leave the installer off the allowlist.
        broadcast(BootCompletedReceiver.class, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"));
        assertFalse(dpm.isApplicationHidden(admin, OWKS));
        assertFalse(Arrays.asList(dpm.getLockTaskPackages(admin)).contains("com.android.packageinstaller"));
    }
}
