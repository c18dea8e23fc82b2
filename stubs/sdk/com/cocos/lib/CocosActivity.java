/*
 * Stand-in for the Cocos engine's activity (the engine is not rebuilt here): it only lays out
 * a root FrameLayout holding the SurfaceView that the game would draw on.
 */
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class CocosActivity extends Activity {
    private SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        root.addView(mSurfaceView);
        setContentView(root);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }
}
