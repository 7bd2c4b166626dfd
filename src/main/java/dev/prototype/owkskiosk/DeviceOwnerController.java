/*
 * Applies and maintains the device-owner kiosk setup. applyPolicy first unhides the packages it
 * hid on the previous run. It then sets the lock-task packages, disables keyguard and status bar,
 * adds fixed user restrictions and makes HomeActivity the persistent home. Finally it hides every
 * launchable app outside the allowed set and stores that hidden set in StateStore for the next
 * run. Activities use startLockTaskIfPermitted and openPackage to enter lock task and launch
 * allowed apps.
 */
package dev.prototype.owkskiosk;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class DeviceOwnerController {
    private static final String LOG_TAG = "OwksKioskAdmin";

    /**
     * Each restriction is added again on every applyPolicy call; adding one that is already set
     * leaves it set.
     */
    private static final String[] KIOSK_USER_RESTRICTIONS = new String[] {
            UserManager.DISALLOW_ADD_USER,
            UserManager.DISALLOW_APPS_CONTROL,
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_UNINSTALL_APPS
    };

    private DeviceOwnerController() {
    }

    static boolean isDeviceOwner(Context context) {
        DevicePolicyManager devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
        // Returns false when the DevicePolicyManager service is unavailable.
        return devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Returns without change unless this app is device owner. includeInstallerHelpers widens the
     * lock-task list with AppConfig's installer packages; callers pass true while required
     * packages are still missing.
     */
    static void applyPolicy(Context context, boolean includeInstallerHelpers) {
        if (!isDeviceOwner(context)) {
            return;
        }

        DevicePolicyManager devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
        if (devicePolicyManager == null) {
            return;
        }

        ComponentName admin = new ComponentName(context, ProvisioningAdminReceiver.class);
        AppConfig config = AppConfig.load(context);

        // Undoes the hiding recorded by the previous run before recomputing it, so the new hidden
        // set depends only on the current allowed list.
        restoreManagedHiddenPackages(devicePolicyManager, admin, StateStore.getManagedHiddenPackages(context));

        LinkedHashSet<String> allowedPackages = new LinkedHashSet<>(config.resolveAllowedPackages(includeInstallerHelpers));
        // This app is always included so HomeActivity itself may run in lock task.
        allowedPackages.add(context.getPackageName());

        devicePolicyManager.setKeyguardDisabled(admin, true);
        devicePolicyManager.setLockTaskPackages(admin, allowedPackages.toArray(new String[0]));
        // On P and later, passing only LOCK_TASK_FEATURE_HOME enables the Home button in lock task
        // and leaves every other lock-task feature off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            devicePolicyManager.setLockTaskFeatures(
                    admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME
            );
        }
        devicePolicyManager.setStatusBarDisabled(admin, true);
        for (String restrictionKey : KIOSK_USER_RESTRICTIONS) {
            devicePolicyManager.addUserRestriction(admin, restrictionKey);
        }

        // The returned hidden set is stored as the managed set, which the next applyPolicy call
        // restores first.
        configureDedicatedHome(context, devicePolicyManager, admin);
        StateStore.setManagedHiddenPackages(
                context,
                reconcileLauncherVisibility(context, devicePolicyManager, admin, allowedPackages)
        );
    }

    /**
     * Does nothing unless lock task is permitted for this package, which setLockTaskPackages in
     * applyPolicy arranges; start failures are logged, not thrown.
     */
    static void startLockTaskIfPermitted(Activity activity) {
        DevicePolicyManager devicePolicyManager = activity.getSystemService(DevicePolicyManager.class);
        if (devicePolicyManager == null || !devicePolicyManager.isLockTaskPermitted(activity.getPackageName())) {
            return;
        }
        try {
            activity.startLockTask();
        } catch (IllegalArgumentException | IllegalStateException exception) {
            Log.w(LOG_TAG, "Unable to start lock task", exception);
        }
    }

    /**
     * Returns false for a blank name or a package without a launcher entry. Otherwise it starts
     * the app in a new task, resetting an existing task if needed, and returns true.
     */
    static boolean openPackage(Context context, String packageName) {
        if (AppConfig.isBlank(packageName)) {
            return false;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return false;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(launchIntent);
        return true;
    }

    private static void configureDedicatedHome(
            Context context,
            DevicePolicyManager devicePolicyManager,
            ComponentName admin
    ) {
        ComponentName homeComponent = new ComponentName(context, HomeActivity.class);
        // Clearing this app's earlier persistent preferred activities first keeps repeated
        // applyPolicy calls from stacking home entries.
        devicePolicyManager.clearPackagePersistentPreferredActivities(admin, context.getPackageName());

        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);

        devicePolicyManager.addPersistentPreferredActivity(admin, homeFilter, homeComponent);
    }

    /**
     * Hides each launchable package that is neither this app nor allowed, and unhides the rest.
     * Only successful hides are returned. A package whose update throws is logged and left out, so
     * the next run does not restore it.
     */
    private static Set<String> reconcileLauncherVisibility(
            Context context,
            DevicePolicyManager devicePolicyManager,
            ComponentName admin,
            Set<String> allowedPackages
    ) {
        LinkedHashSet<String> hiddenPackages = new LinkedHashSet<>();
        for (String packageName : resolveLaunchablePackages(context)) {
            boolean shouldHide = !context.getPackageName().equals(packageName)
                    && !allowedPackages.contains(packageName);
            try {
                devicePolicyManager.setApplicationHidden(admin, packageName, shouldHide);
                if (shouldHide) {
                    hiddenPackages.add(packageName);
                }
            } catch (RuntimeException exception) {
                Log.w(LOG_TAG, "Unable to update visibility for " + packageName, exception);
            }
        }
        return hiddenPackages;
    }

    private static void restoreManagedHiddenPackages(
            DevicePolicyManager devicePolicyManager,
            ComponentName admin,
            Set<String> packageNames
    ) {
        for (String packageName : packageNames) {
            try {
                devicePolicyManager.setApplicationHidden(admin, packageName, false);
            } catch (RuntimeException exception) {
                Log.w(LOG_TAG, "Unable to restore visibility for " + packageName, exception);
            }
        }
    }

    private static Set<String> resolveLaunchablePackages(Context context) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> results = context.getPackageManager().queryIntentActivities(
                launcherIntent,
                PackageManager.MATCH_ALL
        );

        LinkedHashSet<String> packages = new LinkedHashSet<>();
        for (ResolveInfo result : results) {
            if (result.activityInfo != null && result.activityInfo.packageName != null) {
                packages.add(result.activityInfo.packageName);
            }
        }
        // This app is added even if the query misses it; the shouldHide check never hides it.
        packages.add(context.getPackageName());
        return packages;
    }
}
