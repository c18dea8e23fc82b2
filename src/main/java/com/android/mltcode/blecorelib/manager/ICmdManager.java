package com.android.mltcode.blecorelib.manager;

import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.decode.BandD3Decoder;

/**
 * 命令发送: writes commands to the band of one connection and hands what the band notifies to
 * its decoders.
 */
public interface ICmdManager {

    /**
     * 打开设备的通知特征值
     */
    void initCommands();

    /**
     * Decoder of the notify characteristic.
     */
    void setDecoder(BandD3Decoder decoder);

    /**
     * Decoder of the data notify characteristic.
     */
    void setDecoder2(BandD3Decoder decoder);

    /**
     * Queues a command; it is written after the ones before it.
     */
    void writeData(Command command);
}
