/*
 * Plain stand-in for the pose predictor SDK's Native class, which wraps a native pose model
 * (loaded from the model folder and label file given to init) that can't be had here. It keeps the
 * predictor's bookkeeping for the members attitudeDetection calls: whether init was given a model,
 * the action count and state per session (cleared by reset and when the sport changes) and the
 * keypoints of the last frame. With no model, no person is found in a frame: the keypoints stay
 * empty, the count unchanged, the state false, the output texture gets the input frame with nothing
 * drawn on it (copied from the bound framebuffer, which holds the input frame), and no frame is
 * saved.
 */
package com.velderia.sport.lite.yolo_detection;

import android.opengl.GLES20;

public class Native {
    private boolean initialized;

    private String sportName;
    private final int[] actionCount = new int[]{0};
    private final boolean[] actionState = new boolean[]{false};
    private float[] keypoints = new float[0];

    public boolean init(String modelDir, String labelPath, int cpuThreadNum, String cpuPowerMode,
                        int inputWidth, int inputHeight, float[] inputMean, float[] inputStd,
                        float scoreThreshold) {
        initialized = modelDir != null && labelPath != null && inputWidth > 0 && inputHeight > 0;
        return initialized;
    }

    public void reset() {
        actionCount[0] = 0;
        actionState[0] = false;
        keypoints = new float[0];
    }

    /**
     * Runs the model on the frame in inTextureId, drawing its result into outTextureId, and returns
     * whether the frame was saved to savedImagePath.
     */
    public boolean process(int inTextureId, int outTextureId, int textureWidth, int textureHeight,
                           String savedImagePath, String sportName, boolean drawResult) {
        if (sportName != null && !sportName.equals(this.sportName)) {
            this.sportName = sportName;
            reset();
        }
        if (!initialized || textureWidth <= 0 || textureHeight <= 0) {
            return false;
        }
        // No model: no person found in this frame, so nothing is drawn over it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outTextureId);
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, textureWidth, textureHeight);
        keypoints = new float[0];
        actionState[0] = false;
        return false;
    }

    public int[] getActionCount() {
        return actionCount;
    }

    public boolean[] getActionState() {
        return actionState;
    }

    public float[] getKeypoints() {
        return keypoints;
    }
}
