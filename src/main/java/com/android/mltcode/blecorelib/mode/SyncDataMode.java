package com.android.mltcode.blecorelib.mode;

/**
 * 日常数据同步类型; the ordinal is the type byte, except ALL (0xFF) and SPORT_DETAIL (0x08),
 * which DataManager maps itself.
 */
public enum SyncDataMode {
    SPORT,//运动数据
    SLEEP,//睡眠数据
    HEART_RATE,//心率数据
    BLOOD_PRESSURE,//血压数据
    BLOOD_OXYGEN,//血氧数据
    SPORT_DETAIL,//运动详情数据
    ALL//所有数据
}
