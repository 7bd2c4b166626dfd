/*
 * Persists the install flow's shared state in the private preferences file named by
 * AppConfig.PREFS. It holds a one-shot auto-install flag, the package being installed, the last
 * status and error messages, and a set of package names. Writes use apply, so they reach disk
 * asynchronously but later reads in the same process see them at once.
 */
package dev.prototype.owkskiosk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class StateStore {

    private static final String KEY_AUTO_INSTALL_PENDING = "auto_install_pending";
    private static final String KEY_PENDING_INSTALL_PACKAGE = "pending_install_package";
    private static final String KEY_LAST_STATUS = "last_status";
    private static final String KEY_LAST_ERROR = "last_error";
    private static final String KEY_MANAGED_HIDDEN_PACKAGES = "managed_hidden_packages";

    private StateStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AppConfig.PREFS, Context.MODE_PRIVATE);
    }

    static void markAutoInstallPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_AUTO_INSTALL_PENDING, pending).apply();
    }

    /**
     * Reads and clears the flag, so only the first caller after it is set gets true.
     */
    static boolean consumeAutoInstallPending(Context context) {
        boolean pending = prefs(context).getBoolean(KEY_AUTO_INSTALL_PENDING, false);
        if (pending) {
            markAutoInstallPending(context, false);
        }
        return pending;
    }

    static void setPendingInstallPackage(Context context, String packageName) {
        prefs(context).edit().putString(KEY_PENDING_INSTALL_PACKAGE, packageName).apply();
    }

    /**
     * Missing keys read as an empty string, so a cleared pending package and a never-set one look
     * the same.
     */
    static String getPendingInstallPackage(Context context) {
        return prefs(context).getString(KEY_PENDING_INSTALL_PACKAGE, "");
    }

    static void clearPendingInstallPackage(Context context) {
        prefs(context).edit().remove(KEY_PENDING_INSTALL_PACKAGE).apply();
    }

    static void setLastStatus(Context context, String value) {
        prefs(context).edit().putString(KEY_LAST_STATUS, value).apply();
    }

    static String getLastStatus(Context context) {
        return prefs(context).getString(KEY_LAST_STATUS, "");
    }

    static void setLastError(Context context, String value) {
        prefs(context).edit().putString(KEY_LAST_ERROR, value).apply();
    }

    static String getLastError(Context context) {
        return prefs(context).getString(KEY_LAST_ERROR, "");
    }

    static void setManagedHiddenPackages(Context context, Set<String> packageNames) {
        // Stores a copy, since SharedPreferences must not see later changes to the caller's set.
        prefs(context).edit().putStringSet(KEY_MANAGED_HIDDEN_PACKAGES, new LinkedHashSet<>(packageNames)).apply();
    }

    static Set<String> getManagedHiddenPackages(Context context) {
        // Returns a mutable copy because the set handed out by SharedPreferences must not be
        // modified.
        Set<String> packageNames = prefs(context).getStringSet(KEY_MANAGED_HIDDEN_PACKAGES, Collections.emptySet());
        return packageNames == null ? new LinkedHashSet<>() : new LinkedHashSet<>(packageNames);
    }
}
