/*
 * Drives attitudeDetection's static camera and code-scanner calls against Robolectric's shadow
 * camera and activity, and reads the results back as emitted game scripts through Game.events.
 * Each test starts with no camera open and facing front, with two cameras registered, and finds
 * the preview that setCamera made as the last child of mRootLayout. Frames are pushed by calling
 * the view's private drawFrame and then draining the main looper. The scan tests check both the
 * intent sent to the scanner and how codeResult turns its reply into an onClickCode event.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import app.recorder.CameraGlView;

@RunWith(RobolectricTestRunner.class)
public class AttitudeDetectionTest {
    private AppActivity app;

    @Before
    public void start() throws Exception {
        attitudeDetection.exitAIGame(); // a fresh process: nothing open, front camera
        // attitudeDetection keeps its state in static fields that outlive each test in the same
        // JVM, so the private facingBack flag is forced to false by reflection; a changeCamera in
        // an earlier test would otherwise leave the next test on the back camera.
        Field facing = attitudeDetection.class.getDeclaredField("facingBack");
        facing.setAccessible(true);
        facing.set(null, false);
        // Id 0 faces back and id 1 faces front, so getLastOpenedCameraId shows which way the code
        // opened: 1 after setCamera, 0 after changeCamera.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        app = Game.start();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * setCamera adds its CameraGlView at the end of mRootLayout, so the newest preview is the last
     * child; after changeCamera that child is the replacement view.
     */
    private CameraGlView lastView() {
        return (CameraGlView) app.mRootLayout.getChildAt(app.mRootLayout.getChildCount() - 1);
    }

    /** One camera frame through the view, as its GL renderer draws it. */
    private static void frame(CameraGlView view) throws Exception {
        // drawFrame is private, so it is looked up and made accessible by reflection; the
        // Game.idle that follows runs whatever the frame posted to the main looper.
        Method draw = CameraGlView.class.getDeclaredMethod("drawFrame");
        draw.setAccessible(true);
        draw.invoke(view);
        Game.idle();
    }

    private static Camera camera(CameraGlView view) throws Exception {
        // The open Camera sits in a private field; reading it lets tests check that it was
        // released and that exitAIGame set it to null.
        Field f = CameraGlView.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(view);
    }

    @Test
    public void setCameraShowsTheFrontCameraAndEmitsEachFrameUnderTheCallType() throws Exception {
        // The call type "onPlate" becomes the name of the event that every frame is emitted under.
        attitudeDetection.setCamera("onPlate", "plate_support", true);
        CameraGlView view = lastView();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        frame(view);
        List<String> events = Game.events("onPlate");
        assertEquals(1, events.size());
        // One frame gives exactly one script, carrying the call type followed by '0', 'false' and
        // '[[]]' in that order; the message argument prints the whole script when the check fails.
        assertTrue(events.get(0), events.get(0).contains("'onPlate', '0' , 'false' , '[[]]'"));
    }

    @Test
    public void changeCameraOpensTheOtherCameraForTheSameCallType() throws Exception {
        attitudeDetection.setCamera("onPlate", "plate_support", true);
        CameraGlView front = lastView();
        Camera frontCamera = camera(front);
        // changeCamera builds a new view instead of reusing the old one: the old view is hidden
        // and detached, its camera released, and camera 0, the back one, is opened.
        attitudeDetection.changeCamera();
        CameraGlView back = lastView();
        assertNotSame(front, back);
        assertEquals(View.GONE, front.getVisibility());
        assertNull(front.getParent()); // the new view takes the old one's place
        assertTrue(shadowOf(frontCamera).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Frames of the replacement view still go out under the call type given to the first
        // setCamera.
        frame(back);
        assertEquals(1, Game.events("onPlate").size());
    }

    @Test
    public void exitClosesTheCameraAndHidesTheViewOnceOnly() throws Exception {
        int children = app.mRootLayout.getChildCount();
        attitudeDetection.exitAIGame(); // nothing open
        assertEquals(children, app.mRootLayout.getChildCount());

        attitudeDetection.setCamera("onPlate", "plate_support", true);
        CameraGlView view = lastView();
        Camera camera = camera(view);
        // Closing hides the view, releases the camera and sets the view's camera field to null.
        attitudeDetection.exitAIGame();
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera(view));

        // The view is made visible again so that a second exit would show if it did anything; with
        // nothing open it leaves the view alone.
        view.setVisibility(View.VISIBLE);
        attitudeDetection.exitAIGame();
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void exitFromTheGameThreadRightAfterTheFirstOpenClosesTheNewCamera() throws Exception {
        // Clearing the static mSurfaceView makes setCamera take the path where no view exists yet
        // and one has to be created on the UI thread.
        Field current = attitudeDetection.class.getDeclaredField("mSurfaceView");
        current.setAccessible(true);
        current.set(null, null); // the first open in this process
        // Both calls run on a separate thread standing in for the game thread, and the main looper
        // is not drained until after join.
        Thread game = new Thread(() -> {
            attitudeDetection.setCamera("onPlate", "plate_support", true);
            attitudeDetection.exitAIGame(); // before the UI thread has made the view
        });
        // An exception on that thread would not fail the test by itself, so the handler stores it
        // for the assertion below.
        Throwable[] failure = new Throwable[1];
        game.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        game.start();
        game.join();
        // Draining the main looper now runs the delayed view creation; the earlier exit must still
        // win, leaving the new view hidden and holding no camera.
        Game.idle();
        assertNull(failure[0]);
        CameraGlView view = lastView();
        assertEquals(View.GONE, view.getVisibility());
        assertNull(camera(view));
    }

    @Test
    public void onClickCodeScansTheChosenFormatsAndEmitsTheTextBeforeTheAt() {
        // The argument picks the formats: 1 asks for a list with UPC_A and without QR_CODE, 0
        // leaves SCAN_FORMATS unset, and 2 asks for QR_CODE alone.
        attitudeDetection.onClickCode(1);
        String oneD = shadowOf(app).getNextStartedActivityForResult().intent.getStringExtra("SCAN_FORMATS");
        assertTrue(oneD.contains("UPC_A") && !oneD.contains("QR_CODE"));
        attitudeDetection.onClickCode(0);
        // No format list: the scanner reads every format.
        assertFalse(shadowOf(app).getNextStartedActivityForResult().intent.hasExtra("SCAN_FORMATS"));
        attitudeDetection.onClickCode(2);
        Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));

        // The result reaches the activity the way the scanner would deliver it; after idling,
        // exactly one onClickCode event carries "abc", the text before '@'.
        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "abc@123"));
        Game.idle();
        assertEquals(1, Game.events("onClickCode").size());
        assertTrue(Game.events("onClickCode").get(0).contains("'onClickCode', 'abc' )"));
    }

    /**
     * Feeds codeResult directly with the scanner's request code and returns the latest onClickCode
     * script; a null text means no result intent at all, as on a cancel.
     */
    private static String scanned(int resultCode, String text) {
        Intent data = text == null ? null : new Intent().putExtra("SCAN_RESULT", text);
        attitudeDetection.ins().codeResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
        Game.idle();
        List<String> events = Game.events("onClickCode");
        return events.get(events.size() - 1);
    }

    @Test
    public void codeResultEscapesTheTextSplitsAtTheFirstAtAndSendsEmptyWhenCancelled() {
        // it's\x@y@z is cut at the first '@' to it's\x, then the quote and the backslash are each
        // escaped with a backslash, giving it\'s\\x inside the single quotes.
        assertTrue(scanned(Activity.RESULT_OK, "it's\\x@y@z").contains("'onClickCode', 'it\\'s\\\\x' )"));
        // A lone '@' is emitted unchanged, so an '@' at the very start does not split the text.
        assertTrue(scanned(Activity.RESULT_OK, "@").contains("'onClickCode', '@' )"));
        // A cancelled scan with no data still emits the event, with an empty string.
        assertTrue(scanned(Activity.RESULT_CANCELED, null).contains("'onClickCode', '' )"));
    }
}
