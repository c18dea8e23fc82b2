/*
 * Gets a device query's result: the devices found, or an error code and message.
 */
package com.android.mltcode.blecorelib.listener;

import com.android.mltcode.blecorelib.bean.DeviceBean;
import com.android.mltcode.blecorelib.mode.ErrorCode;

import java.util.List;

/**
 * 设备查询结果
 */
public interface OnQueryListener {

    void onSuccess(List<DeviceBean> devices);

    void onError(ErrorCode errorCode, String msg);
}
