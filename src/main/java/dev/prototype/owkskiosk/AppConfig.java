/*
 * Holds the kiosk's package and download settings as an immutable snapshot read from private
 * SharedPreferences, with built-in defaults for anything never stored. mergeFromProvisioningIntent
 * copies provisioning admin extras into the same preferences, so later load calls see them.
 * Callers reload rather than keep an instance. resolveAllowedPackages turns a snapshot into the
 * ordered, de-duplicated package set that DeviceOwnerController uses for lock task and launcher
 * visibility.
 */
package dev.prototype.owkskiosk;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.LinkedHashSet;
import java.util.Set;

final class AppConfig {
    /**
     * Preferences file shared by load and mergeFromProvisioningIntent. The KEY_ names below serve
     * both as preference keys and as the key names looked up in the provisioning admin extras
     * bundle.
     */
    static final String PREFS = "owks_kiosk_admin";

    static final String KEY_OWKS_DOWNLOAD_URL = "owks_download_url";
    static final String KEY_OWKS_CHECKSUM_SHA256_HEX = "owks_checksum_sha256_hex";
    static final String KEY_OWKS_PACKAGE_NAME = "owks_package_name";
    static final String KEY_LICENSE_DOWNLOAD_URL = "license_download_url";
    static final String KEY_LICENSE_CHECKSUM_SHA256_HEX = "license_checksum_sha256_hex";
    static final String KEY_LICENSE_PACKAGE_NAME = "license_package_name";
    static final String KEY_DIALER_PACKAGE_NAME = "dialer_package_name";
    static final String KEY_SMS_PACKAGE_NAME = "sms_package_name";
    static final String KEY_LAUNCH_PACKAGE_NAME = "launch_package_name";
    static final String KEY_ALLOWED_PACKAGES_CSV = "allowed_packages_csv";

    /**
     * Defaults used by load when a key was never stored. The license URL and checksum have no
     * default and load as empty strings, which hasLicenseDownload reports as absent.
     */
    private static final String DEFAULT_OWKS_DOWNLOAD_URL = "https://dl.example/android/dl.php?id=1539";
    private static final String DEFAULT_OWKS_CHECKSUM_SHA256_HEX =
            "843e9edb8bfa89061fd05f3ff6804e80098355a19df28c5aa246bec4b22126d5";
    private static final String DEFAULT_OWKS_PACKAGE_NAME = "com.softclean.timescan";
    private static final String DEFAULT_LICENSE_PACKAGE_NAME = "net.softclean.timescanlizenz";
    private static final String DEFAULT_DIALER_PACKAGE_NAME = "com.samsung.android.dialer";
    private static final String DEFAULT_SMS_PACKAGE_NAME = "com.google.android.apps.messaging";
    /**
     * Built from the four default package names in the comma-separated form that
     * resolveAllowedPackages splits.
     */
    private static final String DEFAULT_ALLOWED_PACKAGES_CSV =
            DEFAULT_OWKS_PACKAGE_NAME + "," + DEFAULT_LICENSE_PACKAGE_NAME
                    + "," + DEFAULT_DIALER_PACKAGE_NAME + "," + DEFAULT_SMS_PACKAGE_NAME;

    /**
     * Platform installer and permission-controller packages, added to the allowed set only when
     * resolveAllowedPackages is asked for installer helpers.
     */
    private static final String[] INSTALLER_HELPER_PACKAGES = new String[] {
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.google.android.permissioncontroller",
            "com.android.permissioncontroller"
    };

    private final String owksDownloadUrl;
    private final String owksChecksumSha256Hex;
    private final String owksPackageName;
    private final String licenseDownloadUrl;
    private final String licenseChecksumSha256Hex;
    private final String licensePackageName;
    private final String dialerPackageName;
    private final String smsPackageName;
    private final String launchPackageName;
    private final String allowedPackagesCsv;

    private AppConfig(
            String owksDownloadUrl,
            String owksChecksumSha256Hex,
            String owksPackageName,
            String licenseDownloadUrl,
            String licenseChecksumSha256Hex,
            String licensePackageName,
            String dialerPackageName,
            String smsPackageName,
            String launchPackageName,
            String allowedPackagesCsv
    ) {
        this.owksDownloadUrl = owksDownloadUrl;
        this.owksChecksumSha256Hex = owksChecksumSha256Hex;
        this.owksPackageName = owksPackageName;
        this.licenseDownloadUrl = licenseDownloadUrl;
        this.licenseChecksumSha256Hex = licenseChecksumSha256Hex;
        this.licensePackageName = licensePackageName;
        this.dialerPackageName = dialerPackageName;
        this.smsPackageName = smsPackageName;
        this.launchPackageName = launchPackageName;
        this.allowedPackagesCsv = allowedPackagesCsv;
    }

