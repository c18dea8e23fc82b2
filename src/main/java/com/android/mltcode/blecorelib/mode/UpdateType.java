package com.android.mltcode.blecorelib.mode;

/**
 * 固件来源: OTA downloads the latest version found by checkOta, LOCAL the local one.
 */
public enum UpdateType {
    OTA,
    LOCAL
}
