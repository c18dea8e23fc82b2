package com.android.mltcode.blecorelib.manager;

import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.listener.BleDataListener;
import com.android.mltcode.blecorelib.listener.IAutoConnectListener;
import com.android.mltcode.blecorelib.listener.IConnectListener;

/**
 * 手环: connection and commands of the band.
 */
public interface IBleDevice {

    /**
     * 连接状态
     */
    enum DeviceStatus {
        NONE,//未连接过
        CONNECTING,//连接中
        CONNECTED,//已连接
        DISCOVERSERVICESING,//正在获取服务
        NOTIFY_ENABLED,//通知已打开
        DISCOVERSERVICES_COMPLETED,//获取服务成功
        DISCONNECT//已断开
    }

    void registerConnectListener(IConnectListener listener);

    void registerDataListenr(BleDataListener listener);

    /**
     * @param isAuto   reconnect after a link loss
     * @param maxCount attempts before giving up
     */
    void setAutoConnect(boolean isAuto, int maxCount, IAutoConnectListener listener);

    void connect(String address);

    void disconnect();

    void writeData(Command command);
}
