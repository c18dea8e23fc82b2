/*
 * Stand-in for Umeng push's tag manager (the push SDK with this API is not served): adds and
 * deletes the device's tags, answering through the callback with a Result.
 */
package com.umeng.message.common.inter;

import com.umeng.message.api.UPushTagCallback;

public interface ITagManager {
    void addTags(UPushTagCallback<Result> callback, String... tags);

    void deleteTags(UPushTagCallback<Result> callback, String... tags);

    /** Outcome of a tag request: "ok" or "fail", and how many more tags the device may take. */
    class Result {
        public final String status;
        public final int remain;

        public Result(String status, int remain) {
            this.status = status;
            this.remain = remain;
        }
    }
}
