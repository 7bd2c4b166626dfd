package dev.prototype.owkskiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Helpers of the tests and of KioskStart. Robolectric plays the Android device; what it leaves
 * out of a device's part (a real install, PackageInstaller's status) is played here.
 */
public abstract class KioskTestCase {
    /** How long the device waits for the app's next install session. */
    static final long INSTALL_WAIT_MILLIS = 3_000;

    /**
     * Fields are set per test instance, so each test works against its own application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    final ComponentName admin = new ComponentName(app, ProvisioningAdminReceiver.class);

    /** What provisioning does: this app's admin receiver becomes the device owner. */
    void becomeDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin);
    }

    /** An intent carrying the admin extras, as Android hands them to the provisioning steps. */
    static Intent adminExtras(String... keysAndValues) {
        PersistableBundle extras = new PersistableBundle();
        // Arguments are key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Every value goes in as a string.
        return new Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
    }

    /** Stores admin extras through the app's own merge. */
    void configure(String... keysAndValues) {
        AppConfig.mergeFromProvisioningIntent(app, adminExtras(keysAndValues));
    }

    /** The device installs a package that has a launcher activity and requests the permissions. */
    void installOnDevice(String packageName, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.requestedPermissions = permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Launcher activities are named package + ".Main"; tests that clear a package's filter
        // rely on this name.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    void definePermission(String name, int protectionLevel) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.protectionLevel = protectionLevel;
        shadowOf(app.getPackageManager()).addPermissionInfo(info);
    }

    /** Sends an explicit broadcast to one of the manifest's receivers and lets it run. */
    void broadcast(Class<?> receiver, Intent intent) {
        // setClass makes the broadcast explicit; idling the main looper runs onReceive before this
        // returns.
        app.sendBroadcast(intent.setClass(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent packageAdded(String packageName) {
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null));
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms; the last check runs after the deadline, so a condition that turns
        // true at the end still counts.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /**
     * Plays the package installer until no new session is committed within INSTALL_WAIT_MILLIS;
     * returns the committed packages in order. Robolectric answers each commit at once with a
     * broadcast to InstallResultReceiver that has no status; a device installs the package, sends
     * PACKAGE_ADDED (where asked) and then fills STATUS_SUCCESS into the IntentSender that the app
     * handed to commit, as done here.
     */
    List<String> playInstaller(boolean sendPackageAdded) throws Exception {
        List<String> committed = new ArrayList<>();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // An array, so the lambda can read the index the loop moves.
        int[] seen = {0};
        // Ends only when no broadcast arrives within INSTALL_WAIT_MILLIS, so every call takes at
        // least that long.
        while (waitFor(() -> seen[0] < sent.size(), INSTALL_WAIT_MILLIS)) {
            Intent callback = sent.get(seen[0]++);
            // Only commits matter: skip broadcasts to other receivers and those already carrying a
            // status, such as the answers sent below.
            if (!new ComponentName(app, InstallResultReceiver.class).equals(callback.getComponent())
                    || callback.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                continue;
            }
            String packageName = callback.getStringExtra(PackageInstallCoordinator.EXTRA_PACKAGE_NAME);
            committed.add(packageName);
            // The package is installed before PACKAGE_ADDED and the status are sent, the order on
            // a device.
            installOnDevice(packageName);
            if (sendPackageAdded) {
                broadcast(PackageEventReceiver.class, packageAdded(packageName));
            }
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            for (PackageInstaller.SessionInfo session : installer.getAllSessions()) {
                if (packageName.equals(session.getAppPackageName())) {
                    // The IntentSender the app passed to commit, read from the shadow session.
                    IntentSender statusReceiver = ReflectionHelpers.getField(
                            Shadow.extract(installer.openSession(session.getSessionId())), "statusReceiver");
                    statusReceiver.sendIntent(app, 0, new Intent()
                            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
                }
            }
            // Without this skip, the answers just sent would be read as new commits.
            seen[0] = sent.size(); // the broadcasts just sent answer this commit
            shadowOf(Looper.getMainLooper()).idle();
        }
        return committed;
    }
}
