/*
 * Sends an exception to Android's error log and also, as an "Error:" line, to the VPN log.
 */
package io.github.norvedor.openvpnssl.core;

import android.util.Log;

public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void report(Exception e) {
        Log.e(TAG, "report", e);
        OpenVPNService.log("Error: " + e);
    }
}
