/*
 * Feeds queued commands to the owning CmdHandler one at a time, without reply callbacks. The next
 * command goes out when the owner calls finishCommand, or when 30 s pass without that call. reset
 * empties the queue.
 */
package com.android.mltcode.blecorelib.imp;

import android.os.Handler;
import android.os.Looper;

import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 命令队列,用于管理蓝牙命令,保证命令的执行
 */

public class SyncCmdQueue {

    private final String logTag = SyncCmdQueue.class.getName();
    protected final Queue<Command> commandQueue = new ConcurrentLinkedQueue<>();
    protected final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = new CommandTimeoutRunnable();
    private final Object lock = new Object();
    /**
     * Guarded by lock; true while a sent command awaits completion or timeout.
     */
    protected Boolean busy = false;
    private CmdHandler owner;

    private final class CommandTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            finishCommand();
        }
    }

    public SyncCmdQueue(CmdHandler ownerHandler) {
        owner = ownerHandler;
    }

    private void processNext() {
        DebugLogger.d(logTag, "processing : " + busy);
        Command command;
        synchronized (commandQueue) {
            if (commandQueue.isEmpty()) {
                return;
            }
            command = commandQueue.poll();
        }

        if (command == null) {
            return;
        }
        synchronized (lock) {
            if (!busy) {
                busy = true;
            }
        }

        // The return value is ignored, so a refused command still holds the queue until the
        // timeout or the owner's next finishCommand.
        owner.sendCommand(null, command);
        startTimeout();
    }

    protected void cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    protected void reset() {
        busy = false;
        cancelTimeout();
        commandQueue.clear();
    }

    /**
     * The owner calls this after each of its own commands finishes, whichever queue the command
     * came from.
     */
    public void finishCommand() {
        DebugLogger.d(logTag, "commandCompleted");
        cancelTimeout();
        synchronized (lock) {
            if (busy) {
                busy = false;
            }
            // Under the lock enqueue takes, so only one thread sends the next command.
            processNext();
        }
    }

    protected void startTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
        // Fixed 30000 ms. For example, a command sent at t=0 with no completion lets the next
        // command go out at t=30 s.
        timeoutHandler.postDelayed(timeoutRunnable, 30000L);
    }

    public void enqueue(Command command) {
        DebugLogger.d(logTag, "postCommand");
        commandQueue.add(command);
        synchronized (lock) {
            if (!busy) {
                processNext();
            }
        }
    }

}
