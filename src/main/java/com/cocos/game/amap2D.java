/*
 * Wraps an AMap 2D map view, laid under the Cocos game surface, in a lazily created singleton, and
 * relays location fixes and step-detector events to game scripts. init inflates the map layout and
 * must run before setPrivacy; setPrivacy with consent then creates the map and sensor manager
 * once, and the map, track and sensor methods use them afterward. Tracks arrive as text, are drawn
 * as two-point polylines and centered on their spherical mean. While recording is on, each
 * location fix extends the live track from lastLatLng, and fixes and steps are emitted to the game
 * thread as cc.director events.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.PolylineOptions;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.util.ArrayList;
import java.util.List;

public class amap2D implements AMap.OnMyLocationChangeListener, SensorEventListener {
    /**
     * Static so the static bridge entry points can reach the activity; set by init and used for
     * UI-thread posts, views and the privacy calls.
     */
    private static AppActivity app;
    private static Activity mapActivity;
    /**
     * Guards setPrivacy so the map is created only once per init.
     */
    private boolean     isInitMap       = false;//是否初始化地图的flag
    private View appView=null;
    private MapView     mMapView        = null;  // 地图
    private AMap        mAMap           = null;
    private UiSettings  mUiSettings     = null;
    private SensorManager mSensorMgr = null;

    
    /**
     * Last fix written by onMyLocationChange, stored even when it is 0; updatePosition treats 0 in
     * either coordinate as no fix yet.
     */
    double latitude=0;//度为单位 纬度
    double longitude=0;//度为单位 经度
    double offLatitude =  -0.0008f;
    /**
     * Zoom level used by moveToPosition and setMyLocationEnabled.
     */
    private  int mapScaleSize=18;
    /**
     * When true, location fixes extend the live track and step events reach the game; setIsRecord
     * changes it under the same instance lock that onMyLocationChange holds.
     */
    private boolean isRecord=false;
    private boolean isInitLocationConfig=false;
    /**
     * Previous recorded fix; null means the next fix only starts a new track instead of drawing a
     * line.
     */
    LatLng lastLatLng=null;
    /**
     * Saved state handed to MapView.onCreate when createMap runs.
     */
    private static Bundle instanceState;

    /**
     * The holder defers building the singleton until ins() is first called, relying on class
     * initialization to build it once.
     */
    private static class AmapHolder {
        private static final amap2D instance = new amap2D();
    }

    private amap2D() {
    }

    public static amap2D ins() {
        return AmapHolder.instance;
    }

    //清除地图上绘制的轨迹线
    public static void clearTrack(){
        // Removes all overlays, including every track polyline; needs the map that setPrivacy
        // creates.
        ins().mAMap.clear();
    }

    private void createMap(){
        // Posted to the UI thread because view lookup and MapView.onCreate must run there;
        // mMapView and mAMap are set only once this runnable runs.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapView = app.findViewById(R.id.map);
                mMapView.onCreate(instanceState);
                mAMap = ins().mMapView.getMap();
                mUiSettings = ins().mAMap.getUiSettings();
                mUiSettings.setZoomControlsEnabled(false);
                mUiSettings.setZoomGesturesEnabled(true);
                mAMap.setOnMyLocationChangeListener(ins());//定位回调监听
                // Putting the game surface on top as a media overlay keeps the game drawn above
                // the map layer.
                app.getSurfaceView().setZOrderMediaOverlay(true);
                app.getSurfaceView().setZOrderOnTop(true);
            }
        });
    }

    public void drawLine(List<LatLng> points){
        // Each call adds one polyline of fixed 6-pixel width in opaque ARGB 255,255,84,49.
        mAMap.addPolyline(new PolylineOptions().
                addAll(points).width(6).color(Color.argb(255, 255, 84, 49)));
    }

    /**
     * Averages the points as unit vectors on a sphere and converts the mean back to degrees.
     * An empty list divides by zero and yields NaN coordinates.
     */
    public LatLng getCentral(List<LatLng> points){
        int total = points.size();

        double X = 0;
        double Y = 0;
        double Z = 0;

        for (int i = 0; i < total; i++) {
            double lon = points.get(i).longitude * Math.PI / 180;
            double lat = points.get(i).latitude * Math.PI / 180;

            double x = Math.cos(lat) * Math.cos(lon);
            double y = Math.cos(lat) * Math.sin(lon);
            double z = Math.sin(lat);

            X += x;
            Y += y;
            Z += z;
        }

        X = X / total;
        Y = Y / total;
        Z = Z / total;

        // Example: points (0,0) and (0,90) average to X=0.5, Y=0.5, Z=0, giving Lon=45 degrees and
        // Lat=0.
        double Lon = Math.atan2(Y, X);
        double Hyp = Math.sqrt(X * X + Y * Y);
        double Lat = Math.atan2(Z, Hyp);

        return new LatLng(Lat*180/Math.PI,Lon*180/Math.PI);
    }

    /**
     * Marks the privacy notice as shown and passes the consent to the location SDK on every call;
     * only the first consent after init builds the map, starts it hidden and fetches the sensor
     * manager.
     */
    public static void setPrivacy(boolean permission) {
        AMapLocationClient.updatePrivacyShow(app, true, true);
        AMapLocationClient.updatePrivacyAgree(app, permission);
        if(permission && !ins().isInitMap){
            ins().isInitMap=true;
            ins().createMap();
            // Its runnable is posted after createMap's, so mMapView is already set when the map is
            // moved away.
            setMapVisible( false);
            // Fetched here rather than in init, so setMyLocationEnabled needs consent first.
            ins().mSensorMgr=(SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
        }
    }

    //显示轨迹：各段以 & 分隔，各点以 ; 分隔，经纬度以 , 分隔
    public static void showTrack(String track){
        ins().mAMap.clear();
        // A track with no points only clears the map.
        if (track.isEmpty()) {
            return;
        }
        List<LatLng> points=new ArrayList<LatLng>();
        // Example: "1,2;3,4&5,6" splits into "1,2;3,4" and "5,6"; the first draws one line from
        // (1,2) to (3,4), the second draws none, and all three points feed the center.
        String[] segments = track.split("&");
        for (int i = 0; i < segments.length; i++) {
            String[] pointTexts = segments[i].split(";");
            // Reset per segment so no line joins the last point of one segment to the first point
            // of the next.
            LatLng previous = null;
            for (int j = 0; j < pointTexts.length; j++) {
                String[] coords = pointTexts[j].split(",");
                // Latitude comes first; parsing as float keeps only about seven significant digits
                // of each coordinate.
                LatLng current = new LatLng(Float.parseFloat(coords[0]), Float.parseFloat(coords[1]));
                points.add(current);
                if (previous != null) {
                    List<LatLng> segment=new ArrayList<LatLng>();
                    segment.add(previous);
                    segment.add(current);
                    // Each consecutive pair becomes its own polyline, so a segment of n points
                    // adds n-1 overlays.
                    ins().drawLine(segment);
                }
                previous = current;
            }
        }
        // The camera centers on the mean of every parsed point at mapScaleSize zoom.
        LatLng central = ins().getCentral(points);
        ins().moveToPosition(central.latitude, central.longitude);
    }

    /**
     * Stores the activity and saved state and adds the map layout as a full-screen content view;
     * setPrivacy and every map call depend on this running first.
     */
    public void init(AppActivity cocosActivity, Bundle savedInstanceState) {
        app=  cocosActivity;
        instanceState = savedInstanceState;
        // A new layout holds a new map view, which the next consent creates.
        isInitMap = false;
        LayoutInflater inflater = LayoutInflater.from(app);
        ins().appView = inflater.inflate(R.layout.activity_main, null);
        // Places the map layer one unit below the game surface in Z so the game draws over it.
        ins().appView.setTranslationZ(app.getSurfaceView().getZ() - 1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        app.addContentView(ins().appView, params);
        app.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);//需要放在addContentView之后
    }

    public void saveInstanceState(Bundle outState) {
        //在activity执行onSaveInstanceState时保存地图当前的状态
        if (null != mMapView) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    //显示或隐藏地图
    public static void setMapVisible(boolean visible){
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides by shifting the map 2000 pixels sideways rather than changing its
                // visibility; the layout's own visibility is set by setMapLayerVisible below.
                if(visible){
                    ins().mMapView.setX(0);
                }
                else{
                    ins().mMapView.setX(2000);
                }
            }
        });
        // Only posts work, so both changes apply on the UI thread in the order they were posted.
        ins().setMapLayerVisible( visible);
    }


    public void setMapLayerVisible(boolean isVisible){
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                        // Reasserted each time the layer is shown so the game surface stays above
                        // the map.
                        app.getSurfaceView().setZOrderMediaOverlay(true);
                        app.getSurfaceView().setZOrderOnTop(true);
                    ins().appView.setVisibility(View.VISIBLE);
                } else {
                    ins().appView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public static void setMapSize(int sizeIndex) {
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Index 0 restores the map's top edge; any other index lifts it 285 pixels.
                if(sizeIndex==0){
                    ins().mMapView.setY(0);
                }
                else{
                    ins().mMapView.setY(-285);
                }
            }
        });
    }

    ////控制地图 是否显示小蓝点
    public static void setMyLocationEnabled(boolean isShow){
        if (isShow) {
            System.out.println("设置是否开启小蓝点定位"+ins().mAMap);
            // Zooms first so the location dot appears at the configured zoom level.
            ins().mAMap.moveCamera(CameraUpdateFactory.zoomTo(ins().mapScaleSize));
            // 显示自定义定位小蓝点
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER);
            // Sets the 5000 ms interval between location updates that drive onMyLocationChange.
            myLocationStyle.interval(5000);
            myLocationStyle.strokeColor(Color.argb(0,0,0,0));// 设置圆形的边框颜色 透明
            myLocationStyle.radiusFillColor(Color.argb(0,0,0,0));//设置圆形的填充颜色 透明
            myLocationStyle.showMyLocation(true);//显示定位小蓝点
            ins().mAMap.setMyLocationStyle(myLocationStyle);
            // Turning the dot on stops recording and drops the previous point and all overlays, so
            // a later recording starts an empty track.
            ins().isRecord = false;
            ins().lastLatLng = null;
            ins().mAMap.clear();

            // Step-detector events go to onSensorChanged, which forwards them only while isRecord
            // is set.
            ins().mSensorMgr.registerListener(ins(), ins().mSensorMgr.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR),SensorManager.SENSOR_DELAY_NORMAL);

        }else{
            ins().mSensorMgr.unregisterListener(ins());
        }
        ins().mAMap.setMyLocationEnabled(isShow);
    }

    public void moveToPosition(double latitude,double longitude){
        mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), mapScaleSize, 0, 0)));
    }

    public  static void setIsRecord(boolean recordType){
        // Locked on the singleton, the monitor onMyLocationChange also holds, so the flag and
        // lastLatLng change together between location callbacks.
        synchronized (ins()) {
            ins().isRecord=recordType;
            if(!recordType){
                ins().lastLatLng=null;
            }
        }
    }
    public static void  updatePosition(){
        // Either coordinate at 0 counts as no fix, so the camera is not moved to 0.
        if(ins().latitude==0 || ins().longitude==0){
            return;
        }
        ins().moveToPosition(ins().latitude,ins().longitude);
    }

    @Override
    public synchronized void onMyLocationChange(Location location) {
        // 定位回调监听
        if(location != null) {

            float accuracy = location.getAccuracy();

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // Stored before the zero check, so a 0,0 fix still overwrites the last position, which
            // updatePosition then ignores.
            ins().latitude=latitude;
            ins().longitude=longitude;

            System.out.println("高德SDK 定位回调="+latitude+","+longitude+"精度="+accuracy);
            if(latitude==0&&longitude==0){
                return;
            }
            if(ins().isRecord){
                // While recording, the camera follows each fix.
                ins().moveToPosition(ins().latitude,ins().longitude);
                LatLng currentLatlng=new LatLng(ins().latitude,ins().longitude);
                // The first fix after recording starts only seeds lastLatLng; each later fix draws
                // one line from the previous one, so fixes A, B, C give lines A-B and B-C.
                if(lastLatLng !=null){
                    List<LatLng> segment=new ArrayList<LatLng>();
                    segment.add(lastLatLng);
                    segment.add(currentLatlng);

                    lastLatLng =currentLatlng;
                    drawLine(segment);
                }
                else{
                    lastLatLng =currentLatlng;
                }
            }

            // Latitude, longitude and accuracy are passed as quoted strings, and the event is
            // emitted whether or not recording is on.
            final String script = String.format
                    (" cc.director.emit(\"onLocation\",\""+  latitude + "\", \"" + longitude + "\", \""+ accuracy + "\") ");

            // Queued to the game thread to evaluate the script there.
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    CocosJavascriptJavaBridge.evalString(script);
                }
            });
        } else {

            System.out.println("高德SDK 定位失败");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isRecord && event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) { // 计步
            // The step detector reports 1.0 for each detected step, so each step becomes one
            // onStepOrHeart event.
            if (event.values[0] == 1.0f) {           // 有步数持续加入
                final String script = String.format(" cc.director.emit(\"onStepOrHeart\") ");
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        CocosJavascriptJavaBridge.evalString(script);
                    }
                });
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void pause() {
        // Hides the layer before pausing; mMapView is null before consent, hence the check.
        ins().setMapLayerVisible( false);
        if (mMapView != null) {
            mMapView.onPause();
        }

    }

    public void resume() {
        ins().setMapLayerVisible( true);
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    /**
     * Releases the map view and step listener but leaves the layout and isInitMap untouched; init
     * resets the flag.
     */
    public void destroy() {
        //销毁地图
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this);
        }
    }
}
