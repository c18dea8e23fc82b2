package com.android.mltcode.blecorelib.listener;

/**
 * 自动重连状态
 */
public interface IAutoConnectListener {

    /**
     * @param isAuto       true while reconnecting goes on, false when it stopped
     * @param connectCount attempts made so far
     */
    void onAutoConnectStateChange(boolean isAuto, int connectCount);
}
