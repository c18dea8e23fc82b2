/*
 * Stand-in for Umeng's Xiaomi push channel (the vendor channel SDK with this API is not served): the
 * channel is opened only on a Xiaomi phone, as the vendor's own push service exists only there.
 */
package org.android.agoo.xiaomi;

import android.content.Context;
import android.os.Build;

public class MiPushRegistar {
    public static void register(Context context, String appId, String appKey, boolean checkManifest) {
        boolean registered = Build.MANUFACTURER.toLowerCase().matches("xiaomi|redmi");
        System.out.println("Xiaomi push channel " + (registered ? "registered" : "skipped on " + Build.MANUFACTURER));
    }
}
