package com.android.mltcode.blecorelib.mode;

/**
 * 运动状态; the ordinal is the state byte of the sport-state frame (0x17) and of the band's
 * sport mode status reply.
 */
public enum SportsState {
    START,//开始
    PAUSE,//暂停
    CONTINUE,//继续
    STOP//结束
}
