package com.android.mltcode.blecorelib.network;

/**
 * Answer of a NetWorkManager request: the response body, or a failure without details.
 */
public interface RequestCallback {

    void onSuccess(String result);

    void onFailure();
}
