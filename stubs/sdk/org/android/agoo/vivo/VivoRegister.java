/*
 * Stand-in for Umeng's vivo push channel (the vendor channel SDK with this API is not served): the
 * channel is opened only on a vivo phone, as the vendor's own push service exists only there.
 */
package org.android.agoo.vivo;

import android.content.Context;
import android.os.Build;

public class VivoRegister {
    public static void register(Context context) {
        boolean registered = Build.MANUFACTURER.toLowerCase().matches("vivo|iqoo");
        System.out.println("vivo push channel " + (registered ? "registered" : "skipped on " + Build.MANUFACTURER));
    }
}
