/*
 * Starts the activity once through Game.start and checks what it wires up: the fnNative helpers
 * answer, R.id.map resolves to a MapView, and the game surface view is a direct child of
 * mRootLayout.
 */
package com.cocos.game;

import com.amap.api.maps2d.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startCreatesEveryBridge() throws Exception {
        AppActivity activity = Game.start();

        assertEquals("1.0.0", fnNative.getAppVersionName());
        assertEquals("1.50KB", fnNative.getFormatSize(1536));
        assertTrue(activity.findViewById(R.id.map) instanceof MapView);
        assertEquals(activity.getSurfaceView().getParent(), activity.mRootLayout);
    }
}
