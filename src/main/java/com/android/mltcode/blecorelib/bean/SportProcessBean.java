/*
 * Holds one sport-progress report of steps, calories, distance and heart rate, fixed at
 * construction.
 */
package com.android.mltcode.blecorelib.bean;

/**
 * 运动过程数据 sent by the band during a sport.
 */
public class SportProcessBean {
    private int step;
    private int calorie;
    private int distance;
    private int heartRate;

    public SportProcessBean(int step, int calorie, int distance, int heartRate) {
        this.step = step;
        this.calorie = calorie;
        this.distance = distance;
        this.heartRate = heartRate;
    }

    public int getStep() {
        return step;
    }

    public int getCalorie() {
        return calorie;
    }

    public int getDistance() {
        return distance;
    }

    public int getHeartRate() {
        return heartRate;
    }

    /**
     * Prints all four values for logging.
     */
    @Override
    public String toString() {
        return "SportProcessBean{step=" + step + ", calorie=" + calorie + ", distance=" + distance
                + ", heartRate=" + heartRate + "}";
    }
}
