/*
 * Holds the summary of one finished sport as the band reports it, fixed at construction.
 */
package com.android.mltcode.blecorelib.bean;

/**
 * 单次运动结果 sent by the band; start and end times are as the band sends them (seconds).
 */
public class SportsReult {
    private int sportType;
    /**
     * Longs, so second counts from the band are held without overflow; endTime minus startTime
     * gives the length in seconds.
     */
    private long startTime;
    private long endTime;
    private int avgHeart;
    private int maxHeart;
    private int calorie;

    public SportsReult(int sportType, long startTime, long endTime, int avgHeart, int maxHeart, int calorie) {
        this.sportType = sportType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.avgHeart = avgHeart;
        this.maxHeart = maxHeart;
        this.calorie = calorie;
    }

    public int getSportType() {
        return sportType;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getAvgHeart() {
        return avgHeart;
    }

    public int getMaxHeart() {
        return maxHeart;
    }

    public int getCalorie() {
        return calorie;
    }

    /**
     * Prints every field for logging.
     */
    @Override
    public String toString() {
        return "SportsReult{sportType=" + sportType + ", startTime=" + startTime + ", endTime=" + endTime
                + ", avgHeart=" + avgHeart + ", maxHeart=" + maxHeart + ", calorie=" + calorie + "}";
    }
}
