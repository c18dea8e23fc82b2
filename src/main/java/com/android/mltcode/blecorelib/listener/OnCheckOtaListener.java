/*
 * Gets a firmware check's outcome: the update state and the offered version's details, or an
 * error.
 */
package com.android.mltcode.blecorelib.listener;

import com.android.mltcode.blecorelib.mode.ErrorCode;
import com.android.mltcode.blecorelib.mode.OtaState;

/**
 * 固件版本检查结果
 */
public interface OnCheckOtaListener {

    void onResult(OtaState otaState, int isforced, String version, String versionName, String versionDesc, long packsize);

    void onError(ErrorCode errorCode, String msg);
}
