package com.android.mltcode.blecorelib.mode;

/**
 * 拍照状态; the ordinal is the byte of the take-photo frame (0x81).
 */
public enum TakePhotoMode {
    ENTER,//进入拍照
    TAKE,//拍照
    EXIT//退出拍照
}
