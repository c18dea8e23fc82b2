/*
 * Wraps the ResultMode of a bind attempt; toString prints it for logs.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.ResultMode;

/**
 * 绑定结果
 */
public class BindResult {
    public ResultMode result;

    public BindResult(ResultMode result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "BindResult{result=" + result + "}";
    }
}
