package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SyncStatusMode;

/**
 * 数据同步状态: the status and the bit mask of the data types being synced (1 sport, 2 sleep,
 * 4 heart rate, 8 blood pressure, 0x10 blood oxygen, 0x20 battery, 0x40 version, 0x80 sport
 * detail).
 */
public class SyncStatusBean {
    private SyncStatusMode statusMode;
    private int dataType;

    public SyncStatusBean(SyncStatusMode statusMode, int dataType) {
        this.statusMode = statusMode;
        this.dataType = dataType;
    }

    public SyncStatusMode getStatusMode() {
        return statusMode;
    }

    public int getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return "SyncStatusBean{statusMode=" + statusMode + ", dataType=0x" + Integer.toHexString(dataType) + "}";
    }
}