    /**
     * Reads every field fresh from preferences, so each new AppConfig reflects the latest merge.
     * The launch package falls back to the stored owks package name rather than the constant, so a
     * provisioned owks package also becomes the launch target when no launch package was given.
     */
    static AppConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new AppConfig(
                prefs.getString(KEY_OWKS_DOWNLOAD_URL, DEFAULT_OWKS_DOWNLOAD_URL),
                prefs.getString(KEY_OWKS_CHECKSUM_SHA256_HEX, DEFAULT_OWKS_CHECKSUM_SHA256_HEX),
                prefs.getString(KEY_OWKS_PACKAGE_NAME, DEFAULT_OWKS_PACKAGE_NAME),
                prefs.getString(KEY_LICENSE_DOWNLOAD_URL, ""),
                prefs.getString(KEY_LICENSE_CHECKSUM_SHA256_HEX, ""),
                prefs.getString(KEY_LICENSE_PACKAGE_NAME, DEFAULT_LICENSE_PACKAGE_NAME),
                prefs.getString(KEY_DIALER_PACKAGE_NAME, DEFAULT_DIALER_PACKAGE_NAME),
                prefs.getString(KEY_SMS_PACKAGE_NAME, DEFAULT_SMS_PACKAGE_NAME),
                prefs.getString(KEY_LAUNCH_PACKAGE_NAME, prefs.getString(KEY_OWKS_PACKAGE_NAME, DEFAULT_OWKS_PACKAGE_NAME)),
                prefs.getString(KEY_ALLOWED_PACKAGES_CSV, DEFAULT_ALLOWED_PACKAGES_CSV)
        );
    }

    /**
     * Copies only the keys present in the admin extras bundle and leaves other stored values
     * untouched; a null intent or missing bundle is a no-op. apply() writes to disk asynchronously
     * but updates the in-memory preferences at once, so an immediate load sees the merged values.
     */
    static void mergeFromProvisioningIntent(Context context, Intent intent) {
        PersistableBundle extras = getAdminExtras(intent);
        if (extras == null) {
            return;
        }

        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit();

        copyStringExtra(extras, editor, KEY_OWKS_DOWNLOAD_URL);
        copyStringExtra(extras, editor, KEY_OWKS_CHECKSUM_SHA256_HEX);
        copyStringExtra(extras, editor, KEY_OWKS_PACKAGE_NAME);
        copyStringExtra(extras, editor, KEY_LICENSE_DOWNLOAD_URL);
        copyStringExtra(extras, editor, KEY_LICENSE_CHECKSUM_SHA256_HEX);
        copyStringExtra(extras, editor, KEY_LICENSE_PACKAGE_NAME);
        copyStringExtra(extras, editor, KEY_DIALER_PACKAGE_NAME);
        copyStringExtra(extras, editor, KEY_SMS_PACKAGE_NAME);
        copyStringExtra(extras, editor, KEY_LAUNCH_PACKAGE_NAME);
        copyStringExtra(extras, editor, KEY_ALLOWED_PACKAGES_CSV);

        editor.apply();
    }

    /**
     * Any value type is stored in its String.valueOf form, so a number becomes its decimal text
     * and a key present with a null value is stored as the text null.
     */
    private static void copyStringExtra(PersistableBundle extras, SharedPreferences.Editor editor, String key) {
        if (extras.containsKey(key)) {
            editor.putString(key, String.valueOf(extras.get(key)));
        }
    }

    /**
     * On API 33 and later the type-checked getParcelableExtra overload is used; older releases use
     * the untyped one.
     */
    private static PersistableBundle getAdminExtras(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
        }
        return intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
    }

    String getOwksDownloadUrl() {
        return owksDownloadUrl;
    }

    String getOwksChecksumSha256Hex() {
        return owksChecksumSha256Hex;
    }

    String getOwksPackageName() {
        return owksPackageName;
    }

    String getLicenseDownloadUrl() {
        return licenseDownloadUrl;
    }

    String getLicenseChecksumSha256Hex() {
        return licenseChecksumSha256Hex;
    }

    String getLicensePackageName() {
        return licensePackageName;
    }

    String getDialerPackageName() {
        return dialerPackageName;
    }

    String getSmsPackageName() {
        return smsPackageName;
    }

    /**
     * Null or whitespace-only stored launch names, such as a provisioned empty string, fall back
     * to the owks package.
     */
    String getLaunchPackageName() {
        return isBlank(launchPackageName) ? owksPackageName : launchPackageName;
    }

    boolean hasOwksDownload() {
        return !isBlank(owksDownloadUrl);
    }

    boolean hasLicenseDownload() {
        return !isBlank(licenseDownloadUrl);
    }

    /**
     * Builds the ordered set in this order: the five named packages, then every comma-separated
     * CSV entry, then the helpers if requested. Entries are trimmed and blanks skipped, and the
     * LinkedHashSet keeps only the first occurrence. For example, CSV "a, ,b,a" adds a and b once
     * each.
     */
    Set<String> resolveAllowedPackages(boolean includeInstallerHelpers) {
        LinkedHashSet<String> allowed = new LinkedHashSet<>();
        addIfPresent(allowed, owksPackageName);
        addIfPresent(allowed, licensePackageName);
        addIfPresent(allowed, dialerPackageName);
        addIfPresent(allowed, smsPackageName);
        addIfPresent(allowed, getLaunchPackageName());

        for (String packageName : allowedPackagesCsv.split(",")) {
            addIfPresent(allowed, packageName);
        }

        if (includeInstallerHelpers) {
            for (String helper : INSTALLER_HELPER_PACKAGES) {
                addIfPresent(allowed, helper);
            }
        }

        return allowed;
    }

    private static void addIfPresent(Set<String> allowed, String packageName) {
        if (!isBlank(packageName)) {
            allowed.add(packageName.trim());
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
