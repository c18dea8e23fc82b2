package com.android.mltcode.blecorelib.listener;

import com.android.mltcode.blecorelib.manager.Callback;

/**
 * 设备数据回调
 */
public interface BleDataListener {

    /**
     * Data the band sent, decoded; callback.mode tells what callback.data holds.
     */
    void onDataCallback(Callback callback);

    void onCallbackFailure(String msg);
}
