/*
 * Failure reasons of the library, each with a fixed English message that getMessage returns for
 * reporting.
 */
package com.android.mltcode.blecorelib.mode;

/**
 * 错误码
 */
public enum ErrorCode {
    /**
     * NONE stands for an unknown error, not for the absence of one.
     */
    NONE("unknown error"),
    BT_DISCONNECT("bluetooth disconnected"),
    TIME_OUT("time out"),
    FIREWARE_VERSION_ERROR("firmware version error"),
    FIREWATE_DOWNLOADURL_ERROR("firmware download url error"),
    FIREWARE_DOWNLOAD_ERROR("firmware download error"),
    FIREWARE_DIFFERENT_ERROR("firmware file type error");

    private String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
