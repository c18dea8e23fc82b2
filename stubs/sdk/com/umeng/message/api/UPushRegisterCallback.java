/*
 * Stand-in for Umeng push's registration callback (the push SDK with this API is not served):
 * only the members that umengUtil calls.
 */
package com.umeng.message.api;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String desc);
}
