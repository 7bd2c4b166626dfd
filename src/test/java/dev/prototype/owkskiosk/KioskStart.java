/*
 * Starts the app end to end and records what it shows. After making the app device owner, it can
 * read admin extras from a properties file, print the provisioning mode answered to the mode
 * query, and run the compliance step. Home then starts from whichever intent applies, and the
 * installer is played with PACKAGE_ADDED broadcasts. Home is then paused and resumed, its status
 * text and lock-task allowlist are printed, and its window is rendered to target/kiosk-home.png.
 */
package dev.prototype.owkskiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The device's stand-in, not part of the app: starts the app the way Android does, with
 * Robolectric playing the device and its package installer.
 * Run: mvn -q test -Dtest=KioskStart [-Dkiosk.extras=FILE], FILE a .properties file of admin
 * extras keyed as AppConfig stores them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskStart extends KioskTestCase {

    @Test
    public void start() throws Exception {
        becomeDeviceOwner();
        // Without an extras file, home starts as a launcher would start it, with MAIN and
        // LAUNCHER.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, HomeActivity.class);
        String extrasFile = System.getProperty("kiosk.extras");
        if (extrasFile != null) {
            Properties extras = new Properties();
            // Reading through a UTF-8 Reader avoids the ISO-8859-1 decoding that Properties.load
            // applies to an InputStream.
            try (Reader in = new FileReader(extrasFile, StandardCharsets.UTF_8)) {
                extras.load(in);
            }
            // Flattens the file into alternating keys and values as adminExtras expects: {a=1,
            // b=2} becomes [a, 1, b, 2]. The order of pairs is unspecified, but each value follows
            // its key.
            List<String> keysAndValues = new ArrayList<>();
            for (String key : extras.stringPropertyNames()) {
                keysAndValues.add(key);
                keysAndValues.add(extras.getProperty(key));
            }
            Intent modeResult = shadowOf(Robolectric.buildActivity(GetProvisioningModeActivity.class,
                    new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)).setup().get()).getResultIntent();
            // Prints -1 if the result carries no mode.
            System.out.println("provisioningMode="
                    + modeResult.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
            Robolectric.buildActivity(AdminPolicyComplianceActivity.class,
                    adminExtras(keysAndValues.toArray(new String[0]))
                            .setAction(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).setup();
            // When extras are given, home starts with the intent that the compliance step started,
            // as after real provisioning.
            home = shadowOf(app).getNextStartedActivity();
        }
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        // true sends PACKAGE_ADDED for each committed package before its success status.
        playInstaller(true);
        // The device brings the home screen back to the front.
        controller.pause().resume();

        HomeActivity activity = controller.get();
        System.out.println(((TextView) activity.findViewById(R.id.status_text)).getText());
        System.out.println("lockTaskPackages=" + Arrays.toString(dpm.getLockTaskPackages(admin)));
        View screen = activity.getWindow().getDecorView();
        // The NATIVE graphics mode on the class lets draw put real pixels into this bitmap, sized
        // to the decor view after layout.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and any earlier image is overwritten. PNG
        // is lossless, so the quality value 100 has no effect.
        try (OutputStream out = new FileOutputStream("target/kiosk-home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
