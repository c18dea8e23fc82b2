/*
 * Game activity that, once its base class has built the views, initialises several singleton
 * helpers with itself and forwards lifecycle events and activity results to them.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    public FrameLayout mRootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the surface view is in place; its parent FrameLayout is
        // kept in the public mRootLayout field.
        mRootLayout = (FrameLayout) getSurfaceView().getParent();
        fnNative.ins().init(this);
        bluetoothRope.ins().init(this);
        bluetoothWatch.ins().init(this);
        // amap2D is the only helper given the saved state, and the only one that receives the
        // save, pause, resume and destroy calls below.
        amap2D.ins().init(this, savedInstanceState);
        attitudeDetection.ins().init(this);
        umengUtil.ins().init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach attitudeDetection only after the superclass has handled them.
        attitudeDetection.ins().codeResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        amap2D.ins().saveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        amap2D.ins().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        amap2D.ins().resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        amap2D.ins().destroy();
    }
}
