/*
 * Handles the provisioning-compliance step. It merges admin extras from the launching intent into
 * stored config and flags an auto-install as pending. If the app is already device owner, it
 * applies the kiosk policy. It then hands off to a fresh HomeActivity carrying the start-install
 * extra and finishes with RESULT_OK.
 */
package dev.prototype.owkskiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AdminPolicyComplianceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The merge must run before applyPolicy, because applyPolicy reloads AppConfig from the
        // same preferences the merge writes to.
        AppConfig.mergeFromProvisioningIntent(this, getIntent());
        StateStore.markAutoInstallPending(this, true);
        StateStore.setLastStatus(this, "Provisioning-Compliance l\u00e4uft. Install- und Kiosk-Flow startet.");

        if (DeviceOwnerController.isDeviceOwner(this)) {
            // Passing true adds the installer and permission-controller packages to the lock-task
            // allow list, so the install flow started next can show their screens.
            DeviceOwnerController.applyPolicy(this, true);
        }

        Intent launchHome = new Intent(this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces any existing task, so HomeActivity starts as
        // the only activity in it.
        launchHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchHome.putExtra(HomeActivity.EXTRA_START_INSTALL, true);
        startActivity(launchHome);
        setResult(RESULT_OK);
        finish();
    }
}
