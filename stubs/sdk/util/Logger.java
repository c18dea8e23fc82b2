/*
 * Replacement for the rope maker's SDK (not served by any registry), written from bluetoothRope's
 * calls: the SDK's debug log, to logcat.
 */
package util;

import android.util.Log;

public class Logger {

    private static final String TAG = "RopeSDK";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
