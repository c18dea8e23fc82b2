package com.android.mltcode.blecorelib.mode;

/**
 * 振动强度; the ordinal is the level byte.
 */
public enum NoticeLevelMode {
    LOW,//弱
    MIDDLE,//中
    HIGH//强
}
