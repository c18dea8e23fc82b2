package com.android.mltcode.blecorelib.manager;

/**
 * 连接事件: what a connection reports to the owner of the band.
 */
public interface ICmdCallback {

    /**
     * The sender of the commands of a new connection, after its services were found.
     */
    void setCmdSender(ICmdManager sender);

    void onError(String msg, int errorCode);

    /**
     * Disconnected at the user's request.
     */
    void onDeviceDisconnected();

    /**
     * The link was lost without the user asking.
     */
    void onLinklossOccur();

    /**
     * The band offers none of the services this library talks to.
     */
    void onDeviceNotSupported();
}
