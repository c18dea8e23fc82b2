package com.android.mltcode.blecorelib.mode;

/**
 * 固件升级检查结果
 */
public enum OtaState {
    CAN_OTA,//有新版本可升级
    LASTER_VERSION,//已是最新版本
    UPDATE_APP//需要先升级APP
}
