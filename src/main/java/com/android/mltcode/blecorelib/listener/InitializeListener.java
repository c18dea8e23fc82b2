/*
 * Gets exactly one of its two calls from each BluetoothWristManager.initialize.
 */
package com.android.mltcode.blecorelib.listener;

/**
 * 初始化结果
 */
public interface InitializeListener {

    void onInitializeSuccess();

    void onInitializeFailure(String msg);
}
