/*
 * Bridges a Cocos game to a Bluetooth wristband through the blecorelib SDK, using one shared
 * instance of this class. The flow runs in order: `init` starts the SDK, and when that succeeds
 * this instance is registered as the connect, data and auto-connect listener. `wristScanner`
 * reports matching devices to script, and `connectWatch` records the student ID and address and
 * then starts a connection. When service discovery completes, a bind command is sent, and bind,
 * sport and sync results come back through `onDataCallback`. Results reach the game as
 * `cc.director.emit` calls run on the game thread, and the static entry points reach the shared
 * state through `ins()`.
 */
package com.cocos.game;

import android.os.Build;

import com.android.mltcode.blecorelib.bean.BindResult;
import com.android.mltcode.blecorelib.bean.SportProcessBean;
import com.android.mltcode.blecorelib.bean.SportsReult;
import com.android.mltcode.blecorelib.bean.SyncStatusBean;
import com.android.mltcode.blecorelib.cmd.Command;
import com.android.mltcode.blecorelib.listener.BleDataListener;
import com.android.mltcode.blecorelib.listener.IAutoConnectListener;
import com.android.mltcode.blecorelib.listener.IConnectListener;
import com.android.mltcode.blecorelib.listener.InitializeListener;
import com.android.mltcode.blecorelib.listener.WristScannerListener;
import com.android.mltcode.blecorelib.manager.BluetoothWristManager;
import com.android.mltcode.blecorelib.manager.Callback;
import com.android.mltcode.blecorelib.manager.DataManager;
import com.android.mltcode.blecorelib.manager.IBleDevice;
import com.android.mltcode.blecorelib.mode.CallbackMode;
import com.android.mltcode.blecorelib.mode.ResultMode;
import com.android.mltcode.blecorelib.mode.SportsMode;
import com.android.mltcode.blecorelib.mode.SportsState;
import com.android.mltcode.blecorelib.mode.SwithMode;
import com.android.mltcode.blecorelib.mode.SyncStatusMode;
import com.android.mltcode.blecorelib.scanner.BluetoothDeviceFilter;
import com.android.mltcode.blecorelib.scanner.ExtendedBluetoothDevice;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

/**
 * Static entry points and SDK callbacks all act on the single instance, so the fields below are
 * the only state linking a connect request to the bind step that follows it.
 */
public class bluetoothWatch implements IConnectListener, BleDataListener, IAutoConnectListener{

    /**
     * `studentID` and `targetAddress` are set by `connectWatch` and read later when the bind
     * command is built and when the bind-success events are sent. `unbindWatch` clears them only
     * if a device is present.
     */
    String studentID = null;
    String targetAddress = null;

    /**
     * `isInWristScanner` blocks a second scan from starting. `isBluetoothConnect` becomes true
     * only after service discovery completes, not on CONNECTED, and makes `connectWatch` return
     * without doing anything.
     */
    boolean isInWristScanner = false;
    boolean isBluetoothConnect = false;
    /**
     * Set to false by a sync START status and to true by a sync FINISH status in `onDataCallback`.
     */
    boolean isSynFinish = false;

    /**
     * The private constructor makes `ins()` the only way to get an instance.
     */
    private bluetoothWatch(){}

    /**
     * The holder class creates `INSTANCE` on the first call to `ins()`, and the JVM's
     * class-initialization rules make that creation thread-safe.
     */
    private static class InstanceHolder
    {
        private final static bluetoothWatch INSTANCE = new bluetoothWatch();
    }

