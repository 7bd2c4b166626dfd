/*
 * Serves as the kiosk home screen. Its buttons start installs, open the configured owks, dialer
 * and SMS apps, and reapply the policy, and it shows a status summary built from AppConfig,
 * package checks and StateStore. On create it reapplies the device-owner policy and starts the
 * install sequence when the intent extra or the stored pending flag asks for it. Each resume
 * enters lock task if permitted and refreshes the status.
 */
package dev.prototype.owkskiosk;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    /**
     * AdminPolicyComplianceActivity sets this extra to start installs on arrival.
     */
    static final String EXTRA_START_INSTALL = "extra_start_install";

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        statusText = findViewById(R.id.status_text);

        Button installButton = findViewById(R.id.install_button);
        Button owksButton = findViewById(R.id.owks_button);
        Button phoneButton = findViewById(R.id.phone_button);
        Button smsButton = findViewById(R.id.sms_button);
        Button reapplyButton = findViewById(R.id.reapply_button);

        installButton.setOnClickListener(view -> PackageInstallCoordinator.startInstallSequence(this));
        // AppConfig is reloaded on each click so merged provisioning values take effect;
        // openPackage's false result for a missing app is ignored.
        owksButton.setOnClickListener(view -> DeviceOwnerController.openPackage(this, AppConfig.load(this).getOwksPackageName()));
        phoneButton.setOnClickListener(view -> DeviceOwnerController.openPackage(this, AppConfig.load(this).getDialerPackageName()));
        smsButton.setOnClickListener(view -> DeviceOwnerController.openPackage(this, AppConfig.load(this).getSmsPackageName()));
        reapplyButton.setOnClickListener(view -> {
            DeviceOwnerController.applyPolicy(this, !PackageInstallCoordinator.areRequiredPackagesInstalled(this));
            updateStatus();
        });

        if (DeviceOwnerController.isDeviceOwner(this)) {
            // Installer helpers stay in the lock-task list only while the required packages are
            // not all installed.
            DeviceOwnerController.applyPolicy(this, !PackageInstallCoordinator.areRequiredPackagesInstalled(this));
        }

        // The non-short-circuit | makes consumeAutoInstallPending run on every create, including
        // when the extra alone already requests installing; || would skip it in that case.
        boolean installRequested = getIntent().getBooleanExtra(EXTRA_START_INSTALL, false)
                | StateStore.consumeAutoInstallPending(this);
        if (installRequested) {
            PackageInstallCoordinator.startInstallSequence(this);
        }

        updateStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceOwnerController.startLockTaskIfPermitted(this);
        updateStatus();
    }

    /**
     * Blank pending-package, status and error values are left out, and the special-access lines
     * for both packages come last.
     */
    private void updateStatus() {
        AppConfig config = AppConfig.load(this);
        List<String> lines = new ArrayList<>();
        lines.add("deviceOwner=" + DeviceOwnerController.isDeviceOwner(this));
        lines.add("owksInstalled=" + PackageInstallCoordinator.isPackageInstalled(this, config.getOwksPackageName()));
        lines.add("licenseInstalled=" + PackageInstallCoordinator.isPackageInstalled(this, config.getLicensePackageName()));
        lines.add("dialerPackage=" + config.getDialerPackageName());
        lines.add("smsPackage=" + config.getSmsPackageName());

        String pendingPackage = StateStore.getPendingInstallPackage(this);
        if (!AppConfig.isBlank(pendingPackage)) {
            lines.add("pendingInstall=" + pendingPackage);
        }

        String status = StateStore.getLastStatus(this);
        if (!AppConfig.isBlank(status)) {
            lines.add("status=" + status);
        }

        String error = StateStore.getLastError(this);
        if (!AppConfig.isBlank(error)) {
            lines.add("error=" + error);
        }

        lines.addAll(PermissionGrantHelper.describeSpecialAccessLimits(this, config.getOwksPackageName()));
        lines.addAll(PermissionGrantHelper.describeSpecialAccessLimits(this, config.getLicensePackageName()));

        statusText.setText(String.join("\n", lines));
    }
}
