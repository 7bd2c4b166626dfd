/*
 * Runs the download-and-install sequence against a local HTTP server, with playInstaller answering
 * each commit as the package installer would. The server starts before each test and stops after
 * it, and setup also makes the app device owner. The first test goes through provisioning, a home
 * start and a second home start. It expects two packages committed once each, in order, then the
 * final allowlist and the launch package opened. The second test expects a wrong checksum to
 * record an error and leave no session, and expects an unreachable server to record a failed
 * installation.
 */
package dev.prototype.owkskiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallSequenceTest extends KioskTestCase {
    private static final String OWKS = "com.example.owks";
    private static final String LICENSE = "com.example.license";

    private HttpServer server;

    /** Serves each path's own bytes as the file, so its checksum is that of the path. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back, so no test hard-codes it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is the request path in UTF-8: "/owks.apk" is sent as those 9 bytes, so
            // sha256 of the same path string is the expected checksum.
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        becomeDeviceOwner();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String sha256(String path) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each of the 32 digest bytes becomes two lower-case hex digits, giving 64 characters. A
        // byte of -1 prints as "ff" because %x formats a negative Byte as unsigned.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    @Test
    public void provisionedInstallCommitsEachPackageOnceThenLocksDownAndOpensLaunchPackage() throws Exception {
        // A checksum is given only for the owks package; the license package has a URL and a name
        // but no checksum.
        Intent provisioning = adminExtras(
                AppConfig.KEY_OWKS_DOWNLOAD_URL, url("/owks.apk"),
                AppConfig.KEY_OWKS_CHECKSUM_SHA256_HEX, sha256("/owks.apk"),
                AppConfig.KEY_OWKS_PACKAGE_NAME, OWKS,
                AppConfig.KEY_LICENSE_DOWNLOAD_URL, url("/license.apk"),
                AppConfig.KEY_LICENSE_PACKAGE_NAME, LICENSE);
        Robolectric.buildActivity(AdminPolicyComplianceActivity.class, provisioning).setup();
        // HomeActivity is built from the intent that the compliance step started, so it receives
        // whatever extras that step set.
        Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Relaunched while the first package is in flight: no second session.
        Robolectric.buildActivity(HomeActivity.class).setup();

        // No PACKAGE_ADDED broadcasts are sent, so completion must follow from install statuses
        // alone. The list shows owks before license, each once, even though home started twice.
        assertEquals(Arrays.asList(OWKS, LICENSE), playInstaller(false));
        assertEquals("Zielpakete installiert. Finale Kiosk-Policy aktiv.", StateStore.getLastStatus(app));
        assertEquals("", StateStore.getLastError(app));
        List<String> allowlist = Arrays.asList(dpm.getLockTaskPackages(admin));
        assertTrue(allowlist.toString(), allowlist.containsAll(Arrays.asList(OWKS, LICENSE)));
        // Once the install is done, the installer helper must no longer be allowlisted.
        assertFalse(allowlist.toString(), allowlist.contains("com.android.packageinstaller"));
        Intent opened;
        // Started intents are drained until one targets the owks package, skipping the earlier
        // HomeActivity starts; null means the package was never opened.
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (opened != null && (opened.getComponent() == null || !OWKS.equals(opened.getComponent().getPackageName())));
        assertTrue("launch package not opened", opened != null);
    }

    @Test
    public void checksumMismatchAbandonsAndUnreachableServerIsRecorded() throws Exception {
        // This is the hash of another path, so it can never match what "/owks.apk" serves.
        String wrong = sha256("/other.apk");
        configure(AppConfig.KEY_OWKS_DOWNLOAD_URL, url("/owks.apk"),
                AppConfig.KEY_OWKS_CHECKSUM_SHA256_HEX, wrong,
                AppConfig.KEY_OWKS_PACKAGE_NAME, OWKS);
        PackageInstallCoordinator.startInstallSequence(app);
        // The download runs off the main thread, so waitFor sleeps and idles the main looper until
        // an error is recorded or three seconds pass.
        assertTrue(waitFor(() -> !StateStore.getLastError(app).isEmpty(), INSTALL_WAIT_MILLIS));
        assertEquals("Checksum-Fehler für " + OWKS + ": erwartet " + wrong + ", erhalten " + sha256("/owks.apk"),
                StateStore.getLastError(app));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        // With the server stopped, connections to its port fail. The error from the checksum run
        // is still stored, so the wait matches the new prefix rather than any non-empty error.
        server.stop(0);
        PackageInstallCoordinator.startInstallSequence(app);
        assertTrue(waitFor(() -> StateStore.getLastError(app).startsWith("Installation fehlgeschlagen für " + OWKS + ": "),
                INSTALL_WAIT_MILLIS));
    }
}
