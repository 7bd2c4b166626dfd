/*
 * Device admin callbacks for provisioning merge provisioning extras into AppConfig, flag an
 * automatic install in StateStore and record status. On completion they also apply the
 * install-time policy and bring up HomeActivity, asking it to start installing.
 */
package dev.prototype.owkskiosk;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class ProvisioningAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        StateStore.setLastStatus(context, "Device Admin aktiviert.");
    }

    @Override
    public void onReadyForUserInitialization(Context context, Intent intent) {
        AppConfig.mergeFromProvisioningIntent(context, intent);
        StateStore.markAutoInstallPending(context, true);
        StateStore.setLastStatus(context, "Gerät bereit zur Initialisierung. Install-Flow wird vorbereitet.");
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        AppConfig.mergeFromProvisioningIntent(context, intent);
        StateStore.markAutoInstallPending(context, true);
        StateStore.setLastStatus(context, "Provisioning abgeschlossen. Install- und Kiosk-Flow startet.");
        // Policy is applied with true here, as startInstallSequence does, before any target
        // package is present.
        DeviceOwnerController.applyPolicy(context, true);

        Intent launchIntent = new Intent(context, HomeActivity.class);
        // Starting from a receiver needs NEW_TASK; the clear flags replace any existing task with
        // a fresh HomeActivity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.putExtra(HomeActivity.EXTRA_START_INSTALL, true);
        context.startActivity(launchIntent);
    }
}
