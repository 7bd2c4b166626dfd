/*
 * On any broadcast it receives, and only when this app is device owner, it reapplies the kiosk
 * policy. Installer helpers are allowed only while required packages are still missing. It then
 * calls the runtime-permission grant for the configured owks and license packages.
 */
package dev.prototype.owkskiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DeviceOwnerController.isDeviceOwner(context)) {
            return;
        }

        DeviceOwnerController.applyPolicy(context, !PackageInstallCoordinator.areRequiredPackagesInstalled(context));
        PermissionGrantHelper.grantRuntimePermissions(context, AppConfig.load(context).getOwksPackageName());
        PermissionGrantHelper.grantRuntimePermissions(context, AppConfig.load(context).getLicensePackageName());
    }
}
