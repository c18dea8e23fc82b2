package com.android.mltcode.blecorelib.mode;

/**
 * 结果类型 (bind result and write response); the ordinal is the result byte.
 */
public enum ResultMode {
    SUCCESS,//成功
    FAIL,//失败
    WAIT//等待手环确认
}
