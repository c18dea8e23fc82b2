/*
 * Shows a camera preview through OpenGL ES 2 and lets a listener process each frame on the GPU.
 * openCamera (run on attach) picks the camera, works out the upright frame size, and starts the
 * preview once onSurfaceCreated has made the SurfaceTexture; whichever of the two runs second
 * starts it. Each new camera frame calls requestRender, and onDrawFrame latches the image and
 * calls drawFrame. drawFrame renders the image upright into an offscreen input texture, lets the
 * listener write the output texture, then draws the result on screen. The camera and
 * SurfaceTexture fields are shared between the UI and GL threads under the view's lock; the GL
 * objects belong to the GL thread.
 */
package app.recorder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the preview of the front or back camera through a GL texture. Each camera frame is drawn
 * upright into an input texture, the input and output textures are handed to the
 * OnTextureChangedListener (with the framebuffer holding the input frame still bound), and when the
 * listener returns the output texture is drawn on the view.
 * The camera opens when the view is attached to a window and closes when it is detached;
 * openCamera and closeCamera open and close it in between. The detection session (sport, tracker)
 * is the listener's: the view shows the same preview for any sport.
 */
public class CameraGlView extends GLSurfaceView implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "CameraGlView";

    /**
     * Called from drawFrame once per drawn frame, with two RGBA textures of textureWidth by
     * textureHeight; the listener is expected to fill outTextureId, which is then shown in place
     * of the input.
     */
    public interface OnTextureChangedListener {
        boolean onTextureChanged(int inTextureId, int outTextureId, int textureWidth, int textureHeight);
    }

    /**
     * Shared by both programs: positions pass straight through in clip space, and texture
     * coordinates go through uTexMatrix, so one shader serves both the camera draw and the screen
     * draw.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    /**
     * The camera's SurfaceTexture fills an external OES texture, which can only be read through
     * samplerExternalOES and needs this extension line.
     */
    private static final String CAMERA_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    private static final String TEXTURE_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * Four corners drawn as a triangle strip that covers the whole viewport, with texture
     * coordinates 0..1 given in the same corner order.
     */
    private static final float[] QUAD_POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] QUAD_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final boolean facingBack;
    private OnTextureChangedListener onTextureChangedListener;

    // Camera side (UI thread and GL thread, guarded by this).
    private Camera camera;
    /**
     * Created on the GL thread and read by startPreview on the UI thread, so it is only read or
     * set while holding this.
     */
    private SurfaceTexture surfaceTexture;
    // Upright frame size and the rotation of the camera image onto it.
    private volatile int frameWidth;
    /**
     * Volatile because openCamera writes them on the UI thread and drawFrame reads them on the GL
     * thread; they stay 0 until a camera opens, and drawFrame draws nothing while they are 0.
     */
    private volatile int frameHeight;
    private volatile int frameRotation;

    // GL side (GL thread only).
    private final FloatBuffer quadPositions = floatBuffer(QUAD_POSITIONS);
    private final FloatBuffer quadTexCoords = floatBuffer(QUAD_TEX_COORDS);
    /**
     * cameraMatrix takes the SurfaceTexture's transform each frame, frameMatrix is rebuilt from it
     * in drawFrame, and identityMatrix is used for the final on-screen draw.
     */
    private final float[] cameraMatrix = new float[16];
    private final float[] frameMatrix = new float[16];
    private final float[] identityMatrix = new float[16];
    private int cameraTextureId;
    private int cameraProgram;
    private int textureProgram;
    /**
     * Index 0 is the input texture and 1 the output; null means they must be (re)created at the
     * current frame size, which prepareFrameTextures does.
     */
    private int[] frameTextures;
    private int[] frameBuffer;
    private int texturesWidth;
    private int texturesHeight;
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * The GL ES version must be set before setRenderer. With RENDERMODE_WHEN_DIRTY a frame is
     * drawn only when onFrameAvailable asks for one, so the draw rate follows the camera.
     */
    public CameraGlView(Context context, AttributeSet attrs, String aiSportName, boolean facingBack, boolean hasTrackDevice) {
        super(context, attrs);
        this.facingBack = facingBack;
        Matrix.setIdentityM(cameraMatrix, 0);
        Matrix.setIdentityM(identityMatrix, 0);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setOnTextureChangedListener(OnTextureChangedListener listener) {
        onTextureChangedListener = listener;
    }

    //打开所选的前置或后置摄像头，已打开时不再打开
    public synchronized void openCamera() {
        // Returns at once when a camera is already open, so calling this again (for example from
        // onAttachedToWindow) opens nothing twice.
        if (camera != null) {
            return;
        }
        int wanted = facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        // Takes the first camera whose facing matches; with none, only an error is logged and
        // camera stays null, so nothing is shown.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            Log.e(TAG, "no " + (facingBack ? "back" : "front") + " camera");
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is in use or unavailable; the
            // error is logged and camera stays null.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "camera " + cameraId + " cannot be opened", e);
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int rotation = displayRotation();
        // Back camera with orientation 90 on a display at rotation 0 gives (90 - 0 + 360) % 360 =
        // 90; front camera with orientation 270 at display rotation 90 gives (270 + 90) % 360 = 0.
        frameRotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + rotation) % 360
                : (info.orientation - rotation + 360) % 360;
        // At 90 or 270 the image is turned on its side, so width and height swap: a 1280x720
        // preview at 90 gives an upright frame of 720x1280.
        boolean sideways = frameRotation == 90 || frameRotation == 270;
        frameWidth = sideways ? size.height : size.width;
        frameHeight = sideways ? size.width : size.height;
        // Starts the preview only if onSurfaceCreated has already made the SurfaceTexture;
        // otherwise onSurfaceCreated starts it.
        startPreview();
    }

    //关闭摄像头
    public synchronized void closeCamera() {
        if (camera == null) {
            return;
        }
        // Setting camera to null lets openCamera open it again; surfaceTexture is kept, so a
        // reopened camera starts its preview straight away.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** Starts the preview once both the camera and the GL texture it draws into exist. */
    private synchronized void startPreview() {
        // Called from both openCamera and onSurfaceCreated, so whichever of them runs second is
        // the one that starts the preview.
        if (camera == null || surfaceTexture == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "camera preview cannot start", e);
        }
    }

    /**
     * Turns the display's rotation constant into degrees for the frameRotation formula in
     * openCamera.
     */
    private int displayRotation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        openCamera();
    }

    @Override
    protected void onDetachedFromWindow() {
        closeCamera();
        super.onDetachedFromWindow();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // May arrive on any thread; requestRender only schedules one onDrawFrame on the GL thread.
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs whenever the GL context is created; GL objects of an earlier context are gone then,
        // so frameTextures is reset to null to make drawFrame build new ones.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        cameraTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        cameraProgram = createProgram(CAMERA_FRAGMENT_SHADER);
        textureProgram = createProgram(TEXTURE_FRAGMENT_SHADER);
        frameTextures = null;
        // Publishes the texture under the lock before trying to start the preview, so startPreview
        // on the UI thread sees it.
        SurfaceTexture texture = new SurfaceTexture(cameraTextureId);
        texture.setOnFrameAvailableListener(this);
        synchronized (this) {
            surfaceTexture = texture;
        }
        startPreview();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Kept for the viewport of the final draw onto the view.
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (this) {
            if (surfaceTexture == null) {
                return;
            }
            // Latches the newest camera image into cameraTextureId; its transform matrix is read
            // inside the same lock so it matches the latched image.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(cameraMatrix);
        }
        drawFrame();
    }

    /**
     * One frame: the camera texture drawn upright into the input texture, both textures handed to
     * the listener, then the output texture (the input one without a listener) drawn on the view.
     */
    void drawFrame() {
        // Reads the volatile size once so a concurrent openCamera cannot change it in the middle
        // of the frame.
        int width = frameWidth;
        int height = frameHeight;
        if (width <= 0 || height <= 0) {
            return;
        }
        prepareFrameTextures(width, height);
        int inTextureId = frameTextures[0];
        int outTextureId = frameTextures[1];

        // Camera image, turned upright (and mirrored for the front camera), into the input texture.
        Matrix.setIdentityM(frameMatrix, 0);
        // Built as translate, rotate, mirror, translate back: texture coordinates turn
        // frameRotation degrees about the centre (0.5, 0.5), the front camera is flipped left to
        // right, and the camera's own transform is applied last.
        Matrix.translateM(frameMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(frameMatrix, 0, frameRotation, 0f, 0f, 1f);
        if (!facingBack) {
            Matrix.scaleM(frameMatrix, 0, -1f, 1f, 1f);
        }
        Matrix.translateM(frameMatrix, 0, -0.5f, -0.5f, 0f);
        // multiplyMM gives undefined results when the result array is also an input, hence the
        // clone of frameMatrix.
        Matrix.multiplyMM(frameMatrix, 0, cameraMatrix, 0, frameMatrix.clone(), 0);
        // Draws into the input texture through the framebuffer, with the viewport set to the
        // upright frame size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, inTextureId, 0);
        GLES20.glViewport(0, 0, width, height);
        drawQuad(cameraProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId, frameMatrix);

        int shownTextureId = inTextureId;
        OnTextureChangedListener listener = onTextureChangedListener;
        if (listener != null) {
            // The framebuffer with the input texture attached is still bound and the viewport
            // still matches the frame when the listener runs.
            listener.onTextureChanged(inTextureId, outTextureId, width, height);
            shownTextureId = outTextureId;
        }

        // Framebuffer 0 is the view's own surface; the identity matrix is enough because the input
        // texture is already upright.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        drawQuad(textureProgram, GLES20.GL_TEXTURE_2D, shownTextureId, identityMatrix);
    }

    private void prepareFrameTextures(int width, int height) {
        // New textures are needed only when the size changes, such as 720x1280 after a reopen that
        // gives 1280x720.
        if (frameTextures != null && texturesWidth == width && texturesHeight == height) {
            return;
        }
        if (frameTextures != null) {
            GLES20.glDeleteTextures(2, frameTextures, 0);
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        }
        frameTextures = new int[2];
        frameBuffer = new int[1];
        GLES20.glGenTextures(2, frameTextures, 0);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        for (int texture : frameTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            setTextureParameters(GLES20.GL_TEXTURE_2D);
            // With null data, storage of width by height RGBA pixels is allocated but not filled;
            // the camera draw fills the input texture.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        texturesWidth = width;
        texturesHeight = height;
    }

    /**
     * Looks up the attribute and uniform locations on every call, so it works for both programs;
     * the texture is always bound to unit 0 and sTexture set to 0.
     */
    private void drawQuad(int program, int target, int texture, float[] texMatrix) {
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quadPositions);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Linear filtering without mipmaps and clamp-to-edge wrapping are what ES 2.0 allows for
     * textures whose sizes are not powers of two, such as camera frames.
     */
    private static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Pairs the shared vertex shader with the given fragment shader; a link failure is logged and
     * the program handle is returned all the same.
     */
    private static int createProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Vertex data handed to GL must be in a direct buffer in native byte order; 4 bytes per
        // float, and position 0 makes GL read from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
