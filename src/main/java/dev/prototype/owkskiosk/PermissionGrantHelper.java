/*
 * Works with the permissions a target package requests. When this app is device owner,
 * grantRuntimePermissions walks the requested list and pre-grants each dangerous permission
 * through DevicePolicyManager. It logs and skips failures rather than throwing.
 * describeSpecialAccessLimits only reads the same list and returns a message for each requested
 * permission in a fixed set that the grant loop leaves untouched because it is not dangerous.
 */
package dev.prototype.owkskiosk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PermissionGrantHelper {

    private static final String LOG_TAG = "OwksKioskAdmin";
    /**
     * Permissions that the grant loop skips; describeSpecialAccessLimits reports them instead.
     */
    private static final Set<String> SPECIAL_ACCESS_PERMISSIONS = Set.of(
            "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
            "android.permission.REQUEST_INSTALL_PACKAGES",
            "android.permission.SYSTEM_ALERT_WINDOW");

    private PermissionGrantHelper() {
    }

    static void grantRuntimePermissions(Context context, String packageName) {
        if (AppConfig.isBlank(packageName) || !DeviceOwnerController.isDeviceOwner(context)) {
            return;
        }
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        if (dpm == null) {
            return;
        }
        // The grant call must name this app's admin receiver as the acting admin.
        ComponentName admin = new ComponentName(context, ProvisioningAdminReceiver.class);
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions == null) {
                return;
            }
            for (String permission : packageInfo.requestedPermissions) {
                try {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                    // Only dangerous (runtime) permissions can be granted through the device policy
                    if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                            == PermissionInfo.PROTECTION_DANGEROUS) {
                        // A policy grant also keeps the user from revoking the permission while it
                        // stands.
                        dpm.setPermissionGrantState(admin, packageName, permission,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    // A requested permission not defined on the device is skipped so the remaining
                    // ones are still granted.
                    Log.w(LOG_TAG, "Unknown permission while granting runtime access: " + permission);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(LOG_TAG, "Package not found while granting runtime permissions: " + packageName, ex);
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "Unable to grant runtime permissions for: " + packageName, ex);
        }
    }

    /**
     * Returns an empty list for a blank name, an unknown package or one that requests no
     * permissions.
     */
    static List<String> describeSpecialAccessLimits(Context context, String packageName) {
        List<String> messages = new ArrayList<>();
        if (AppConfig.isBlank(packageName)) {
            return messages;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions == null) {
                return messages;
            }
            // The LinkedHashSet drops duplicate entries while keeping the order the package
            // declares them in.
            LinkedHashSet<String> unresolved = new LinkedHashSet<>();
            for (String permission : packageInfo.requestedPermissions) {
                if (SPECIAL_ACCESS_PERMISSIONS.contains(permission)) {
                    unresolved.add(permission);
                }
            }
            for (String permission : unresolved) {
                messages.add(packageName + ": " + permission + " braucht ggf. einen OEM- oder Nutzer-Schritt.");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return messages;
        }
        return messages;
    }
}
