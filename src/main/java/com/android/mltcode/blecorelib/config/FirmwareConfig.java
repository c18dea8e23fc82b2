package com.android.mltcode.blecorelib.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Hardware names the firmware server knows, by the device sequence the band reports. A sequence
 * without a name is queried as its hex code ("0x05"); 0xFE bands report their name themselves.
 */
public class FirmwareConfig {

    private static final Map<Integer, String> HARDWARE_NAMES = new HashMap<>();

    static {
        // Device.checkOta treats an "SX1" band that reports sequence 0 as sequence 2.
        HARDWARE_NAMES.put(2, "SX1");
    }

    public static Map<Integer, String> getHardwareNames() {
        return HARDWARE_NAMES;
    }
}
