/*
 * Stand-in for Umeng push's alias callback (the push SDK with this API is not served):
 * only the members that umengUtil calls.
 */
package com.umeng.message.api;

public interface UPushAliasCallback {
    void onMessage(boolean success, String message);
}
