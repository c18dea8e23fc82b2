/*
 * Stand-in for Umeng push's tag callback (the push SDK with this API is not served):
 * only the members that umengUtil calls.
 */
package com.umeng.message.api;

public interface UPushTagCallback<T> {
    void onMessage(boolean success, T result);
}
