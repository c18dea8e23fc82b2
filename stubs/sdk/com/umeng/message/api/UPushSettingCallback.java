/*
 * Stand-in for Umeng push's enable/disable callback (the push SDK with this API is not served):
 * only the members that umengUtil calls.
 */
package com.umeng.message.api;

public interface UPushSettingCallback {
    void onSuccess();

    void onFailure(String code, String desc);
}
