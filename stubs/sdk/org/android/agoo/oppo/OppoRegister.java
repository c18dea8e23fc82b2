/*
 * Stand-in for Umeng's OPPO push channel (the vendor channel SDK with this API is not served): the
 * channel is opened only on a OPPO phone, as the vendor's own push service exists only there.
 */
package org.android.agoo.oppo;

import android.content.Context;
import android.os.Build;

public class OppoRegister {
    public static void register(Context context, String appKey, String appSecret) {
        boolean registered = Build.MANUFACTURER.toLowerCase().matches("oppo|oneplus|realme");
        System.out.println("OPPO push channel " + (registered ? "registered" : "skipped on " + Build.MANUFACTURER));
    }
}
