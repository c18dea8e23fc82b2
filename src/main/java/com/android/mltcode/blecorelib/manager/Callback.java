package com.android.mltcode.blecorelib.manager;

import com.android.mltcode.blecorelib.mode.CallbackMode;

/**
 * 设备回调数据: what the band sent, decoded. mode tells what data holds.
 */
public class Callback<T> {

    public CallbackMode mode;
    public T data;

    public Callback(CallbackMode mode, T data) {
        this.mode = mode;
        this.data = data;
    }

    @Override
    public String toString() {
        return "Callback{mode=" + mode + ", data=" + data + "}";
    }
}
