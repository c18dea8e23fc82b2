/*
 * Reports a send's success, or its error code and message.
 */
package com.android.mltcode.blecorelib.listener;

import com.android.mltcode.blecorelib.mode.ErrorCode;

/**
 * 发送结果
 */
public interface OnResultListener {

    void onSuccess();

    void onError(ErrorCode errorCode, String msg);
}
