/*
 * Tests the amap2D singleton that links AppActivity's map view to the 2D map SDK. setUp resets the
 * singleton's map, recording flag and last position, then starts a fresh activity. privacy grants
 * consent and routes the map through a proxy that records each SDK call and the endpoints of every
 * polyline. With that, tests can check map visibility and placement, track drawing, the track
 * centre, location and step handling, and camera moves.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;

import com.amap.api.interfaces.IAMap;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.PolylineOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Amap2DTest {
    private AppActivity app;
    private AMap map;
    private final List<String> lines = new ArrayList<>(); // lines on the map, "lat,lon>lat,lon"
    private final List<String> calls = new ArrayList<>();
    /**
     * A step detector registered with the shadow SensorManager, so amap2D can find it and sensor
     * events can be sent to its listeners.
     */
    private final Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
    private ShadowSensorManager sensors;

    @Before
    public void start() throws Exception {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(steps);
        // A fresh process: the singleton outlives the activities of earlier tests.
        field("mAMap").set(amap2D.ins(), null);
        amap2D.setIsRecord(false);
        // Zeroing the last position keeps fixes from earlier tests out of updatePosition.
        amap2D.ins().latitude = amap2D.ins().longitude = 0;
        app = Game.start();
    }

    private static Field field(String name) throws Exception {
        Field f = amap2D.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Grants privacy, then wraps the SDK's map so the lines drawn on it are seen (every call still reaches it). */
    private void privacy() throws Exception {
        amap2D.setPrivacy(true);
        AMap real = (AMap) field("mAMap").get(amap2D.ins());
        // AMap wraps an IAMap held in one of its fields; the first field of that type is found and
        // read.
        Field inner = Arrays.stream(AMap.class.getDeclaredFields()).filter(f -> f.getType() == IAMap.class).findFirst().get();
        inner.setAccessible(true);
        IAMap sdk = (IAMap) inner.get(real);
        IAMap spy = (IAMap) Proxy.newProxyInstance(IAMap.class.getClassLoader(), new Class<?>[]{IAMap.class}, (p, m, args) -> {
            calls.add(m.getName());
            if (m.getName().equals("addPolyline")) {
                List<LatLng> points = ((PolylineOptions) args[0]).getPoints();
                lines.add(points.get(0).latitude + "," + points.get(0).longitude + ">" + points.get(1).latitude + "," + points.get(1).longitude);
            } else if (m.getName().equals("clear")) {
                lines.clear();
            }
            try {
                // Unwrapping InvocationTargetException lets callers see the SDK's own exception,
                // just as they would without the proxy.
                return m.invoke(sdk, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        java.lang.reflect.Constructor<AMap> c = AMap.class.getDeclaredConstructor(IAMap.class);
        c.setAccessible(true);
        // A new AMap built around the proxy replaces the real one in mAMap, so amap2D's later
        // calls go through it.
        map = c.newInstance(spy);
        field("mAMap").set(amap2D.ins(), map);
    }

    private void fix(double lat, double lon) {
        Location l = new Location("amap");
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Accuracy 8 shows up as "8.0" in the onLocation event.
        l.setAccuracy(8);
        amap2D.ins().onMyLocationChange(l);
        // Runs the work the fix posted, so drawing and events are done before the asserts.
        Game.idle();
    }

    private LatLng target() {
        return map.getCameraPosition().target;
    }

    @Test
    public void privacyCreatesTheMapOnceHiddenAndVisibleAndSizeMoveIt() throws Exception {
        amap2D.setPrivacy(false);
        assertNull(field("mAMap").get(amap2D.ins()));
        privacy();
        View mapView = app.findViewById(R.id.map);
        View layer = (View) mapView.getParent();
        // Hidden means moved out to x 2000 with the parent layer INVISIBLE.
        assertEquals(2000f, mapView.getX(), 0);
        assertEquals(View.INVISIBLE, layer.getVisibility());
        amap2D.setPrivacy(true);
        // A second consent reuses the same map rather than making a new one.
        assertSame(map, field("mAMap").get(amap2D.ins()));

        amap2D.setMapVisible(true);
        amap2D.setMapSize(1);
        assertEquals(0f, mapView.getX(), 0);
        // Size 1 moves the view up by 285. Size 0 puts y back to 0, and hiding moves the view out
        // to x 2000 again.
        assertEquals(-285f, mapView.getY(), 0);
        assertEquals(View.VISIBLE, layer.getVisibility());
        amap2D.setMapSize(0);
        amap2D.setMapVisible(false);
        assertEquals(0f, mapView.getY(), 0);
        assertEquals(2000f, mapView.getX(), 0);

        AppActivity recreated = Game.start(); // a new layout; consent is reported again
        amap2D.setPrivacy(true);
        // After a new activity, consent binds mMapView to the new layout's view.
        assertSame(recreated.findViewById(R.id.map), field("mMapView").get(amap2D.ins()));
    }

    @Test
    public void showTrackJoinsNeighboursWithinEachSegmentAndCentresTheCamera() throws Exception {
        privacy();
        // Segments are split at &, and points at ;, each written as lat,lon. The three points of
        // the first segment give two lines between neighbours, and the lone point of the second
        // segment gives none.
        amap2D.showTrack("30,120;30.5,120.5;31,121&40,100");
        assertEquals(Arrays.asList("30.0,120.0>30.5,120.5", "30.5,120.5>31.0,121.0"), lines);
        // The camera centres on getCentral of every point, including the lone one.
        LatLng centre = amap2D.ins().getCentral(Arrays.asList(new LatLng(30, 120), new LatLng(30.5, 120.5), new LatLng(31, 121), new LatLng(40, 100)));
        assertEquals(centre.latitude, target().latitude, 1e-4);
        assertEquals(centre.longitude, target().longitude, 1e-4);

        amap2D.clearTrack();
        assertTrue(lines.isEmpty());
        assertTrue(calls.contains("clear"));

        amap2D.showTrack("30,120;31,121");
        amap2D.showTrack(""); // no points: the map is only cleared
        assertTrue(lines.isEmpty());
    }

    @Test
    public void centralIsTheSphericalMeanInLatitudeLongitudeOrder() {
        LatLng same = amap2D.ins().getCentral(Arrays.asList(new LatLng(10, 20), new LatLng(10, 20)));
        assertEquals(10, same.latitude, 1e-9);
        assertEquals(20, same.longitude, 1e-9);
        // Points at longitude 179 and -179 average to 180, not 0. Two points at latitude 60 on
        // opposite meridians average to the pole, latitude 90.
        LatLng across = amap2D.ins().getCentral(Arrays.asList(new LatLng(0, 179), new LatLng(0, -179)));
        assertEquals(180, Math.abs(across.longitude), 1e-9);
        LatLng poles = amap2D.ins().getCentral(Arrays.asList(new LatLng(60, 0), new LatLng(60, 180)));
        assertEquals(90, poles.latitude, 1e-9);
    }

    @Test
    public void myLocationSetsTheStyleListensForStepsAndReportsFixes() throws Exception {
        privacy();
        amap2D.setMyLocationEnabled(true);
        assertTrue(calls.contains("setMyLocationStyle"));
        assertTrue(map.isMyLocationEnabled());
        // Enabling location also registers the step detector listener, and disabling removes it.
        assertTrue(sensors.hasListener(amap2D.ins(), steps));

        fix(30.25, 120.5);
        assertEquals(1, Game.events("onLocation").size());
        // Latitude, longitude and accuracy are sent as quoted strings.
        assertTrue(Game.events("onLocation").get(0).contains("\"30.25\", \"120.5\", \"8.0\""));

        amap2D.setMyLocationEnabled(false);
        assertFalse(sensors.hasListener(amap2D.ins(), steps));
    }

    @Test
    public void recordingDrawsFromTheLastFixAndForwardsStepsOnlyWhileOn() throws Exception {
        privacy();
        amap2D.setMyLocationEnabled(true);
        fix(30, 120);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(steps, new float[]{1f}).build());
        Game.idle();
        // Before recording, a fix draws nothing and a step sends no onStepOrHeart event.
        assertTrue(lines.isEmpty());
        assertTrue(Game.events("onStepOrHeart").isEmpty());

        amap2D.setIsRecord(true);
        fix(30.001, 120.001);
        fix(30.002, 120.002);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(steps, new float[]{1f}).build());
        Game.idle();
        // The fix at 30,120 made before recording is not joined; the line starts at the first fix
        // made while recording.
        assertEquals(Arrays.asList("30.001,120.001>30.002,120.002"), lines);
        assertEquals(1, Game.events("onStepOrHeart").size());

        amap2D.setIsRecord(false);
        fix(30.003, 120.003);
        amap2D.setIsRecord(true);
        fix(30.004, 120.004);
        // The fix made while paused is not joined to the next one, so pausing and resuming adds no
        // line.
        assertEquals(1, lines.size());
    }

    @Test
    public void updatePositionMovesToTheLastFixOnlyAfterOne() throws Exception {
        privacy();
        LatLng before = target();
        // With no fix yet, updatePosition leaves the camera where it was.
        amap2D.updatePosition();
        assertEquals(before, target());

        fix(31.5, 121.25);
        amap2D.updatePosition();
        assertEquals(31.5, target().latitude, 1e-6);
        assertEquals(121.25, target().longitude, 1e-6);
    }
}
