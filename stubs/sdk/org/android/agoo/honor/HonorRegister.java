/*
 * Stand-in for Umeng's Honor push channel (the vendor channel SDK with this API is not served): the
 * channel is opened only on a Honor phone, as the vendor's own push service exists only there.
 */
package org.android.agoo.honor;

import android.content.Context;
import android.os.Build;

public class HonorRegister {
    public static void register(Context context) {
        boolean registered = Build.MANUFACTURER.toLowerCase().matches("honor");
        System.out.println("Honor push channel " + (registered ? "registered" : "skipped on " + Build.MANUFACTURER));
    }
}
