package com.android.mltcode.blecorelib.manager;

/**
 * 升级控制: returned by a started download or upgrade to cancel it.
 */
public interface IUpdateManager {

    void cancelDownloadOta();
}
