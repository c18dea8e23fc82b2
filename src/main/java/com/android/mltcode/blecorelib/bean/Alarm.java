/*
 * Holds one alarm's settings as passed to the constructor; only vibrationTime can be changed
 * afterwards, through its setter.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SwithMode;

/**
 * 闹钟; repeat holds seven 0/1 entries, Monday first (bit 0 of the day mask).
 */
public class Alarm {
    private int type;
    private SwithMode opened;
    private int hour;
    private int munite;
    /**
     * The array is stored as passed and getRepeat hands back that same array, so changing it later
     * changes this alarm's repeat days too.
     */
    private byte[] repeat;
    private byte vibrationTime;
    private String content;

    public Alarm(int type, SwithMode opened, int hour, int munite, byte[] repeat, byte vibrationTime, String content) {
        this.type = type;
        this.opened = opened;
        this.hour = hour;
        this.munite = munite;
        this.repeat = repeat;
        this.vibrationTime = vibrationTime;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public SwithMode getOpened() {
        return opened;
    }

    public int getHour() {
        return hour;
    }

    public int getMunite() {
        return munite;
    }

    public byte[] getRepeat() {
        return repeat;
    }

    public byte getVibrationTime() {
        return vibrationTime;
    }

    public void setVibrationTime(byte vibrationTime) {
        this.vibrationTime = vibrationTime;
    }

    public String getContent() {
        return content;
    }
}
