/*
 * The launcher: plays the host's part (Android, here Robolectric) and the game scripts' part, and no
 * more. It starts AppActivity on a phone with the manifest's permissions granted (a user who allows
 * them), shared storage, Bluetooth on, two cameras, the motion sensors, a last known location with
 * its place, and brings up the device and server stand-ins, then reads the game's calls from standard input, one
 * `<class> <method> [args…]` a line (for example `fnNative getFormatSize 1536`; an argument with
 * spaces goes in double quotes; `sleep <ms>` waits), calls that public static method of
 * com.cocos.game.<class> with the arguments converted to its parameter types, prints what it
 * returns, and lets the looper run so posted work and the emitted events (printed by the engine
 * stand-in's evalString) show; it ends with its input. The other lines play the host: `scan <text>`
 * answers the scanner screen that the app started last with that text, `wechat <code>` delivers
 * WeChat's login reply with that code to WXEntryActivity, as the SDK would, `sensor <name> <values…>`
 * a sensor reading to the listeners registered for that sensor, `location <lat> <lon> <accuracy>` a
 * fix through the map SDK's own location source, `frame` one camera frame drawn through the open
 * CameraGlView as its GL thread draws it, and `push <key> <value>` a push notification with that
 * extra through the push stand-in to the message handler registered with it.
 */
package launcher;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.amap.api.interfaces.IAMap;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.autonavi.amap.mapcore2d.Inner_3dMap_location;
import com.autonavi.amap.mapcore2d.Inner_3dMap_locationListener;
import com.cocos.game.AppActivity;
import com.cocos.game.amap2D;
import com.cocos.game.attitudeDetection;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.velderia.sport.camer.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.recorder.CameraGlView;
import devices.BandDevice;
import devices.BandServer;
import devices.GeocoderService;
import devices.RopeDevice;
import devices.UploadServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class Launcher {
    /** The phone's sensors, by the names that `sensor` lines give. */
    private static final Map<String, Integer> SENSORS = Map.of("accelerometer", Sensor.TYPE_ACCELEROMETER,
            "magnetic", Sensor.TYPE_MAGNETIC_FIELD, "step", Sensor.TYPE_STEP_DETECTOR);
    /** The camera views whose GL surface has been created. */
    private static final Set<CameraGlView> SURFACES = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What every phone here has: the app's permissions granted, shared storage, a notification sound, Bluetooth on. */
    public static void prepareHost() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** The phone's cameras, motion sensors and last known place. */
    private static void prepareHardware() {
        Application app = RuntimeEnvironment.getApplication();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            camera.orientation = 90;
            ShadowCamera.addCameraInfo(id, camera);
        }
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        for (int type : SENSORS.values()) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        Address place = new Address(Locale.CHINA);
        place.setLatitude(39.9042);
        place.setLongitude(116.4074);
        place.setLocality("北京市");
        GeocoderService.addPlace(place);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void run() throws Exception {
        prepareHost();
        prepareHardware();
        BandServer.bringUp();
        UploadServer.bringUp();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        RopeDevice.bringUp();
        BandDevice.bringUp();
        settle(200);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            List<String> words = split(line.trim());
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words.get(0).equals("sleep")) {
                settle(Long.parseLong(words.get(1)));
                continue;
            }
            try {
                if (!playHost(activity, words)) {
                    call(words);
                }
            } catch (InvocationTargetException e) {
                System.out.println("! " + e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(words.get(0).equals("wechat") ? 1000 : 200);
        }
    }

    /** The host's lines: a screen's answer, a sensor reading, a location fix, a camera frame, a push. */
    private static boolean playHost(AppActivity activity, List<String> words) throws ReflectiveOperationException {
        switch (words.get(0)) {
            case "scan":
                Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", words.get(1)));
                return true;
            case "wechat":
                SendAuth.Resp reply = new SendAuth.Resp();
                reply.errCode = 0;
                reply.code = words.get(1);
                Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(reply);
                return true;
            case "sensor":
                SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = manager.getDefaultSensor(SENSORS.get(words.get(1)));
                float[] values = new float[words.size() - 2];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Float.parseFloat(words.get(i + 2));
                }
                shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
                return true;
            case "location":
                // The map SDK's own location source hands each fix of its location engine to the map.
                AMap map = fieldOfType(amap2D.ins(), AMap.class);
                LocationSource source = fieldOfType(fieldOfType(map, IAMap.class), LocationSource.class);
                Inner_3dMap_location fix = new Inner_3dMap_location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words.get(1)));
                fix.setLongitude(Double.parseDouble(words.get(2)));
                fix.setAccuracy(Float.parseFloat(words.get(3)));
                ((Inner_3dMap_locationListener) source).onLocationChanged(fix);
                return true;
            case "frame":
                // attitudeDetection's camera view, while shown; its GL thread creates the surface once, then draws.
                CameraGlView view = fieldOfType(attitudeDetection.ins(), CameraGlView.class);
                if (view == null || view.getVisibility() != View.VISIBLE) {
                    throw new IllegalStateException("no camera view is open");
                }
                if (SURFACES.add(view)) {
                    view.onSurfaceCreated(null, null);
                    view.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                }
                view.onDrawFrame(null);
                return true;
            case "push":
                UMessage message = new UMessage();
                message.extra.put(words.get(1), words.get(2));
                PushAgent.getInstance(activity).getMessageHandler().handleMessage(activity, message);
                return true;
            default:
                return false;
        }
    }

    /** The value of the owner's (or its class's) field of that type. */
    @SuppressWarnings("unchecked")
    private static <T> T fieldOfType(Object owner, Class<T> type) throws IllegalAccessException {
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                return (T) field.get(owner);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " in " + owner.getClass().getName());
    }

    private static void call(List<String> words) throws ReflectiveOperationException {
        Class<?> bridge = Class.forName("com.cocos.game." + words.get(0));
        List<String> args = words.subList(2, words.size());
        for (Method method : bridge.getMethods()) {
            if (method.getName().equals(words.get(1)) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == args.size()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
                Object returned = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + returned);
                }
                return;
            }
        }
        throw new NoSuchMethodException(words.get(0) + "." + words.get(1) + " with " + args.size() + " arguments");
    }

    private static Object convert(String text, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == short.class || type == Short.class) return Short.parseShort(text);
        if (type == byte.class || type == Byte.class) return Byte.parseByte(text);
        return text;
    }

    /** Lets real threads work for a moment and runs the main looper over the same span of its clock. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) words.add(word.toString());
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) words.add(word.toString());
        return words;
    }
}
