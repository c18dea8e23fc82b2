/*
 * Drives camera-based pose detection and barcode scanning for the Cocos game through a singleton
 * whose state is mostly static. init copies the detection model and label file from assets into
 * the cache directory and initializes the native predictor; setCamera then builds or reopens a
 * CameraGlView, whose frames arrive in onTextureChanged. Each frame runs the predictor and emits
 * the action count, action state and keypoints to the game thread, using the current call type as
 * the event name. exitAIGame clears the call type and closes the camera, and changeCamera restarts
 * with the opposite facing. Scan results come back through codeResult and are emitted as
 * onClickCode.
 */
package com.cocos.game;

import app.recorder.AssetCopier;
import app.recorder.CameraGlView;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velderia.sport.lite.common.ResultKeypoint;
import com.velderia.sport.lite.yolo_detection.Native;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;

public class attitudeDetection implements CameraGlView.OnTextureChangedListener {

    /**
     * Latest predictor results as text, reset to 0 by exitAIGame.
     */
    private static String        actionCount;
    private static String        actionState;
    //手机当前界面
    private static String        cameraCallType        = null;
    /**
     * Cache directory path that the assets are copied into and the predictor reads from.
     */
    private static String        cacheDir;
    private static CameraGlView mSurfaceView;
    private static AppActivity  app;
    /**
     * setCamera reopens the existing view only while this is true; each exit clears it, so the
     * next setCamera builds a new view.
     */
    private static boolean      playing;
    private static String         aiSportName = "plate_support";
    /**
     * Camera facing that changeCamera flips and each new view receives.
     */
    private static boolean           facingBack   = false;
    /**
     * Passed unchanged to predictor.init.
     */
    public static float[]             inputMean    = new float[]{};
    public static float[]             inputStd     = new float[]{};
    private static final Native predictor  = new Native();
    private        String        savedImagePath="";
    /**
     * Keypoints of the last processed frame, serialized into each emitted event.
     */
    float[] keypoint;
    ResultKeypoint[] resultKeypoint;
    private static class AttitudeHolder {
        private static final attitudeDetection instance = new attitudeDetection();
    }

    private attitudeDetection() {
    }

    public static attitudeDetection ins() {
        return AttitudeHolder.instance;
    }

    //切换相机
    public static void changeCamera() {

        playing = false;
        facingBack = !facingBack;
        // Copied before exitAIGame nulls them, then used to reopen with the flipped facing;
        // hasTrackDevice is always passed as true here.
        final String callType = cameraCallType;
        final String sportName = aiSportName;

        exitAIGame();
        //开启摄像头
        setCamera(callType, sportName,true);
    }

    //退出识别功能
    public static void exitAIGame() {
        // Does nothing when no camera session is active, so a second exit is a no-op.
        if (cameraCallType == null) {
            return;
        }
        cameraCallType = null;
        aiSportName = null;

        actionCount = "0";
        actionState = "0";
        playing = false;
        // On the UI thread, after the view that resCamera creates there exists.
        app.runOnUiThread(() -> {
            mSurfaceView.closeCamera();
            mSurfaceView.setVisibility(View.GONE);
        });

    }

    public static void onClickCode(int type) {
        System.out.println("扫描二维码：：：："+type);
        Collection<String> collection = null;
        // 0 accepts all formats, 1 one-dimensional barcodes and 2 QR codes only; any other value
        // leaves collection null.
        if (type == 0) {
            collection = IntentIntegrator.ALL_CODE_TYPES;
        } else if (type == 1) {
            collection = IntentIntegrator.ONE_D_CODE_TYPES;
        } else if (type == 2) {
            collection = Collections.singleton(IntentIntegrator.QR_CODE);
        }
        // Scans with camera 0, torch and beep on, and stops after 15000 ms; codeResult parses the
        // result.
        IntentIntegrator integrator = new IntentIntegrator(app)
                .setOrientationLocked(false)
                .setDesiredBarcodeFormats(collection)
                .setPrompt("请对准二维码")
                .setCameraId(0)
                .setBeepEnabled(true)
                .setBarcodeImageEnabled(false)
                .setTorchEnabled(true)
                .setTimeout(15000);
        integrator.initiateScan();
    }


