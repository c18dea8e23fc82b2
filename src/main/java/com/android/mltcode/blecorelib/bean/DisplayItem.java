package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.SwithMode;

/**
 * 显示条目: one page of the band's screen. The display mode's ordinal fixes its bit in the enable
 * mask and (plus one) its id on the wire; index is its place in the layout.
 */
public class DisplayItem {

    public enum DisplayMode {
        TIME,//时间
        STEP,//步数
        DISTANCE,//距离
        CALORIE,//卡路里
        HEART_RATE,//心率
        SLEEP,//睡眠
        BLOOD_PRESSURE,//血压
        BLOOD_OXYGEN,//血氧
        SPORT,//运动
        MESSAGE,//消息
        WEATHER,//天气
        MUSIC,//音乐
        FIND_PHONE,//查找手机
        SETTING//设置
    }

    private DisplayMode displayMode;
    private SwithMode enabled;
    private boolean display;
    private int index;

    public DisplayItem(DisplayMode displayMode, SwithMode enabled, boolean display, int index) {
        this.displayMode = displayMode;
        this.enabled = enabled;
        this.display = display;
        this.index = index;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public SwithMode getEnabled() {
        return enabled;
    }

    public boolean isDisplay() {
        return display;
    }

    public int getIndex() {
        return index;
    }
}
