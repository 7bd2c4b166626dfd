/*
 * Installs the configured target packages as device owner. startInstallSequence finds the first
 * missing package, records it as pending in StateStore and streams its APK over HTTP into a
 * PackageInstaller session on a background thread, checking SHA-256 when a hash is configured. The
 * commit result reaches InstallResultReceiver through a PendingIntent carrying the package name.
 * With nothing missing, it grants permissions, clears the pending state, reapplies policy with
 * false and opens the launch package.
 */
package dev.prototype.owkskiosk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

final class PackageInstallCoordinator {

    /**
     * Extra key carrying the package name on the install-result broadcast built in doInstall.
     */
    static final String EXTRA_PACKAGE_NAME = "extra_package_name";

    private static final String LOG_TAG = "OwksKioskAdmin";

    private PackageInstallCoordinator() {
    }

    static boolean areRequiredPackagesInstalled(Context context) {
        AppConfig config = AppConfig.load(context);
        if (!isPackageInstalled(context, config.getOwksPackageName())) {
            return false;
        }
        // The license package counts as required only when a license download is configured;
        // otherwise the OWKS package alone is enough.
        return !config.hasLicenseDownload() || isPackageInstalled(context, config.getLicensePackageName());
    }

    /**
     * Each call starts at most one download and returns, so the OWKS package goes first and the
     * license package is only reached on a later call once OWKS is installed.
     */
    static void startInstallSequence(Context context) {
        AppConfig config = AppConfig.load(context);
        DeviceOwnerController.applyPolicy(context, true);

        boolean owksInstalled = isPackageInstalled(context, config.getOwksPackageName());
        if (!owksInstalled && config.hasOwksDownload()) {
            installPackage(context, config.getOwksPackageName(), config.getOwksDownloadUrl(), config.getOwksChecksumSha256Hex());
            return;
        }
        if (!owksInstalled) {
            StateStore.setLastError(context, "Kein Download für " + config.getOwksPackageName() + " konfiguriert.");
            return;
        }
        if (config.hasLicenseDownload() && !isPackageInstalled(context, config.getLicensePackageName())) {
            installPackage(context, config.getLicensePackageName(), config.getLicenseDownloadUrl(), config.getLicenseChecksumSha256Hex());
            return;
        }

        PermissionGrantHelper.grantRuntimePermissions(context, config.getOwksPackageName());
        // grantRuntimePermissions ignores a blank license name, so this does nothing when no
        // license package is configured.
        PermissionGrantHelper.grantRuntimePermissions(context, config.getLicensePackageName());
        StateStore.clearPendingInstallPackage(context);
        StateStore.setLastError(context, "");
        StateStore.setLastStatus(context, "Zielpakete installiert. Finale Kiosk-Policy aktiv.");
        DeviceOwnerController.applyPolicy(context, false);
        DeviceOwnerController.openPackage(context, config.getLaunchPackageName());
    }

    /**
     * Uses getPackageInfo as an existence probe; a blank name is reported as not installed without
     * asking PackageManager.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        if (AppConfig.isBlank(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    private static void installPackage(Context context, String packageName, String downloadUrl, String checksumSha256Hex) {
        StateStore.setPendingInstallPackage(context, packageName);
        StateStore.setLastError(context, "");
        StateStore.setLastStatus(context, "Installiere " + packageName + " ...");
        // The thread keeps only the application context, so it does not hold on to a short-lived
        // caller such as a receiver.
        Context appContext = context.getApplicationContext();
        Thread installThread = new Thread(() -> doInstall(appContext, packageName, downloadUrl, checksumSha256Hex));
        installThread.setDaemon(true);
        installThread.start();
    }

    private static void doInstall(Context context, String packageName, String downloadUrl, String checksumSha256Hex) {
        HttpURLConnection connection = null;
        // -1 means no session exists yet; the catch block abandons a session only when one was
        // created.
        int sessionId = -1;
        try {
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.connect();

            // Checksum verification is only done when an expected hash is configured
            MessageDigest digest = AppConfig.isBlank(checksumSha256Hex) ? null : MessageDigest.getInstance("SHA-256");
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            params.setInstallReason(PackageManager.INSTALL_REASON_DEVICE_SETUP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 this asks for the install to proceed without a user confirmation
                // prompt.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
            }

            sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                 InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = session.openWrite("base.apk", 0, -1)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) >= 0) {
                    if (digest != null) {
                        digest.update(buffer, 0, read);
                    }
                    outputStream.write(buffer, 0, read);
                }
                session.fsync(outputStream);
                if (digest != null) {
                    String calculatedDigest = toHex(digest.digest());
                    // Comparison ignores case, so an uppercase configured hash matches the
                    // lowercase output of toHex.
                    if (!calculatedDigest.equalsIgnoreCase(checksumSha256Hex)) {
                        // On mismatch the session is abandoned and the method returns without
                        // throwing, so the catch block does not run.
                        session.abandon();
                        StateStore.setLastError(context,
                                "Checksum-Fehler für " + packageName + ": erwartet "
                                        + checksumSha256Hex + ", erhalten " + calculatedDigest);
                        return;
                    }
                }
                Intent callbackIntent = new Intent(context, InstallResultReceiver.class);
                callbackIntent.putExtra(EXTRA_PACKAGE_NAME, packageName);
                // The request code from the package name keeps one PendingIntent per package,
                // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_MUTABLE lets the installer
                // add its result status to the delivered intent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context,
                        packageName.hashCode(),
                        callbackIntent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Streams opened with openWrite must be closed before commit, which otherwise
                // fails.
                outputStream.close();
                session.commit(pendingIntent.getIntentSender());
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Install failed for " + packageName, ex);
            StateStore.setLastError(context, "Installation fehlgeschlagen für " + packageName + ": " + ex.getMessage());
            // Any failure, including a malformed URL, an HTTP error status or a missing SHA-256
            // provider, ends here and discards a created session.
            if (sessionId != -1) {
                context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Each byte becomes two lowercase hex digits, with negative bytes printed as their
            // unsigned value, so (byte) -1 gives ff and a 32-byte SHA-256 gives 64 characters.
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }
}
