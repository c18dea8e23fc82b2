/*
 * Holds a do-not-disturb switch and its start and end time, fixed at construction.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SwithMode;

/**
 * 免打扰: switch and time range.
 */
public class NotRemind {
    private SwithMode opened;
    /**
     * Plain ints with no range check; a range that crosses midnight is stored just as given.
     */
    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;

    public NotRemind(SwithMode opened, int startHour, int startMin, int endHour, int endMin) {
        this.opened = opened;
        this.startHour = startHour;
        this.startMin = startMin;
        this.endHour = endHour;
        this.endMin = endMin;
    }

    public SwithMode getOpened() {
        return opened;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMin() {
        return endMin;
    }
}
