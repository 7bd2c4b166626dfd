/*
 * Receives package-install results and routes them by status. On success it clears the error,
 * records a status, grants runtime permissions, calls startInstallSequence again and opens home.
 * When user action is pending it launches the system confirmation intent. On any other status it
 * records the error message and opens home.
 */
package dev.prototype.owkskiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra counts as failure, so it falls through to the error branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String packageName = intent.getStringExtra(PackageInstallCoordinator.EXTRA_PACKAGE_NAME);

        if (status == PackageInstaller.STATUS_SUCCESS) {
            StateStore.setLastError(context, "");
            StateStore.setLastStatus(context, "Installation erfolgreich: " + packageName);
            PermissionGrantHelper.grantRuntimePermissions(context, packageName);
            // startInstallSequence is called again on every successful result, not only from
            // HomeActivity.
            PackageInstallCoordinator.startInstallSequence(context);
            openHome(context);
            return;
        }

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            StateStore.setLastStatus(context, "Android verlangt eine Installationsbest\u00e4tigung f\u00fcr " + packageName + '.');
            Intent confirmationIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirmationIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            // Without a confirmation intent only home is opened; the status set above already says
            // confirmation is required.
            if (confirmationIntent != null) {
                // NEW_TASK is required because a receiver's context has no activity task to start
                // into.
                confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmationIntent);
                return;
            }
            openHome(context);
            return;
        }

        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        StateStore.setLastError(context, "Installationsfehler f\u00fcr " + packageName + ": " + message);
        openHome(context);
    }

    /**
     * CLEAR_TOP removes activities above an existing HomeActivity instead of stacking a new one on
     * top; NEW_TASK is required from a receiver context.
     */
    private static void openHome(Context context) {
        Intent openHome = new Intent(context, HomeActivity.class);
        openHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(openHome);
    }

}
