/*
 * Handles package broadcasts for the two configured target packages. It grants their runtime
 * permissions and reapplies device policy, and once every required package is present it clears
 * the pending install, records the final status and opens the launch package.
 */
package dev.prototype.owkskiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PackageEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String packageName = data == null ? "" : data.getSchemeSpecificPart();
        AppConfig config = AppConfig.load(context);

        if (!packageName.equals(config.getOwksPackageName())
                && !packageName.equals(config.getLicensePackageName())) {
            return;
        }

        PermissionGrantHelper.grantRuntimePermissions(context, packageName);
        // The flag is true while a required package is still missing.
        DeviceOwnerController.applyPolicy(context, !PackageInstallCoordinator.areRequiredPackagesInstalled(context));

        if (PackageInstallCoordinator.areRequiredPackagesInstalled(context)) {
            StateStore.clearPendingInstallPackage(context);
            StateStore.setLastStatus(context, "Zielpakete erkannt. Finale Kiosk-Policy aktiv.");
            DeviceOwnerController.openPackage(context, config.getLaunchPackageName());
        }
    }
}
