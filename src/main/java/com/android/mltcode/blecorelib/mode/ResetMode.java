package com.android.mltcode.blecorelib.mode;

/**
 * 重置类型; the ordinal is the reset byte.
 */
public enum ResetMode {
    RESET_FACTORY,//恢复出厂设置
    CLEAR_DATA//清除数据
}
