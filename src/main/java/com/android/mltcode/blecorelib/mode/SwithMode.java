package com.android.mltcode.blecorelib.mode;

/**
 * 开关状态
 */
public enum SwithMode {
    /**
     * Sent as the ordinal: OFF is 0 and ON is 1, so an enabled item sets its bit.
     */
    OFF,//关
    ON//开
}
