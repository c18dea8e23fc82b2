/*
 * Gets the band's connection status changes, and connection failures with a message.
 */
package com.android.mltcode.blecorelib.listener;

import com.android.mltcode.blecorelib.manager.IBleDevice;

/**
 * 连接状态
 */
public interface IConnectListener {

    void onConectListener(IBleDevice.DeviceStatus deviceStatus);

    void onConnectFailure(String msg);
}
