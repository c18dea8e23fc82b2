/*
 * Connects the Cocos game's scripts to Android device features: WeChat login and mini-program
 * launch, clipboard, vibration, location with reverse geocoding, orientation sensors, runtime
 * permission checks, cache sizing and clearing, screen orientation and file upload. Most members
 * are static and work through the AppActivity stored by init, so init must run on the ins()
 * singleton before they are used; sensor and upload state live on that single instance. Results
 * that arrive later (login, location, sensor angles, upload progress and outcome) go back to the
 * scripts as cc.director.emit calls, built as script strings and run with
 * CocosJavascriptJavaBridge.evalString on the game thread through CocosHelper.runOnGameThread. The
 * permission checks return the grant state at call time and, when it is missing, fire a request
 * whose answer is not awaited.
 */
package com.cocos.game;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;


/**
 * A singleton that implements SensorEventListener, so the same instance can be registered for
 * sensors and keep the orientation buffers between events.
 */
public class fnNative implements SensorEventListener {

    //登录key
    public static String wx_appid = "YOUR_WECHAT_APP_ID";
    /**
     * Set by init and read by the static helpers that need a context, services or permission
     * checks, so those helpers only work after init has run.
     */
    private static AppActivity app = null;
    /**
     * Shared WeChat API handle; weixin_Init and isWeChatInstall each replace it with a newly
     * created and registered instance.
     */
    public static IWXAPI wx_api;
    /**
     * Obtained in init; addSensor and removeSensor rely on it, so they also depend on init.
     */
    private static SensorManager mSensorMgr = null;
    /**
     * Holds the timestamp of the last sensor event; onSensorChanged uses it only to tell whether
     * any event has been seen yet, with zero meaning none.
     */
    private float mTimestamp;

    /**
     * Private, so the only instance is the one created by SingletonHolder.
     */
    private fnNative() {
    }

    /**
     * Although this is an instance method, it sets class-wide statics; it must run once on ins()
     * first. weixin_Init comes after app is stored because it passes app to the API factory.
     */
    public void init(AppActivity app) {
        System.out.println("其它方法初始化");
        this.app = app;
        weixin_Init();
        this.mSensorMgr = (SensorManager) this.app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The holder class, and with it the instance, is initialized on the first call to ins(), and
     * JVM class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final fnNative INSTANCE = new fnNative();
    }

    public static fnNative ins() {
        return SingletonHolder.INSTANCE;
    }

    // 微信获取登录状态后调用
    public static void callJsFunction(String userInfo) {
        System.out.println("Enter the 回调函数 callJsFunction" + userInfo);

        // JSONObject.quote turns the text into an escaped, quoted string literal, so quotes in
        // userInfo cannot break the script; for example, {"id":1} becomes "{\"id\":1}".
        final String script = "cc.director.emit(\"wxLogin\", " + JSONObject.quote(userInfo) + "  ) ";
        // Each call starts its own Timer thread, which ends after its one task. The emit happens
        // about 500 ms later and is then handed to the game thread, where evalString must run.
        Timer timer = new Timer();//定义一个定时器
        TimerTask task = new TimerTask() {
            public void run() {
                CocosHelper.runOnGameThread(()->evalScript(script));
                timer.cancel();
            }

            private void evalScript(String script) {
                System.out.println("登录成功  ==  " + script);
                CocosJavascriptJavaBridge.evalString(script);
            }
        };
        timer.schedule(task, 500L);//0.5秒后执行定时器中的内容
    }

