/*
 * Stand-in for Umeng's Huawei push channel (the vendor channel SDK with this API is not served): the
 * channel is opened only on a Huawei phone, as the vendor's own push service exists only there.
 */
package org.android.agoo.huawei;

import android.content.Context;
import android.os.Build;

public class HuaWeiRegister {
    public static void register(Context context) {
        boolean registered = Build.MANUFACTURER.toLowerCase().matches("huawei");
        System.out.println("Huawei push channel " + (registered ? "registered" : "skipped on " + Build.MANUFACTURER));
    }
}
