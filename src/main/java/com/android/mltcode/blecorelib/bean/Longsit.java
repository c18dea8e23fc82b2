/*
 * Holds long-sitting reminder settings fixed at construction, read back through getters only.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SwithMode;

/**
 * 久坐提醒: time range, repeat days (seven 0/1 entries) and duration in minutes.
 */
public class Longsit {
    private SwithMode mode;
    /**
     * Hours and minutes are bytes, so each must fit in -128..127; the constructor checks neither
     * ranges nor that the end comes after the start.
     */
    private byte startHour;
    private byte startMin;
    private byte endHour;
    private byte endMin;
    /**
     * Stored as passed and returned as the same array by getRepeat, so later changes to it show
     * through.
     */
    private byte[] repeat;
    private int duration;

    public Longsit(SwithMode mode, byte startHour, byte startMin, byte endHour, byte endMin, byte[] repeat, int duration) {
        this.mode = mode;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
        this.repeat = repeat;
        this.duration = duration;
    }

    public SwithMode getMode() {
        return mode;
    }

    public byte getStartHour() {
        return startHour;
    }

    public byte getStartMin() {
        return startMin;
    }

    public byte getEndHour() {
        return endHour;
    }

    public byte getEndMin() {
        return endMin;
    }

    public byte[] getRepeat() {
        return repeat;
    }

    public int getDuration() {
        return duration;
    }
}
