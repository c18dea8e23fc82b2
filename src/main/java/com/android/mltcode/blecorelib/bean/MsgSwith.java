/*
 * Pairs a MessageMode with its SwithMode; both are fixed at construction and only read through
 * getters.
 */
package com.android.mltcode.blecorelib.bean;

import com.android.mltcode.blecorelib.mode.MessageMode;
import com.android.mltcode.blecorelib.mode.SwithMode;

/**
 * 消息推送开关: the switch of one message type.
 */
public class MsgSwith {
    private MessageMode type;
    private SwithMode mode;

    public MsgSwith(MessageMode type, SwithMode mode) {
        this.type = type;
        this.mode = mode;
    }

    public MessageMode getType() {
        return type;
    }

    public SwithMode getMode() {
        return mode;
    }
}