    /**
     * 剪切复制功能
     */
    public static void clipString(String text) {
        System.out.println("复制文本===" + text);
        // 得到剪贴板管理器
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // Replaces the current primary clip; "text" is only the clip's label, and the copied
        // content is the argument.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 判断微信是否安装
     */
    public static boolean isWeChatInstall() {
        // A new API object is created and registered on every call and overwrites wx_api, so this
        // check also re-initializes the handle that the senders below use.
        wx_api = WXAPIFactory.createWXAPI(app, wx_appid, true);
        wx_api.registerApp(wx_appid);

        if (wx_api.isWXAppInstalled()) {
            return true;
        }
        return false;
    }

    /**
     * 微信api注册
     */
    public static void weixin_Init() {

        // Called from init; the wx_api it stores is the one that weixin_login and
        // weixin_MiniProgram send through.
        wx_api = WXAPIFactory.createWXAPI(app, wx_appid, true);
        wx_api.registerApp(wx_appid);

    }

    /**
     * 微信登录
     */
    public static boolean weixin_login(String callback) {
        // isWeChatInstall runs first and refreshes wx_api. Because isAppInstalled returns true,
        // the whole condition is never true and the request is always sent.
        if (isWeChatInstall() == false && isAppInstalled("com.tencent.mm") == false) {
            return false;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The caller's callback string travels as state and is returned with the authorization
        // response; the login result itself does not come back through this method.
        req.scope = "snsapi_userinfo";
        req.state = callback;
        System.out.println("微信api发送请求 :" + req);
        // True only means the request was handed to wx_api.
        wx_api.sendReq(req);
        return true;
    }

    /**
     * 是否安装了指定应用，目前始终视为已安装
     */
    public static boolean isAppInstalled(String packageName) {
        // packageName is not examined.
        return true;
    }

    /**
     * 拉起小程序
     */
    public static boolean weixin_MiniProgram(String path) {


        // Only isWeChatInstall is checked here, and it re-creates wx_api before the request.
        if (isWeChatInstall() == false) {
            return false;
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";
        req.path = path;
        // Targets the released build of the mini program; path selects the page inside it.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        System.out.println("微信api发送拉取小程序请求 :" + path);
        wx_api.sendReq(req);
        return true;
    }


    /**
     * 获取手机app版本号
     */
    public static String getAppVersionName() {
        // Stays empty unless a non-empty versionName is found, so each failure path returns ""
        // rather than null.
        String versionName = "";
        try {
            PackageManager pm = app.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(app.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // versionName may be null when the package declares none; that case also returns the
            // empty string.
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            }
            return "";
        } catch (Exception e) {
            System.out.println("VersionInfoException");
        }
        return versionName;
    }

    /**
     * 删除文件
     */
    private static boolean deleteDir(File dir) {
        // Directories are emptied depth-first and then deleted themselves, while a plain file
        // skips the loop. The first child that fails to delete stops the walk with false and
        // leaves the remaining entries in place.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // Deletes the now-empty directory or the file itself, so callers remove the directory and
        // not only its contents.
        return dir.delete();
    }

    /**
     * 获取文件夹大小
     *
     * @param file File实例
     * @return long
     */
    public static long getFolderSize(File file) throws Exception {
        // Sums file lengths recursively, and directory entries add nothing themselves. Example:
        // files of 100 and 200 bytes plus a subfolder holding a 50-byte file give 350.
        long size = 0;
        try {
            // listFiles gives null for a non-directory or unreadable path. The loop then throws,
            // and the catch rethrows it as the generic Exception, as it does for an error in any
            // nested call.
            File[] fileList = file.listFiles();
            for (File value : fileList) {
                // 如果下面还有文件
                if (value.isDirectory()) {
                    size = size + getFolderSize(value);
                } else {
                    size = size + value.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("文件遍历搜索的异常！");
        }
        return size;
    }


    /**
     * vibrateTime is in milliseconds; the int is widened to the long that the Vibrator expects.
     */
    public static void vibrate(int vibrateTime) {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(vibrateTime);

    }


    /**
     * 定位
     */
    public static Location getLocation() {
        //1.获取位置管理器
        LocationManager locationManager = (LocationManager)
                app.getSystemService(Context.LOCATION_SERVICE);

        //2.检查定位权限
        if (ContextCompat.checkSelfPermission(app, android.Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED && ContextCompat.checkSelfPermission(app, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            System.out.println("定位权限未开启");
            // A grant of either fine or coarse location skips this branch. The request is
            // asynchronous, so this call still returns null and a later call finds the grant.
            requestAddressPermissions();
            return null;
        }

        // 依次尝试 GPS、网络、被动定位的最后已知位置
        Location location = null;
        // getLastKnownLocation only reads a cached fix and starts no new updates, so any of the
        // three providers can return null.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        System.out.println("使用GPS定位");

        // The next provider is tried only on null, so a stale but non-null GPS fix wins over a
        // newer network one.
        if (location == null) {
            System.out.println("定位GPS定位失败，使用网络定位");
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            System.out.println("定位网络定位失败，使用PASSIVE_PROVIDER");
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }


        // Null means either no location permission or no cached fix from any provider.
        return location;
    }

    /**
     * 请求权限
     */
    private static void requestAddressPermissions() {
        // Request code 0 is shared with every other permission request in this class, so the code
        // alone does not tell which request a result belongs to.
        String[] permissions = {
                android.Manifest.permission.ACCESS_FINE_LOCATION
                , android.Manifest.permission.ACCESS_COARSE_LOCATION
        };
        ActivityCompat.requestPermissions(app, permissions, 0);

    }

    /**
     * cocos 调用定位方法
     */
    public static void GPSUpdates() {
        // Runs on its own thread, as the geocoder blocks on the network, and the emit is moved to
        // the game thread afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {


                // When permission is missing, this call also fires the permission request from
                // this background thread.
                Location location = getLocation();
                String address = "";
                List<Address> listAddr = null;
                try {
                    if (location != null) {
                        System.out.println("获取定位::::" + location.getAltitude());
                        System.out.println("获取定位::::" + location.getLatitude());
                        System.out.println("获取定位::::" + location.getLongitude());
                        System.out.println("获取定位::::" + location.getSpeed());

                        Geocoder geocoder = new Geocoder(app, Locale.getDefault());


                        // Asks for at most one address. The call blocks and can throw, for example
                        // IOException without a network, and the catch below turns that into the
                        // unknown case.
                        listAddr = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } else {
                        System.out.println("获取定位失败::::");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (listAddr != null && !listAddr.isEmpty() && listAddr.get(0) != null) {

                    // The locality of the first match is the value sent to the script.
                    address = listAddr.get(0).getLocality();

                    System.out.println("获取定位::::" + address);
                } else {
                    // Covers no permission, no fix, a geocoder exception and an empty result
                    // alike.
                    address = "未知";


                }

                // The address goes in as a quoted script string literal, for example
                // cc.director.emit("onGPSUpdate","Paris").
                final String script = String.format(" cc.director.emit(\"onGPSUpdate\",%s) ", JSONObject.quote(address));
                // evalString has to run on the game thread, so the emit is posted there instead of
                // running on this worker.
                CocosHelper.runOnGameThread(()->evalScript(script));
            }

            private void evalScript(String script) {
                CocosJavascriptJavaBridge.evalString(script);
            }


        }).start();


    }


    /**
     * Registers the singleton for three sensors at the normal rate; removeSensor undoes all three.
     */
    public static void addSensor() {


        System.out.println("注册陀螺仪");
        // Gyroscope values are never stored, but each gyroscope event still triggers a
        // recomputation and an emit from the latest accelerometer and magnetic readings.
        mSensorMgr.registerListener(fnNative.ins(), mSensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);

        mSensorMgr.registerListener(fnNative.ins(), mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);//加速度

        mSensorMgr.registerListener(fnNative.ins(), mSensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);//磁场
    }

    /**
     * Unregisters the singleton from every sensor in one call.
     */
    public static void removeSensor() {
        System.out.println("注销当前活动的传感监听器");
        mSensorMgr.unregisterListener(fnNative.ins());


    }


    // 计算方向角用的缓冲区
    float[] rotationMatrix = new float[9];
    /**
     * Receives azimuth, pitch and roll, first in radians from getOrientation and then overwritten
     * in place with degrees.
     */
    float[] values = new float[3];
    /**
     * Latest accelerometer and magnetic readings, zero-filled until replaced; clone keeps a copy
     * that does not depend on the event object.
     */
    float[] accValues = new float[3];
    float[] magValues = new float[3];


    /**
     * 传感器数据变化时调用，把方向角度发给 cocos
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The very first event only records its time, and its values are not stored either, so,
        // for example, a first accelerometer reading is dropped.
        if (mTimestamp != 0) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {


                accValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magValues = event.values.clone();
            }

            //获得方向角度
            SensorManager.getRotationMatrix(rotationMatrix, null, accValues, magValues);
            // The orientation comes from the rotation matrix built from the two stored vectors;
            // the boolean result of getRotationMatrix is not consulted before this call.
            SensorManager.getOrientation(rotationMatrix, values);
            // Converts radians to degrees; for example, an azimuth of 1.5708 becomes about 90.0.
            values[0] = (float) Math.toDegrees(values[0]);
            values[1] = (float) Math.toDegrees(values[1]);
            values[2] = (float) Math.toDegrees(values[2]);

            // Each angle is formatted with %s inside single quotes, so the script receives strings
            // such as '90.0' rather than numbers.
            final String script = String.format("cc.director.emit( '%s', '%s', '%s', '%s')", "sensorOn", values[0], values[1], values[2]);

            CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(script));
        }
        // Stored after the check, so the first event only arms the flag.
        mTimestamp = event.timestamp;




    }

    /**
     * Accuracy changes are ignored; only new readings lead to an emit.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * 发起摄像头权限
     */
    public static boolean checkCameraPermissions() {
        //订阅文件管理权限 替代 读写权限
        fnNative.fileManagerPermission();
        boolean checkCamera;
        // fileManagerPermission has already run and may have opened a settings screen on Android
        // 11+. A missing camera grant triggers the request but still returns false, so the caller
        // must check again later.
        checkCamera = ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PERMISSION_GRANTED;
        if (!checkCamera) {
            ActivityCompat.requestPermissions(app, new String[] {Manifest.permission.CAMERA}, 0);
        }
        return checkCamera;
    }

    /**
     * 发起蓝牙权限
     */
    public static boolean checkBluetoothPermissions() {
        boolean checkBT;
        // Before Android 12 the Bluetooth runtime permissions do not exist, so the check passes
        // without asking for anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkBT = ContextCompat.checkSelfPermission(app, Manifest.permission.BLUETOOTH_SCAN) ==
                    PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.BLUETOOTH_CONNECT
                    ) == PERMISSION_GRANTED && ContextCompat.checkSelfPermission(app,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
        } else {
            checkBT = true;
        }
        if (!checkBT) {
            // All four permissions are requested together, even if only one is missing.
            ActivityCompat.requestPermissions(app, new String[] {
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            }, 0);
        }
        return checkBT;
    }


    /**
     * 检测位置和活动识别权限 [Manifest.permission.ACTIVITY_RECOGNITION]
     */
    public static boolean checkRunningPermissions() {
        boolean granted;
        // All three must be granted, and a single missing one triggers a request for all three.
        granted = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(app, Manifest.permission.ACTIVITY_RECOGNITION) == PERMISSION_GRANTED;

        if (!granted) {
            ActivityCompat.requestPermissions(app, new String[] {
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION
            }, 0);
        }
        return granted;
    }

    /**
     * 检测摄像头、位置权限，Android 12 及以上还包括蓝牙权限
     * [android.Manifest.permission.BLUETOOTH_SCAN ,
     * android.Manifest.permission.BLUETOOTH_CONNECT]
     */
    public static boolean checkRopePermissions() {
        boolean checkBT;
        // Before Android 12 the set is camera plus location; from 12 on, Bluetooth scan and
        // connect are added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            checkBT = ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
        } else {
            checkBT = ContextCompat.checkSelfPermission(app, Manifest.permission.BLUETOOTH_SCAN) == PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(app, Manifest.permission.BLUETOOTH_CONNECT) == PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PERMISSION_GRANTED;
        }

        if (!checkBT) {
            // The requested set mirrors the set that was checked for the same API level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(app, new String[] {
                        Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, 0);
            } else {
                ActivityCompat.requestPermissions(app, new String[] {
                        android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA
                }, 0);
            }
        }
        return checkBT;
    }

    /**
     * 检测存储权限
     */
    public static boolean checkStoragePermissions() {
        boolean checkSD;
        // Delegates the check, so the requested set below matches what checkReadPermissions tests:
        // media read permissions on Android 13+, external storage read and write before that.
        checkSD = checkReadPermissions();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (!checkSD) {
                ActivityCompat.requestPermissions(app, new String[] {
                        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_AUDIO
                }, 0);
            }
        } else {
            if (!checkSD) {
                ActivityCompat.requestPermissions(app, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                }, 0);
            }
        }
        return checkSD;
    }