    public static void setCamera( String callType, String sportName,boolean hasTrackDevice) {
        System.out.println("打开摄像机：："+playing+sportName);
        cameraCallType = callType;
        aiSportName = sportName;
        // Builds a new view unless one is already playing, in which case the existing view is
        // reopened and shown on the UI thread.
        if (!playing) {
            ins().resCamera( facingBack,hasTrackDevice);
        } else {
            app.runOnUiThread(() -> {
                mSurfaceView.openCamera();
                mSurfaceView.setVisibility(View.VISIBLE);
            });
        }
    }

    public void codeResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        String code = "";
        // A missing result or empty contents leaves code as an empty string, which is still
        // emitted.
        if (result != null) {
            if (result.getContents() != null) {
                code = result.getContents();
            }
        }
        System.out.println("查看扫码结果：："+code);
        String  script = String.format("cc.director.emit( '%s', '%s' ) ", "onClickCode", escapeJs(code));
        // Keeps only the text before the first '@', so "abc@x" reaches the game as "abc".
        if(code.split("@").length>0){
            code=code.split("@")[0];
            script = String.format("cc.director.emit( '%s', '%s' ) ", "onClickCode", escapeJs(code));
        }
        System.out.println("查看扫码结果：："+script);
        final String finalScript = script;
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(finalScript));
    }

    //转义扫码内容，避免其作为脚本执行
    private static String escapeJs(String text) {
        // Backslashes are escaped first so those added for quotes and line breaks are not doubled;
        // it's becomes it\'s inside the single-quoted script argument.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }


    public void init(AppActivity act) {
        System.out.println("姿态检测初始化");
        app =  act;
        cacheDir = String.valueOf(act.getCacheDir());
        //拷贝模型文件夹与标签文件到缓存目录
        AssetCopier.copyAssetDir(act,"models/yolov3_mobilenet_v3_for_cpu",act.getCacheDir()+"/models/yolov3_mobilenet_v3_for_cpu");
        AssetCopier.copyAssetFile(act,"labels/coco-labels-2014_2017.txt",act.getCacheDir()+"/labels/coco-labels-2014_2017.txt");
        // Reads the model and labels copied just above, so the copies must come first; the other
        // arguments are fixed values.
        predictor.init(
                cacheDir + "/models/yolov3_mobilenet_v3_for_cpu",
                cacheDir + "/labels/coco-labels-2014_2017.txt",
                1,
                "LITE POWER NO BIND",
                320,
                320,
                inputMean,
                inputStd,
                0.7f);
        playing = false;
    }

    /**
     * playing is set at once, but the view is created later on the UI thread, so mSurfaceView can
     * still be the old view or null when this returns. The old view is removed when the new one
     * takes its place.
     */
    public void resCamera(boolean facingBack, boolean hasTrackDevice) {
        System.out.println("注册相机");
        // Set before the view exists, because the view is only built later on the UI thread.
        playing = true;
        attitudeDetection.facingBack = facingBack;
        // Resets the predictor before the new view starts sending frames.
        predictor.reset();
        app.runOnUiThread(() -> {
            if (mSurfaceView != null) {
                // The old view is removed before the new one is added, so the root layout holds at
                // most one camera view.
                app.mRootLayout.removeView(mSurfaceView);
            }
            mSurfaceView = new CameraGlView(app, null, aiSportName, attitudeDetection.facingBack,hasTrackDevice);
            mSurfaceView.setOnTextureChangedListener(this::onTextureChanged);
            mSurfaceView.setVisibility(View.VISIBLE);
            app.mRootLayout.addView(mSurfaceView);
            app.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);//需要放在addContentView之后
        });
    }

    @Override
    public boolean onTextureChanged(int inTextureId, int outTextureId, int width, int height) {
        // Read once into a local so an exit on another thread cannot null it between the check and
        // the emitted event.
        final String callType = cameraCallType;
        // A frame still in flight after exit has no call type to report under.
        if (callType == null) {
            return false;
        }
        // The predictor's saved flag becomes this listener's return value.
        boolean saved = predictor.process(inTextureId, outTextureId, width, height, null,aiSportName,true);
        // Only the first element of each result array is reported.
        actionCount = Integer.toString(predictor.getActionCount()[0]);
        actionState = Boolean.toString(predictor.getActionState()[0]);
        keypoint=predictor.getKeypoints();
        JSONArray jsonArray = new JSONArray(Arrays.asList(new float[][] { keypoint }));
        final String  resultStr =
                String.format("cc.director.emit( '%s', '%s' , '%s' , '%s' ) ", callType, actionCount, actionState,jsonArray);
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(resultStr));
        return saved;
    }
}
