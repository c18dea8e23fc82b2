/*
 * Follows a download or update from start, through percent progress, to its end by finish, cancel
 * or fail.
 */
package com.android.mltcode.blecorelib.listener;

import com.android.mltcode.blecorelib.mode.ErrorCode;

/**
 * 下载/升级进度
 */
public interface OnProgerssListener {

    void start();

    /**
     * @param progress percent, 0 to 100
     */
    void onProgress(float progress);

    void finish();

    void cancel();

    void fail(ErrorCode errorCode, String msg);
}
