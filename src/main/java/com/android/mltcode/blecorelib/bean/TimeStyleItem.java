package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SwithMode;

/**
 * 时间样式: the n-th item of the list sets bit n when ON.
 */
public class TimeStyleItem {
    private SwithMode mode;

    public TimeStyleItem(SwithMode mode) {
        this.mode = mode;
    }

    public SwithMode getMode() {
        return mode;
    }
}
