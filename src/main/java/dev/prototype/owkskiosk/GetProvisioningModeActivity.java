/*
 * Answers the provisioning flow's mode request by returning the chosen mode in
 * EXTRA_PROVISIONING_MODE with RESULT_OK, finishing at once without showing any UI.
 */
package dev.prototype.owkskiosk;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class GetProvisioningModeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent result = new Intent();
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, resolveProvisioningMode());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Prefers fully managed device. It is returned when the allowed list is missing or empty, or
     * when the list includes that mode. Otherwise the first allowed mode is returned; for example,
     * a list holding only a managed-profile mode returns that mode.
     */
    private int resolveProvisioningMode() {
        ArrayList<Integer> allowedModes = getIntent()
                .getIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);

        if (allowedModes == null || allowedModes.isEmpty()) {
            return DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
        }

        if (allowedModes.contains(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)) {
            return DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE;
        }

        return allowedModes.get(0);
    }
}
