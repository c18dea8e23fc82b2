/*
 * Runs BLE GATT commands one at a time and reports each outcome to the caller's reply callback.
 * sendCommand wraps a command and its callback in a CommandContext and adds it to pendingQueue.
 * processNextCommand moves the head to inFlightQueue and runs it, either at once or after the
 * command's delay. Each GATT operation either fails at once or waits for onReadResult,
 * onWriteResult or onDescriptorResult; reads and writes can also end through the timeout runnable.
 * Every outcome polls the in-flight head and calls finishCommand, which starts the next pending
 * command and then advances syncQueue.
 */
package com.android.mltcode.blecorelib.imp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.listener.OnReplyCallback;
import com.android.mltcode.blecorelib.manager.IBleDevice;
import com.android.mltcode.blecorelib.manager.ICmdCallback;
import com.android.mltcode.blecorelib.manager.ICmdManager;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class CmdHandler extends BluetoothGattCallback {

    /**
     * getClass() gives the runtime subclass, so log lines carry the concrete handler's name.
     */
    protected final String logTag = getClass().getName();
    protected BluetoothGatt bluetoothGatt;
    protected ICmdCallback callback;
    public ICmdManager cmdManager;
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing it turns
     * notifications or indications on or off at the remote device.
     */
    private final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * completeCurrent and failCurrent poll the head of inFlightQueue, so its head must be the
     * command whose GATT result arrives next.
     */
    protected final Queue<CommandContext> pendingQueue = new ConcurrentLinkedQueue<>();
    protected final Queue<CommandContext> inFlightQueue = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by buildNotifyKey. Entries outlive the command, so incoming notifications keep
     * reaching the ENABLE_NOTIFY callback until disableNotify or clearTimers removes them.
     */
    protected final Map<String, CommandContext> notifyContexts = new ConcurrentHashMap<>();
    /**
     * Both handlers post to the main looper, so timeout and delay runnables run on the main
     * thread, not on the GATT callback thread.
     */
    protected final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    protected final Handler delayHandler = new Handler(Looper.getMainLooper());
    protected final Runnable timeoutRunnable = new CommandTimeoutRunnable();
    protected final Runnable delayRunnable = new CommandDelayRunnable();
    public final SyncCmdQueue syncQueue = new SyncCmdQueue(this);
    private final Object statusLock = new Object();
    private final Object processingLock = new Object();
    /**
     * processingLock guards this flag. processNextCommand sets it when a command starts and
     * finishCommand clears it, so enqueue runs a command directly only when the handler is idle.
     */
    protected Boolean processing = false;
    /**
     * Milliseconds that reads and writes wait for a result; zero or less stops startTimeout from
     * arming anything.
     */
    protected int timeoutMillis = 10000;
    /**
     * sendCommand reads this under statusLock and accepts commands only in the NOTIFY_ENABLED or
     * DISCOVERSERVICES_COMPLETED state.
     */
    protected IBleDevice.DeviceStatus deviceStatus = IBleDevice.DeviceStatus.NONE;

    /**
     * Pairs a command with its reply callback. The same object can sit in inFlightQueue and
     * notifyContexts at the same time, so clear() affects both places.
     */
    protected final class CommandContext {

        public CommandContext(OnReplyCallback callback, Command command) {
            this.callback = callback;
            this.command = command;
        }

        public OnReplyCallback callback;
        public Command command;

        public void clear() {
            command = null;
            callback = null;
        }

    }

    /**
     * Fires when a read or write got no result within timeoutMillis, and lets the callback choose
     * between retrying and giving up.
     */
    private final class CommandTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (inFlightQueue) {
                final CommandContext context = inFlightQueue.peek();
                if (context != null) {
                    Command command = context.command;
                    OnReplyCallback callback = context.callback;
                    // handleTimeout nulls both fields, so they are saved first. On true the same
                    // context, still at the head, is filled again and re-executed. On false it is
                    // dropped and the queue moves on.
                    if (handleTimeout(context)) {
                        context.command = command;
                        context.callback = callback;
                        executeCommand(context);
                    } else {
                        inFlightQueue.poll();
                        finishCommand();
                    }
                }
            }
        }
    }

    /**
     * processNextCommand added the context before posting, so the head of inFlightQueue is the
     * delayed command when it is the only one in flight.
     */
    private final class CommandDelayRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (inFlightQueue) {
                final CommandContext context = inFlightQueue.peek();
                executeCommand(context);
            }
        }
    }

    /**
     * 查找有效的通知特征值 保证属性和 UUID 同时匹配
     */
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGattService service, UUID characteristicUUID) {
        // Two passes: a NOTIFY-capable characteristic with the UUID wins, and an INDICATE-only one
        // is used only if none exists. Returns null when neither is found.
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        BluetoothGattCharacteristic match = null;
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    && characteristicUUID.equals(characteristic.getUuid())) {
                match = characteristic;
                break;
            }
        }
        if (match != null) {
            return match;
        }
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    && characteristicUUID.equals(characteristic.getUuid())) {
                match = characteristic;
                break;
            }
        }
        return match;
    }

    /**
     * 按队列顺序执行命令
     */

    private void processNextCommand() {
        DebugLogger.d(logTag, "processing : " + processing);
        CommandContext context;
        // The emptiness check and the poll share one lock so they act as one step; the null check
        // below still guards the poll.
        synchronized (pendingQueue) {
            if (pendingQueue.isEmpty()) {
                return;
            }
            context = pendingQueue.poll();
        }

        if (context == null) {
            return;
        }
        // Added before execution so that any result callback, even one arriving synchronously,
        // finds this context at the head.
        inFlightQueue.add(context);
        synchronized (processingLock) {
            if (!processing) {
                processing = true;
            }
        }

        // Delay in milliseconds. For example, delay 200 posts delayRunnable 200 ms later on the
        // main thread, while 0 or less executes on the caller's thread right away.
        int delayTime = context.command.delay;
        if (delayTime > 0) {
            delayHandler.postDelayed(delayRunnable, delayTime);
        } else {
            executeCommand(context);
        }
        DebugLogger.i(logTag, "processCommand delay:" + delayTime);
    }

    /**
     * Drops all queued, in-flight and notification state and any delayed start, then resets
     * syncQueue. After this, dispatchNotification delivers nothing until ENABLE_NOTIFY runs again.
     */
    protected void clearTimers() {
        processing = false;
        cancelTimeout();
        pendingQueue.clear();
        inFlightQueue.clear();
        notifyContexts.clear();
        delayHandler.removeCallbacksAndMessages(null);
        syncQueue.reset();
    }

    /**
     * Called once per finished command: after every GATT result, after every immediate failure,
     * and after a timeout that gives up.
     */
    protected void finishCommand() {
        DebugLogger.d(logTag, "commandCompleted");
        synchronized (processingLock) {
            if (processing) {
                processing = false;
            }
            // Clearing processing first lets processNextCommand start the next entry. Both run
            // under the lock enqueue takes, so only one thread starts it. An empty pendingQueue
            // leaves the handler idle.
            processNextCommand();
        }
        // The sync queue's command has been run: it may hand over its next one.
        syncQueue.finishCommand();
    }

    public ICmdCallback getCallback() {
        return this.callback;
    }

    /**
     * Removing earlier callbacks first keeps only one timeout armed. With the default 10000 it
     * fires 10 s later unless a result callback cancels it.
     */
    protected void startTimeout() {
        if (timeoutMillis <= 0) {
            return;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);
    }

    public abstract void onDeviceReady();

    /**
     * 查找支持对应写入方式的特征值
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, UUID characteristicUUID, int writeType) {
        // Any write type other than WRITE_TYPE_NO_RESPONSE needs PROPERTY_WRITE. The first
        // characteristic with the UUID and the needed property is returned.
        int desiredProperty = (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                : BluetoothGattCharacteristic.PROPERTY_WRITE;
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & desiredProperty) != 0 && characteristicUUID.equals(characteristic.getUuid())) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Synchronized on the handler, so a delayed start, a timeout retry and a direct start cannot
     * overlap. Only READ and the two WRITE types arm the timeout here. Notify commands end through
     * onDescriptorResult or an immediate failure.
     */
    private synchronized void executeCommand(CommandContext context) {
        Command command = context.command;
        final Command.CommandType commandType = command.type;
        // Logging is wrapped so that an exception from the command's toString cannot stop the
        // dispatch below.
        try {
            DebugLogger.d(logTag, "processCommand : " + command.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (commandType) {
            case READ:
                startTimeout();
                readCharacteristic(context, command.serviceUUID, command.characteristicUUID);
                break;
            case WRITE:
                startTimeout();
                writeCharacteristic(context, command.serviceUUID, command.characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, command.data);
                break;
            case WRITE_NO_RESPONSE:
                startTimeout();
                writeCharacteristic(context, command.serviceUUID, command.characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, command.data);
                break;
            case ENABLE_NOTIFY:
                enableNotify(context, command.serviceUUID, command.characteristicUUID);
                break;
            case DISABLE_NOTIFY:
                disableNotify(context, command.serviceUUID, command.characteristicUUID);
                break;

        }
    }

    /**
     * Only characteristics registered by a successful enableNotify are delivered. The callback
     * receives the original ENABLE_NOTIFY command and the characteristic itself as payload, once
     * per notification.
     */
    public void dispatchNotification(BluetoothGattCharacteristic characteristic) {
        String key = notifyKeyOf(characteristic);
        CommandContext context = notifyContexts.get(key);
        if (context != null && context.callback != null) {
            context.callback.success(this, context.command, characteristic);
        }
    }

    /**
     * The service UUID comes from the characteristic's own service, so the key matches the one
     * enableNotify built from the command's service UUID.
     */
    private String notifyKeyOf(BluetoothGattCharacteristic characteristic) {
        return buildNotifyKey(characteristic.getService().getUuid(), characteristic);
    }

    /**
     * The timeout is cancelled first so it cannot fire against the next command. The outcome is
     * then reported on the in-flight head, and finishCommand starts the next command.
     */
    public void onWriteResult(BluetoothGattCharacteristic characteristic, int newStatus) {
        cancelTimeout();
        if (newStatus == BluetoothGatt.GATT_SUCCESS) {
            completeCurrent(null);
        } else {
            failCurrent("write characteristic fail");
        }
        DebugLogger.d(logTag, "onCharacteristicWrite newStatus : " + newStatus);
        finishCommand();
    }

    /**
     * The characteristic is looked up by UUID alone, with no property check. On success nothing
     * completes here; onReadResult or the timeout finishes the command.
     */
    protected void readCharacteristic(CommandContext context, UUID serviceUUID, UUID characteristicUUID) {
        String errorMsg = "";
        boolean success = true;
        if (bluetoothGatt != null) {
            BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
            if (service != null) {
                BluetoothGattCharacteristic charac = service.getCharacteristic(characteristicUUID);
                if (charac != null) {
                    boolean ok = bluetoothGatt.readCharacteristic(charac);
                    if (!ok) {
                        success = false;
                        errorMsg = "read characteristic error";
                    }
                } else {
                    errorMsg = "read characteristic error";
                    success = false;
                }
            } else {
                success = false;
                errorMsg = "service is not offered by the remote device";
            }
        } else {
            success = false;
            errorMsg = "bluetoothGatt = null";
        }

        // Failing here takes the command off inFlightQueue and starts the next one before the log
        // line below runs.
        if (!success) {
            failCurrent(errorMsg);
            finishCommand();
        }

        String tag = "";
        if (context != null) {
            Command c = context.command;
            if (c != null) {
                Object commandTag = c.tag;
                if (commandTag != null) tag = commandTag.toString();
            }
        }
        DebugLogger.d(logTag, tag + "  uuid:" + characteristicUUID + " state:" + success);


    }

    /**
     * The instance id tells apart characteristics that share a UUID within one service. For
     * example, service S with characteristic C instance 0 gives "S|C|0", while instance 1 gives
     * "S|C|1".
     */
    private String buildNotifyKey(UUID serviceUUID, BluetoothGattCharacteristic characteristic) {
        return serviceUUID + "|" + characteristic.getUuid() + "|" + characteristic.getInstanceId();
    }

    /**
     * Only a caller that finds processing false starts a command. Otherwise the context waits
     * until finishCommand picks it up.
     */
    protected void enqueue(CommandContext context) {
        DebugLogger.d(logTag, "postCommand");
        pendingQueue.add(context);
        synchronized (processingLock) {
            if (!processing) {
                processNextCommand();
            }
        }
    }

    protected void cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    protected void enableNotify(CommandContext context, UUID serviceUUID, UUID characteristicUUID) {
        boolean success = true;
        String msg = "";
        if (bluetoothGatt == null) {
            failCurrent("bluetoothGatt = null");
            finishCommand();
            return;
        }
        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service != null) {
            BluetoothGattCharacteristic charac = findNotifyCharacteristic(service, characteristicUUID);
            if (charac != null) {
                // Enables local delivery of notifications for the characteristic; the descriptor
                // write below tells the remote device to send them.
                success = bluetoothGatt.setCharacteristicNotification(charac, true);
                if (!success) {
                    msg = "enable notification error";
                } else {
                    // The mapping is stored only after the local enable succeeds; it holds the
                    // same context object that stays in inFlightQueue.
                    String key = buildNotifyKey(serviceUUID, charac);
                    notifyContexts.put(key, context);
                }
                BluetoothGattDescriptor descriptor = charac.getDescriptor(clientConfigUuid);
                // Fallback writes the notification-enable bytes when the platform constant is
                // missing. A characteristic without NOTIFY gets the indication-enable value.
                if (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE == null) {
                    descriptor.setValue(new byte[]{0x01, 0x00});
                } else {
                    descriptor.setValue((charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                // With &&, the descriptor is not written when the local enable already failed.
                // When the local enable succeeded but the write returns false, the mapping stored
                // above remains.
                success = success && bluetoothGatt.writeDescriptor(descriptor);
            } else {
                success = false;
                msg = "no characteristic";
            }

        } else {
            success = false;
            msg = "service is not offered by the remote device";
        }
        // completeError leaves ENABLE_NOTIFY contexts uncleared, so an entry stored above still
        // holds its command and callback after a failure.
        if (!success) {
            failCurrent(msg);
            finishCommand();
        }
        String tag = "";
        if (context != null) {
            Command c = context.command;
            if (c != null) {
                Object commandTag = c.tag;
                if (commandTag != null) tag = commandTag.toString();
            }
        }
        DebugLogger.d(logTag, tag + "  uuid:" + characteristicUUID + " state:" + success);
    }

    /**
     * 特征值读取结果回调
     */

    public void onReadResult(BluetoothGattCharacteristic characteristic, int newStatus) {
        cancelTimeout();
        if (newStatus == BluetoothGatt.GATT_SUCCESS) {
            completeCurrent(characteristic.getValue());
        } else {
            failCurrent("read characteristic failed");
        }
        finishCommand();
    }

    /**
     * This completes both ENABLE_NOTIFY and DISABLE_NOTIFY, since both end in a descriptor write.
     * The payload is the descriptor's value.
     */
    public void onDescriptorResult(BluetoothGattDescriptor descriptor, int newStatus) {
        cancelTimeout();
        if (newStatus == BluetoothGatt.GATT_SUCCESS) {
            completeCurrent(descriptor.getValue());
        } else {
            failCurrent("read description failed");
        }
        finishCommand();
    }

    /**
     * An ENABLE_NOTIFY context is left intact because notifyContexts shares it for later
     * notifications. Others are cleared before the callback runs, and the callback gets the saved
     * locals.
     */
    protected void completeSuccess(CommandContext context, Object payload) {
        DebugLogger.d(logTag, "commandSuccess");
        if (context != null) {
            final Command command = context.command;
            final OnReplyCallback callback = context.callback;
            if (command != null && command.type != Command.CommandType.ENABLE_NOTIFY) {
                context.clear();
            }
            if (callback != null) {
                callback.success(this, command, payload);
            }
        }
    }

    /**
     * Same clearing rule as completeSuccess, but the callback receives the error message instead
     * of a payload.
     */
    protected void completeError(CommandContext context, String msg) {
        DebugLogger.d(logTag, "commandError " + msg);
        if (context != null) {
            final Command command = context.command;
            final OnReplyCallback callback = context.callback;
            if (command != null && command.type != Command.CommandType.ENABLE_NOTIFY) {
                context.clear();
            }
            if (callback != null) {
                callback.error(this, command, msg);
            }
        }
    }

    /**
     * The mapping is removed before any platform call, so notifications stop being dispatched even
     * if disabling then fails.
     */
    protected void disableNotify(CommandContext context, UUID serviceUUID, UUID characteristicUUID) {
        boolean success = true;
        String msg = "";
        if (bluetoothGatt != null) {
            BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
            if (service != null) {
                BluetoothGattCharacteristic charac = findNotifyCharacteristic(service, characteristicUUID);
                if (charac != null) {
                    String key = buildNotifyKey(serviceUUID, charac);
                    notifyContexts.remove(key);
                    success = bluetoothGatt.setCharacteristicNotification(charac, false);
                    if (!success) {
                        msg = "disable notification error";
                    }
                    BluetoothGattDescriptor descriptor = charac.getDescriptor(clientConfigUuid);
                    if (BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE == null) {
                        descriptor.setValue(new byte[]{0x00, 0x00});
                    } else {
                        descriptor.setValue(
                                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }

                    // success is taken from this call alone, replacing the result of
                    // setCharacteristicNotification.
                    success = bluetoothGatt.writeDescriptor(descriptor);

                } else {
                    success = false;
                    msg = "no characteristic";
                }

            } else {
                success = false;
                msg = "service is not offered by the remote device";
            }

        } else {
            success = false;
            msg = "bluetoothGatt = null";
        }

        if (!success) {
            failCurrent(msg);
            finishCommand();
        }
        String tag = "";
        if (context != null) {
            Command c = context.command;
            if (c != null) {
                Object commandTag = c.tag;
                // toString() accepts any tag type.
                if (commandTag != null) tag = commandTag.toString();
            }
        }
        DebugLogger.d(logTag, tag + "  uuid:" + characteristicUUID + " state:" + success);
    }

    /**
     * Chooses a characteristic that supports the requested write type. On success it waits for
     * onWriteResult or the timeout; on failure it ends the command after logging.
     */
    protected void writeCharacteristic(CommandContext context, UUID serviceUUID, UUID uuid, int writeType, byte[] value) {
        boolean success = true;
        String msg = "";
        if (bluetoothGatt == null) {
            success = false;
            msg = "bluetoothGatt = null";
        } else {
            BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
            if (service == null) {
                success = false;
                msg = "service is not offered by the remote device";
            } else {
                // Select characteristic by service UUID, characteristic UUID, and write capability.
                BluetoothGattCharacteristic charac = findCharacteristic(service, uuid, writeType);
                if (charac == null) {
                    success = false;
                    msg = "no characteristic";
                } else {
                    // Value and write type are set on the characteristic before
                    // writeCharacteristic sends it.
                    charac.setValue(value);
                    charac.setWriteType(writeType);
                    success = bluetoothGatt.writeCharacteristic(charac);
                    if (!success) {
                        msg = "write characteristic error";
                    }
                }
            }
        }
        String tag = "";
        try {
            if (context != null) {
                Command c = context.command;
                if (c != null) {
                    Object commandTag = c.tag;
                    // A tag that is not a String throws ClassCastException, which the catch
                    // swallows, leaving tag empty.
                    if (commandTag != null) tag = (String) commandTag;
                }
            }
        } catch (Exception e) {
        }

        DebugLogger.d(logTag, tag + "  uuid:" + uuid + " state:" + success);

        if (!success) {
            failCurrent(msg);
            finishCommand();
        }

    }

    /**
     * 设置回调事件
     *
     * @param callback 回调
     **/
    public void setCallback(ICmdCallback callback) {
        this.callback = callback;
    }

    /**
     * The head of inFlightQueue is taken as the current command; a null head makes completeSuccess
     * do nothing.
     */
    protected void completeCurrent(Object payload) {
        completeSuccess(inFlightQueue.poll(), payload);
    }

    protected void failCurrent(String msg) {
        completeError(inFlightQueue.poll(), msg);
    }

    /**
     * Clears the context, then returns the callback's answer to whether the command should run
     * again. With no callback it returns false, so the command is dropped.
     */
    protected boolean handleTimeout(CommandContext context) {
        DebugLogger.d(logTag, "commandTimeout");
        if (context != null) {
            final Command command = context.command;
            final OnReplyCallback callback = context.callback;
            context.clear();
            if (callback != null) {
                return callback.timeout(this, command);
            }

        }
        return false;

    }

    /**
     * Returns false and reports "Bluetooth disconnect" at once unless services are discovered or
     * notifications are enabled. A null callback is accepted; syncQueue sends its commands that
     * way.
     */
    public boolean sendCommand(OnReplyCallback callback, Command command) {
        synchronized (statusLock) {
            if (deviceStatus != IBleDevice.DeviceStatus.NOTIFY_ENABLED
                    && deviceStatus != IBleDevice.DeviceStatus.DISCOVERSERVICES_COMPLETED) {
                if (callback != null) {
                    callback.error(this, command, "Bluetooth disconnect");
                }
                return false;
            }
        }

        // A new context per call, so sending the same command twice gives two independent queue
        // entries.
        CommandContext commandContext = new CommandContext(callback, command);
        enqueue(commandContext);
        return true;
    }

}
