/*
 * Checks fnNative's static bridge calls one by one against Robolectric shadows, from the WeChat
 * replies through WXEntryActivity to device services, permissions, settings screens, cache sizing
 * and Qiniu upload. Most tests start the activity with Game.start, call fnNative, then read the
 * outcome from a shadow or from the scripts collected by Game.events. Work that finishes on
 * another thread or a timer is awaited by sleeping in real time and draining the main looper,
 * through waitTimer and awaitEvent. GeocoderService replaces the geocoder so a test can add
 * places, and UploadServer writes uploaded objects into a temporary folder.
 */
package com.cocos.game;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.qiniu.android.utils.UrlSafeBase64;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velderia.sport.camer.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import devices.GeocoderService;
import devices.UploadServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class FnNativeTest {

    /**
     * Parent folders are created first, since subfolders such as img do not exist yet, then that
     * many zero bytes are written.
     */
    private static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
    }

    /**
     * Builds the WeChat callback activity and hands it the reply directly, as the SDK would; the
     * caller checks that it finished.
     */
    private static WXEntryActivity reply(BaseResp resp) {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(resp);
        return entry;
    }

    /** Shared storage present, and all-files access (an app op) as the user set it in settings. */
    private static void allFilesAccess(AppActivity app, int mode) {
        ShadowEnvironment.addExternalDir("sdcard");
        int uid = app.getApplicationInfo().uid;
        // The mode is set for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), mode);
    }

    /**
     * A real sleep, not looper time, because the work being waited for runs on the wall clock; the
     * idle then runs whatever it posted to the main looper.
     */
    private static void waitTimer(long ms) throws InterruptedException {
        Thread.sleep(ms);
        Game.idle();
    }

    @Test
    public void weixinLoginSendsRequestAndReplyEmitsCode() throws Exception {
        Game.start();
        // True means the auth request was handed to the SDK.
        assertTrue(fnNative.weixin_login("state"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "CODE-1";
        assertTrue(reply(resp).isFinishing());
        // The code is not emitted at once; it appears only after a delay, waited out here with 800
        // ms.
        assertTrue(Game.events("wxLogin").isEmpty());
        waitTimer(800);
        assertEquals(1, Game.events("wxLogin").size());
        assertTrue(Game.events("wxLogin").get(0).contains("\"CODE-1\""));
    }

    @Test
    public void weixinMiniProgramReplyHandled() throws Exception {
        Game.start();
        // The SDK reports WeChat missing here, so no request goes out.
        assertFalse(fnNative.isWeChatInstall());
        assertFalse(fnNative.weixin_MiniProgram("pages/index?id=1"));
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        assertTrue(reply(resp).isFinishing());
        waitTimer(800);
        // The mini-program reply finishes the activity like any other but never produces a wxLogin
        // event.
        assertTrue(Game.events("wxLogin").isEmpty());
    }

    @Test
    public void loginReplyFailureEmitsNothing() throws Exception {
        Game.start();
        SendAuth.Resp denied = new SendAuth.Resp();
        // A non-zero errCode marks the reply as failed; the activity still finishes and no code is
        // emitted.
        denied.errCode = -4;
        assertTrue(reply(denied).isFinishing());
        waitTimer(800);
        assertTrue(Game.events("wxLogin").isEmpty());
    }

    @Test
    public void clipStringPutsTextOnClipboard() {
        AppActivity app = Game.start();
        fnNative.clipString("邀请码 42");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text must arrive unchanged, non-ASCII characters included, as the first item of the
        // primary clip.
        assertEquals("邀请码 42", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void appVersionIsManifestVersionName() {
        Game.start();
        assertEquals("1.0.0", fnNative.getAppVersionName());
    }

    @Test
    public void vibrateForGivenTime() {
        AppActivity app = Game.start();
        fnNative.vibrate(300);
        // The duration is passed through in milliseconds.
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void setOrientationPortraitLandscapeOrFree() {
        AppActivity app = Game.start();
        // 1 asks for landscape, 0 for portrait, and any other value, such as 7, leaves the
        // orientation unspecified.
        fnNative.setOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        fnNative.setOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
        fnNative.setOrientation(7);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.getRequestedOrientation());
    }

    @Test
    public void bluetoothisEnabledFollowsAdapter() {
        Game.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The result follows the adapter's enabled state at each call.
        assertTrue(fnNative.bluetoothisEnabled());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(fnNative.bluetoothisEnabled());
    }

    /** GPSUpdates, then the game thread until its event arrives. */
    private static String gpsUpdate() throws InterruptedException {
        int before = Game.events("onGPSUpdate").size();
        fnNative.GPSUpdates();
        awaitEvent("onGPSUpdate", before);
        return Game.events("onGPSUpdate").get(before);
    }

    /** The game thread until one more of the named event than before has arrived. */
    private static void awaitEvent(String name, int before) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, then insists on exactly one new
        // event, so a duplicate fails as well as a miss.
        for (int i = 0; i < 500 && Game.events(name).size() == before; i++) {
            waitTimer(10);
        }
        assertEquals(before + 1, Game.events(name).size());
    }

    @Test
    public void gpsUpdatesEmitsLocalityOrUnknown() throws Exception {
        AppActivity app = Game.start();
        // With no last known location the event carries the fallback text.
        assertTrue(gpsUpdate().contains("\"未知\""));

        Thread[] geocodedOn = new Thread[1];
        // The subclass records which thread reads the locality, so the test can tell where
        // geocoding ran.
        Address hangzhou = new Address(Locale.CHINA) {
            @Override
            public String getLocality() {
                geocodedOn[0] = Thread.currentThread();
                return super.getLocality();
            }
        };
        hangzhou.setLatitude(30.27);
        hangzhou.setLongitude(120.15);
        hangzhou.setLocality("杭州市");
        GeocoderService.addPlace(hangzhou);
        // A network fix close to the added place is set as the last known location, and the lookup
        // must come back with that place's locality.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.17);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        assertTrue(gpsUpdate().contains("\"杭州市\""));
        // The geocoder blocks on the network, so it never runs on the UI thread.
        assertNotSame(Looper.getMainLooper().getThread(), geocodedOn[0]);
    }

    @Test
    public void sensorsEmitAnglesAfterFirstReading() {
        AppActivity app = Game.start();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(acc);
        sensors.addSensor(mag);
        fnNative.addSensor();
        // fnNative.ins() itself is the listener registered for both sensors.
        assertTrue(sensors.hasListener(fnNative.ins(), acc));
        assertTrue(sensors.hasListener(fnNative.ins(), mag));

        // An accelerometer reading alone emits nothing; angles come only once both sensors have
        // reported.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[] {0f, 0f, 9.81f}).setTimestamp(1_000L).build());
        Game.idle();
        assertTrue(Game.events("sensorOn").isEmpty());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mag).setValues(new float[] {0f, 20f, -40f}).setTimestamp(2_000L).build());
        Game.idle();
        // Flat and facing magnetic north: azimuth, pitch and roll all 0 degrees.
        assertEquals("cc.director.emit( 'sensorOn', '0.0', '-0.0', '-0.0')", Game.events("sensorOn").get(0));

        // Removing unregisters the listener from every sensor.
        fnNative.removeSensor();
        assertFalse(sensors.hasListener(fnNative.ins()));
    }

    @Test
    public void permissionChecksTrueWhenGrantedElseRequest() {
        AppActivity app = Game.start();
        // With all-files access allowed and Game.start granting the rest, every check passes
        // without any permission request.
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        assertTrue(fnNative.checkCameraPermissions());
        assertTrue(fnNative.checkBluetoothPermissions());
        assertTrue(fnNative.checkRunningPermissions());
        assertTrue(fnNative.checkRopePermissions());
        assertTrue(fnNative.checkStoragePermissions());
        assertTrue(fnNative.checkReadPermissions());
        assertTrue(shadowOf(app).getLastRequestedPermission() == null);

        Application context = RuntimeEnvironment.getApplication();
        // Denying only CAMERA fails the camera check, which then requests exactly that permission;
        // the rope check fails with it too.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(fnNative.checkCameraPermissions());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        assertFalse(fnNative.checkRopePermissions());

        // With BLUETOOTH_CONNECT and ACTIVITY_RECOGNITION denied, the Bluetooth check requests a
        // list that starts with BLUETOOTH_SCAN, not only the denied one, and the running check
        // fails as well.
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACTIVITY_RECOGNITION);
        assertFalse(fnNative.checkBluetoothPermissions());
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(fnNative.checkRunningPermissions());

        // Denying READ_MEDIA_VIDEO fails both the read and the storage checks, and the request
        // starts with READ_MEDIA_IMAGES.
        shadowOf(context).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        assertFalse(fnNative.checkReadPermissions());
        assertFalse(fnNative.checkStoragePermissions());
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void fileManagerPermissionOpensAllFilesSettings() {
        AppActivity app = Game.start();
        // While access is allowed nothing is started; once the app op reads MODE_ERRORED, the
        // all-files settings screen for this package is opened for a result.
        allFilesAccess(app, AppOpsManager.MODE_ALLOWED);
        fnNative.fileManagerPermission();
        assertTrue(shadowOf(app).peekNextStartedActivityForResult() == null);
        allFilesAccess(app, AppOpsManager.MODE_ERRORED);
        fnNative.fileManagerPermission();
        Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void permissionsDialogOpensAppSettings() {
        AppActivity app = Game.start();
        // The dialog shows the given message, and its neutral button opens this app's details page
        // in settings.
        fnNative.permissionsDialog("请开启相机权限");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请开启相机权限", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Game.idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void cacheSizeAndClearing() throws Exception {
        AppActivity app = Game.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        write(new File(app.getCacheDir(), "a.bin"), 1024);
        write(new File(app.getExternalCacheDir(), "img/b.bin"), 512);
        // 1024 bytes in the internal cache plus 512 in the external one make 1536, shown as
        // "1.50KB".
        assertEquals("1.50KB", fnNative.getTotalCacheSize());
        fnNative.clearAllCache();
        assertEquals(0, app.getCacheDir().list().length);
        assertEquals(0, app.getExternalCacheDir().list().length);
        // After clearing, both folders are empty and the total is zero in the Byte unit.
        assertEquals("0.0Byte", fnNative.getTotalCacheSize());
    }

    @Test
    public void formatSizeUnitStepsAndRounding() {
        // Below 1024 the value stays in bytes with one decimal, as "1023.0Byte"; from 1024 up it
        // is divided by 1024 per unit step and shown with two decimals.
        assertEquals("1.50KB", fnNative.getFormatSize(1536));
        assertEquals("1023.0Byte", fnNative.getFormatSize(1023));
        assertEquals("1.00KB", fnNative.getFormatSize(1024));
        // 1029 / 1024 = 1.0049 gives "1.00", while 1030 / 1024 = 1.0059 gives "1.01".
        assertEquals("1.00KB", fnNative.getFormatSize(1029));
        assertEquals("1.01KB", fnNative.getFormatSize(1030));
        // 1048575 / 1024 = 1023.999 rounds to 1024.00 yet stays in KB, because the unit is chosen
        // before rounding.
        assertEquals("1024.00KB", fnNative.getFormatSize(1024 * 1024 - 1));
        assertEquals("1.00MB", fnNative.getFormatSize(1024 * 1024));
        assertEquals("1.50GB", fnNative.getFormatSize(1.5 * (1L << 30)));
        assertEquals("1.00TB", fnNative.getFormatSize(1L << 40));
        // 2^51 / 2^40 = 2048: TB is the largest unit, so bigger sizes keep growing in TB.
        assertEquals("2048.00TB", fnNative.getFormatSize(1L << 51));
    }

    @Test
    public void folderSizeWalksNestedFoldersAndFailsOnMissing() throws Exception {
        File root = Files.createTempDirectory("walk").toFile();
        write(new File(root, "a"), 10);
        write(new File(root, "x/b"), 20);
        write(new File(root, "x/y/z/c"), 30);
        new File(root, "empty").mkdirs();
        // 10 + 20 + 30 = 60 across three nesting depths; the empty folder adds nothing.
        assertEquals(60, fnNative.getFolderSize(root));
        try {
            fnNative.getFolderSize(new File(root, "missing"));
            fail();
        } catch (Exception expected) {
            // A missing folder is an error, not a size of zero, and its message is fixed.
            assertEquals("文件遍历搜索的异常！", expected.getMessage());
        }
    }

    @Test
    public void qiniuUploadStoresFileOrFails() throws Exception {
        AppActivity app = Game.start();
        File bucket = Files.createTempDirectory("bucket").toFile();
        // The bucket folder is set by system property before the server starts, so uploads land in
        // it.
        System.setProperty(UploadServer.BUCKET, bucket.getPath());
        UploadServer.bringUp();
        // The token is an access key, a signature and a URL-safe Base64 policy naming the scope
        // and a deadline, the shape Qiniu upload tokens take.
        String token = "ak:sign:" + UrlSafeBase64.encodeToString("{\"scope\":\"videos\",\"deadline\":4102444800}");
        File video = new File(app.getFilesDir(), "run.mp4");
        Files.write(video.toPath(), "frames".getBytes(StandardCharsets.UTF_8));
        fnNative.qiniu_upload(video.getPath(), "user/7/run.mp4", token);
        awaitEvent("onUploadSuccess", 0);
        List<String> progress = Game.events("onUploadProgress");
        // The last progress report is 1.0, full completion, and the object holds the file's bytes
        // under the given key.
        assertTrue(progress.get(progress.size() - 1).contains("\"1.0 \""));
        assertEquals("frames", new String(Files.readAllBytes(new File(bucket, "user/7/run.mp4").toPath()), StandardCharsets.UTF_8));

        // A missing local file fails the upload.
        fnNative.qiniu_upload(new File(app.getFilesDir(), "gone.mp4").getPath(), "gone.mp4", token);
        awaitEvent("onUploadFail", 0);
        // A policy deadline of 1 lies in the past, so this upload is refused and gives the second
        // failure event.
        fnNative.qiniu_upload(video.getPath(), "other.mp4", "ak:sign:" + UrlSafeBase64.encodeToString("{\"scope\":\"videos\",\"deadline\":1}"));
        awaitEvent("onUploadFail", 1);
        // Neither failure adds a success or stores an object.
        assertEquals(1, Game.events("onUploadSuccess").size());
        assertFalse(new File(bucket, "gone.mp4").exists());
        assertFalse(new File(bucket, "other.mp4").exists());
    }
}