    /**
     * 检测读文件权限
     */
    public static boolean checkReadPermissions() {
        boolean checkSD;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            checkSD = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_MEDIA_IMAGES) == PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.READ_MEDIA_VIDEO) == PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(app, Manifest.permission.READ_MEDIA_AUDIO) == PERMISSION_GRANTED;
        } else {
            checkSD = ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
        }
        return checkSD;
    }


    @SuppressLint("SourceLockedOrientationActivity")
    public static void setOrientation(int orientation) {
        // 0 means portrait and 1 means landscape; any other value, such as -1, releases the lock
        // and lets the system decide.
        switch (orientation) {
            case 0:
                app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case 1:
                app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            default:
                app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    public static boolean bluetoothisEnabled() {
        // A null default adapter means the device has no Bluetooth, which is reported as disabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 清除缓存
     **/
    public static void clearAllCache() {
        // Deletes the cache directory itself, not only its contents; the result of deleteDir is
        // not reported.
        deleteDir(app.getCacheDir());

        // The external cache is only touched when external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(app.getExternalCacheDir());
        }
    }


    public static String getTotalCacheSize() throws Exception {

        // Sums the same directories that clearAllCache deletes; a listing error propagates as the
        // Exception from getFolderSize.
        long cacheSize = getFolderSize(app.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(app.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);


    }


    /**
     * 文件操作管理权限
     */
    public static void fileManagerPermission() {
        System.out.println("检测文件管理权限：");
        // 保存权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 on, all-files access can only be granted on a settings screen, so
            // the app opens that screen for its own package instead of requesting permissions.
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + app.getPackageName());
                intent.setData(uri);
                // Nothing waits for this result, so the grant is only seen by a later check.
                app.startActivityForResult(intent, 0);
            }
        } else if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(app,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Below Android 11, read and write are both requested whenever either one is missing.
            ActivityCompat.requestPermissions(app, new String[] {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 0);
        }
    }

    /**
     * 返回 带单位的大小 *B K M T
     */
    public static String getFormatSize(double cacheSize) {
        // Divides by 1024 per step and stops at the first unit whose value is at least 1.
        // Examples: 500 gives "500.0Byte" (the raw double), 1536 gives "1.50KB" and 3145728 gives
        // "3.00MB".
        double kiloByte = cacheSize / 1024;
        if (kiloByte < 1) {
            return cacheSize + "Byte";
        }

        double mByte = kiloByte / 1024;
        if (mByte < 1) {
            // Going through Double.toString rounds the printed decimal value, so a half-way value
            // such as 1.005 rounds up to 1.01.
            return new BigDecimal(Double.toString(kiloByte)).setScale(2, RoundingMode.HALF_UP).toPlainString() + "KB";
        }

        double gByte = mByte / 1024;
        if (gByte < 1) {
            return new BigDecimal(Double.toString(mByte)).setScale(2, RoundingMode.HALF_UP).toPlainString() + "MB";
        }

        double tByte = gByte / 1024;
        if (tByte < 1) {
            return new BigDecimal(Double.toString(gByte)).setScale(2, RoundingMode.HALF_UP).toPlainString() + "GB";
        }

        // This unit builds the BigDecimal from the double's exact binary value rather than its
        // decimal string, so half-way rounding can differ from the other units.
        return new BigDecimal(tByte).setScale(2, RoundingMode.HALF_UP).toPlainString() + "TB";
    }


    /**
     * Created on the first qiniu_upload call and then shared by every later upload through the
     * singleton.
     */
    UploadManager uploadManager = null;

    public static void qiniu_upload(String path, String key, String token) {

        // This local copy is used only for the null check; the code below reads
        // ins().uploadManager, which holds the newly created manager.
        UploadManager uploadManager = fnNative.ins().uploadManager;
        if (uploadManager == null) {
            // The system property "upload.host" points the uploads at another upload server.
            String host = System.getProperty("upload.host");
            // Without the property, the default configuration is used; with it, a FixedZone
            // holding that single host over plain HTTP. The property is read only when the manager
            // is first created.
            ins().uploadManager = host == null ? new UploadManager() : new UploadManager(
                    new Configuration.Builder().zone(new FixedZone(new String[]{host})).useHttps(false).build());
        }

        System.out.println("文件上传==上传文件路径:" + path);
        System.out.println("文件上传==上传key:" + key);
        System.out.println("文件上传==上传token:***");

        // Only the progress handler is supplied; a percent such as 0.42 is emitted as the string
        // "0.42 ", with a trailing space.
        UploadOptions opt = new UploadOptions(null, null, true, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                System.out.println("文件上传==percent:" + percent);

                final String script = String.format(" cc.director.emit(\"onUploadProgress\", \"" + percent + " \") ");
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        // cocos 脚本须在游戏线程中执行
                        CocosJavascriptJavaBridge.evalString(script);
                    }
                });
            }
        }, null);

        // Starts uploading the local file at path under key with the given token; progress and
        // completion arrive on the callbacks, not as a return value.
        ins().uploadManager.put(path, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                // isOK decides which of the two events the script receives; the key and response
                // are only logged.
                if (info.isOK()) {
                    System.out.println("文件上传==Upload Success");

                    final String script = String.format(" cc.director.emit(\"onUploadSuccess\") ");
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // cocos 脚本须在游戏线程中执行
                            CocosJavascriptJavaBridge.evalString(script);
                        }
                    });
                } else {
                    System.out.println("文件上传==Upload Fail");

                    final String script = String.format(" cc.director.emit(\"onUploadFail\") ");
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            // cocos 脚本须在游戏线程中执行
                            CocosJavascriptJavaBridge.evalString(script);
                        }
                    });
                }
                System.out.println("文件上传" +
                                                   key + " " +
                                                   info + " " +
                                                   res);
                System.out.println("文件上传" + info.error);
            }
        }, opt);


    }


    /**
     * 权限被禁用弹窗
     */
    public static void permissionsDialog(String content) {
        System.out.println("创建授权弹窗");
        // The neutral button opens this app's system settings page so the user can grant a denied
        // permission there, with FLAG_ACTIVITY_NEW_TASK starting it as its own task; the positive
        // button only logs and closes the dialog.
        new AlertDialog.Builder(app).setTitle("授予权限").setMessage(content).setNeutralButton("去授权", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                System.out.println("点击了去授权");
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", app.getPackageName(), null);
                intent.setData(uri);
                app.startActivity(intent);
            }
        }).setPositiveButton("取消", (dialog, which) -> System.out.println("点击了取消")).show();
    }


}