    public static bluetoothWatch ins(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * `app` is static and is assigned only in `init`, so `initBluetooth` needs `init` to have run
     * before it uses the application context.
     */
    private static AppActivity app;

    // 初始化
    public void init(AppActivity appActivity) {
        app = appActivity;
        // Everything else depends on this setup, because until it succeeds `getBleDevice()` is
        // only used with a null check and commands are dropped.
        initBluetooth();
    }

    /**
     * Initialization runs asynchronously, so listeners are registered in the success callback
     * rather than right after `initialize` returns.
     */
    private void initBluetooth(){
        System.out.println("蓝牙:初始化蓝牙服务==机型=" + Build.BRAND);
        // 初始化蓝牙服务
        BluetoothWristManager.getInstance().initialize(app.getApplicationContext(), "示例公司", "test", new InitializeListener() {
            // On failure nothing is registered, so connection and data callbacks never reach this
            // class.
            @Override
            public void onInitializeFailure(String s) {
                System.out.println("蓝牙:蓝牙服务初始化失败");
            }

            @Override
            public void onInitializeSuccess() {
                System.out.println("蓝牙:蓝牙服务初始化成功");

                // 注册事件
                BluetoothWristManager.getInstance().getBleDevice().registerConnectListener(bluetoothWatch.ins());
                // Listeners are registered on the device returned at this moment, with `ins()` and
                // not `this`, so all callbacks update the same singleton fields.
                BluetoothWristManager.getInstance().getBleDevice().registerDataListenr(bluetoothWatch.ins());
                // Auto-connect is turned on with a limit of 5, and its state changes are reported
                // to `onAutoConnectStateChange`.
                BluetoothWristManager.getInstance().getBleDevice().setAutoConnect(true, 5, bluetoothWatch.ins());
            }
        });
    }

    // 有设备时返回true
    private boolean hasDevice()
    {
        // A non-null device only means the SDK has a device object; it says nothing about whether
        // a connection exists.
        if (BluetoothWristManager.getInstance().getBleDevice() != null) {
            return true;
        }
        return false;
    }

    // 开始/停止测试心率
    public static void setActiveCheckHeartRate(boolean isOpen){
        // Sends the ON or OFF switch mode with the same second argument, and the command is
        // dropped silently if no device exists.
        if (isOpen) {
            ins().writeCommand(DataManager.getCheckHeartRateBytes(SwithMode.ON, true));
        }
        else{
            ins().writeCommand(DataManager.getCheckHeartRateBytes(SwithMode.OFF, true));
        }
    }

    // 开始/结束 运动
    public static void startSport(int sportType, int sportStatus){
        // sportStatus 为 SportsState 的序号，运动类型固定为羽毛球

        if (BluetoothWristManager.getInstance().getBleDevice() == null) {
            System.out.println("蓝牙：未绑定设备");
            return;
        }
        // `sportStatus` is used as an index into `SportsState.values()`, so a value outside 0 to
        // length−1 throws `ArrayIndexOutOfBoundsException`. The sport mode sent is always
        // `BADMINTON`.
        ins().writeCommand(DataManager.getWriteSportsStateBytes(SportsMode.BADMINTON,
                SportsState.values()[sportStatus]),
                "SportsState");

        // 结束运动时，同步运动数据
        if (SportsState.values()[sportStatus] == SportsState.STOP) {
            // Only a STOP state also sends a sync request for the sport result, called with 7 and
            // false, and its answer arrives as `SPORTS_RESULT_DATA` in `onDataCallback`.
            ins().writeCommand(DataManager.getSyncSportResultDataBytes(7, false), "SyncSportResultData");
        }
    }

    // 获取运动数据
    public static void getSportData(){
        // Any process data this produces is handled in the `SPORTS_PROCESS_DATA` branch of
        // `onDataCallback`.
        ins().writeCommand(DataManager.getSportProcessDataBytes(SwithMode.OFF, 0, 0, 0, 0));
    }

    // 停止扫描设备
    public static void stopWristScanner() {
        // The flag check keeps the SDK stop call from running when no scan was started through
        // `wristScanner`.
        if (ins().isInWristScanner) {
            ins().isInWristScanner = false;
            System.out.println("蓝牙:停止扫描蓝牙");
            BluetoothWristManager.getInstance().stopWristScanner();
        }
    }

    // 扫描附近的手环
    public static void wristScanner(){
        System.out.println("蓝牙:调用扫描设备==" + ins().isInWristScanner);
        // 判断权限
        boolean isPermission = fnNative.checkBluetoothPermissions();
        // Without permission the method returns before touching the flag, so a later call can
        // still start a scan.
        if (isPermission == false) {
            return;
        }

        System.out.println("蓝牙:是否在扫描设备===" + ins().isInWristScanner);
        // The flag is set before the scan starts, so repeated calls never start a second scan.
        // onScanFailure clears it, so the next call starts a new scan.
        if (ins().isInWristScanner == false) {
            ins().isInWristScanner = true;
            System.out.println("蓝牙:扫描设备");
            // The filter runs for each device found, and only devices it accepts reach
            // `onScanSuccess`.
            BluetoothWristManager.getInstance().startWristScanner(new BluetoothDeviceFilter() {
                @Override
                public boolean accept(ExtendedBluetoothDevice extendedBluetoothDevice) {
                    // 只接受指定名称的手环
                    if (extendedBluetoothDevice.name == null) {
                        return false;
                    }
                    // A device is accepted only when its name exactly equals this one fixed
                    // string, and a null name is rejected first to avoid a `NullPointerException`.
                    if (extendedBluetoothDevice.name.equals("乐喔S-03")) {
                        return true;
                    }
                    return false;
                }
            }, new WristScannerListener() {
                @Override
                public void onScanFailure(String s) {
                    System.out.println("蓝牙:扫描失败");
                    // Only failure clears the flag here, and after a successful scan it stays set
                    // until `stopWristScanner` runs.
                    ins().isInWristScanner = false;
                }

                @Override
                public void onScanSuccess(ExtendedBluetoothDevice extendedBluetoothDevice) {
                    // Builds a script call with name, address and rssi as quoted string arguments,
                    // with the name followed by a space. For example, rssi -60 arrives in script
                    // as the string "-60".
                    String sendtext = String.format(" cc.director.emit(\"onWristScanner\", \"" + extendedBluetoothDevice.name + " \" , \"" + extendedBluetoothDevice.address + "\" , \"" + extendedBluetoothDevice.rssi + "\") ");
                    // Script evaluation is posted to the game thread instead of running on the SDK
                    // callback thread.
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            CocosJavascriptJavaBridge.evalString(sendtext);
                        }
                    });
                }

                @Override
                public void onScannerStatus(WristScannerListener.ScannerStatus scannerStatus) {
                    System.out.println("蓝牙:扫描状态" + scannerStatus);
                }
            });
        }
    }

    public static void connectWatch(String studentID, String address) {
        // Once service discovery has completed, repeated calls are ignored. While the connection
        // is still in progress the flag is false, so a second call passes this check.
        if (ins().isBluetoothConnect) {
            return;
        }
        // Any running scan is stopped before connecting.
        stopWristScanner();
        System.out.println("蓝牙:连接设备 蓝牙地址==" + address);

        // The IDs are stored before the permission and device checks, so they keep these values
        // even when the method returns early below.
        ins().studentID = studentID;
        ins().targetAddress = address;

        // 判断有没有设备
        IBleDevice curBleDevice = BluetoothWristManager.getInstance().getBleDevice();
        // 取判断蓝牙和蓝牙权限
        boolean isBtPermission = fnNative.checkBluetoothPermissions();
        // The connection is started only when the SDK has a device object and Bluetooth permission
        // is granted.
        if (curBleDevice == null || !isBtPermission) {
            System.out.println("蓝牙:无权限，连接失败");
            return;
        }

        System.out.println("蓝牙:发起连接");
        // The result arrives through `onConectListener`, which then sends the bind command.
        curBleDevice.connect(address);
    }

    // 蓝牙是否连接
    public static boolean getDeviceConnectStatus(){
        System.out.println("蓝牙：是否连接" + ins().isBluetoothConnect);
        // True only between DISCOVERSERVICES_COMPLETED and a later DISCONNECT or NONE status, or
        // an unbind.
        return ins().isBluetoothConnect;
    }

    // 解绑设备
    public static void unbindWatch(){
        System.out.println("蓝牙：解绑");
        // The flag is cleared at once, before the device reports any disconnect status.
        ins().isBluetoothConnect = false;
        byte[] byteSend = DataManager.getUnBindDeviceBytes(false, true);
        Command.newInstance().data = byteSend;

        // The unbind command is written only when the unbind bytes are non-null and a device
        // exists, and only then are the student ID and address cleared.
        if (byteSend != null && BluetoothWristManager.getInstance().getBleDevice() != null) {
            ins().writeCommand(DataManager.getUnBindDeviceBytes(false, true));
            System.out.println("蓝牙：解绑成功");
            ins().studentID = null;
            ins().targetAddress = null;
        }
        IBleDevice bleDevice = BluetoothWristManager.getInstance().getBleDevice();
        // Disconnects whenever a device object exists, whether or not the unbind command was sent.
        if (bleDevice != null) {
            bleDevice.disconnect();
        }
        System.out.println("蓝牙：主动断开连接");
    }

    @Override
    public void onAutoConnectStateChange(boolean isAuto, int connectCount) {
        System.out.println("蓝牙:isAuto=" + isAuto + " connectCount=" + connectCount);
    }

    @Override
    public void onCallbackFailure(String s) {
        System.out.println("蓝牙:onCallbackFailure==" + s);
    }

    @Override
    public void onConectListener(IBleDevice.DeviceStatus deviceStatus) {
        // CONNECTED alone does not mark the device as usable, because services have not yet been
        // discovered.
        if (deviceStatus == IBleDevice.DeviceStatus.CONNECTED) {
            System.out.println("蓝牙:连接成功");
        }
        else if (deviceStatus == IBleDevice.DeviceStatus.CONNECTING) {
            System.out.println("蓝牙:连接中...");
        }
        else if (deviceStatus == IBleDevice.DeviceStatus.DISCOVERSERVICESING) {
            System.out.println("蓝牙:正在获取服务...");
        }
        else if (deviceStatus == IBleDevice.DeviceStatus.DISCONNECT || deviceStatus == IBleDevice.DeviceStatus.NONE) {
            System.out.println("蓝牙:未连接");
            // Both DISCONNECT and NONE count as unconnected, which lets `connectWatch` start a
            // connection again.
            isBluetoothConnect = false;
        }
        else if (deviceStatus == IBleDevice.DeviceStatus.DISCOVERSERVICES_COMPLETED) {
            System.out.println("蓝牙:获取服务成功");
            // Service discovery is the point where commands can be sent, so the connected flag and
            // the bind request are both tied to it.
            isBluetoothConnect = true;

            // 绑定设备
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    // The bind bytes use the student ID and address that `connectWatch` stored.
                    // The command is queued on the game thread, and its result returns as
                    // `BIND_RESULT`.
                    writeCommand(DataManager.getBindDeviceBytes(ins().studentID, ins().targetAddress, false));
                }
            });
        }
    }

    @Override
    public void onConnectFailure(String s) {
        System.out.println("蓝牙:onConnectFailure==" + s);
    }

    @Override
    public void onDataCallback(Callback callback) {
        // Each callback mode is matched by comparing enum names without regard to case, and the
        // checks below are independent `if` statements rather than else-if branches.
        if (callback.mode.name().equalsIgnoreCase(CallbackMode.BIND_RESULT.name())) {
            BindResult bindResult = (BindResult) callback.data;
            // Success sends two events with the same arguments; WAIT means the user must confirm
            // on the band, and any other result only logs a failure.
            if (bindResult.result == ResultMode.SUCCESS) {
                System.out.println("蓝牙:绑定成功");

                String sendtext1 = String.format(" cc.director.emit(\"onConnecthDevice\",\"lws03\", \"" + ins().targetAddress + "\") ");
                String sendtext2 = String.format(" cc.director.emit(\"onConnectBluetoothDevice\",\"lws03\", \"" + ins().targetAddress + "\") ");
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString(sendtext1);
                        CocosJavascriptJavaBridge.evalString(sendtext2);
                    }
                });
            }
            else if (bindResult.result == ResultMode.WAIT) {
                System.out.println("蓝牙:请在手环上点击确定");
            }
            else{
                System.out.println("蓝牙:绑定失败");
            }
        }

        if (callback.mode.name().equalsIgnoreCase(CallbackMode.SPORTS_MODE_STATUS.name())) {
            // `datas[0]` is an index into `SportsMode` and `datas[1]` an index into `SportsState`;
            // out-of-range values throw.
            int[] datas = (int[]) callback.data;
            SportsMode sportsMode = SportsMode.values()[datas[0]];
            SportsState state = SportsState.values()[datas[1]];
            System.out.println("蓝牙:运动状态 == " + sportsMode + " " + state);
        }

        // 运动结果数据
        if (callback.mode.name().equalsIgnoreCase(CallbackMode.SPORTS_RESULT_DATA.name())) {
            // Only calorie and average heart rate are sent to script, as strings; start time, end
            // time and maximum heart rate are only logged.
            SportsReult sportsReult = (SportsReult)callback.data;
            System.out.println("蓝牙：运动数据==起止时间==" + sportsReult.getStartTime() + " " + sportsReult.getEndTime());
            System.out.println("蓝牙：运动数据==平均心率==" + sportsReult.getAvgHeart() + " 最大心率==" + sportsReult.getMaxHeart());
            System.out.println("蓝牙：运动数据==卡路里==" + sportsReult.getCalorie());

            String sendtext = String.format(" cc.director.emit(\"onSportResult\",\"" + sportsReult.getCalorie() + "\", \"" + sportsReult.getAvgHeart() + "\") ");
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString(sendtext);
                }
            });
        }

        // 运动过程中数据
        if (callback.mode.name().equalsIgnoreCase(CallbackMode.SPORTS_PROCESS_DATA.name())) {
            SportProcessBean sportProcessBean = (SportProcessBean)callback.data;
            System.out.println("蓝牙：运动过程 心率==" + sportProcessBean.getHeartRate());

            // Each process update sends only the heart rate to script.
            String sendtext = String.format(" cc.director.emit(\"onSportProcessing\",\"" + sportProcessBean.getHeartRate() + "\") ");
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString(sendtext);
                }
            });
        }

        if (callback.mode.name().equalsIgnoreCase(CallbackMode.SYSNC_STATUS.name())) {
            SyncStatusBean statusBean = (SyncStatusBean)callback.data;
            // Sync status only changes `isSynFinish` on START or FINISH, and other status modes
            // leave it unchanged.
            if(statusBean.getStatusMode() == SyncStatusMode.START) {//开始同步数据
                isSynFinish = false;
            }
            else if(statusBean.getStatusMode() == SyncStatusMode.FINISH) {//结束同步数据
                isSynFinish = true;
            }

            // The data type is a bitmask, and every set bit logs its own line in the order shown.
            // For example, 0x85 logs sport data, then sport detail, then heart-rate data.
            if((statusBean.getDataType() & 1) > 0){//运动数据
                System.out.println("蓝牙：同步运动数据" + callback.data.toString());
            }

            if((statusBean.getDataType() & 0x80) > 0){//运动详情数据
                System.out.println("蓝牙：同步运动详情数据" + callback.data.toString());
            }

            if((statusBean.getDataType() & 2) > 0){//睡眠数据
                System.out.println("蓝牙：同步睡眠数据" + callback.data.toString());
            }

            if((statusBean.getDataType() & 4) > 0){//心率数据
                System.out.println("蓝牙：同步心率数据" + callback.data.toString());
            }

            if((statusBean.getDataType() & 8) > 0){//血压数据
                System.out.println("蓝牙：同步血压数据" + callback.data.toString());
            }

            if((statusBean.getDataType() & 0x10) > 0){//血氧数据
                System.out.println("蓝牙：同步血氧数据" + callback.data.toString());
            }

            if((statusBean.getDataType() & 0x20) > 0){//电池数据
                System.out.println("蓝牙：同步电池数据" + callback.data.toString());
            }

            if((statusBean.getDataType() & 0x40) > 0){//版本数据
                System.out.println("蓝牙：同步版本数据" + callback.data.toString());
            }
        }

    }

    /**
     * Sends the bytes with no tag. When there is no device the bytes are dropped without any
     * error.
     */
    private void writeCommand(byte[] cmds) {
        if (hasDevice() == false)
            return;
        Command command = Command.newInstance();
        command.data = cmds;
        BluetoothWristManager.getInstance().getBleDevice().writeData(command);
    }

    /**
     * Works the same as the untagged overload but also sets `tag`, which is used for the
     * sport-state and sport-result commands.
     */
    private void writeCommand(byte[] cmds, String tag) {
        if (hasDevice() == false) return;

        Command command = Command.newInstance();
        command.tag = tag;
        command.data = cmds;

        BluetoothWristManager.getInstance().getBleDevice().writeData(command);
    }

}
