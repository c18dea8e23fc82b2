package com.android.mltcode.blecorelib.mode;

/**
 * 数据同步状态
 */
public enum SyncStatusMode {
    START,//开始同步数据
    FINISH//结束同步数据
}
