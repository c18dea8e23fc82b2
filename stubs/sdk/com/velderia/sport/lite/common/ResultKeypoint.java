/*
 * Stand-in for the pose predictor SDK's keypoint result (the native model it belongs to can't be
 * had). attitudeDetection only declares a field of this type and calls none of its members.
 */
package com.velderia.sport.lite.common;

public class ResultKeypoint {
}
