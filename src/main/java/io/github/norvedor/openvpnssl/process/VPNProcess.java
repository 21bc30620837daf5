/*
 * A short-lived activity that gets the user's VPN consent, then starts OpenVPNService with the
 * profile UUID taken from its own launching intent. When consent already exists,
 * VpnService.prepare returns null and the result handler is called directly with RESULT_OK, so
 * both routes share one start path. The activity finishes in every case, including when the user
 * refuses.
 */
package io.github.norvedor.openvpnssl.process;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import io.github.norvedor.openvpnssl.core.OpenVPNService;
import io.github.norvedor.openvpnssl.util.AppConfig;

/**
 * Asks for the VPN permission when it is not granted yet, then starts the service with the
 * profile's UUID and finishes.
 */
public class VPNProcess extends Activity {

    private static final int START_VPN = 70;
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra(OpenVPNService.EXTRA_UUID);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, START_VPN);
        } else {
            onActivityResult(START_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN && resultCode == RESULT_OK) {
            // Set before the service starts. ProfileManager.clearStatus resets it.
            AppConfig.initialized = true;
            startService(new Intent(this, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_UUID, uuid));
        }
        finish();
    }
}
