package com.android.mltcode.blecorelib.listener;

import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.imp.CmdHandler;

/**
 * Reply to one queued command, from the handler that ran it.
 */
public interface OnReplyCallback {

    void success(CmdHandler handler, Command command, Object payload);

    void error(CmdHandler handler, Command command, String msg);

    /**
     * @return true to run the same command again
     */
    boolean timeout(CmdHandler handler, Command command);
}
