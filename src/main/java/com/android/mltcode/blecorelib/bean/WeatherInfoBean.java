/*
 * Derives the issue time and the forecast date from one Date and stores the weather code and
 * temperatures, all fixed at construction for the band's weather message.
 */
package com.android.mltcode.blecorelib.bean;

import java.util.Calendar;
import java.util.Date;

/**
 * 天气信息: the issue time and the day of the forecast (both from date), weather code and
 * temperatures. tempSymbol is 1 for a current temperature below zero, temp its absolute value.
 */
public class WeatherInfoBean {
    private byte issuedMonth;
    private byte issuedDay;
    private byte issuedHour;
    private byte issuedMinute;
    private int weatherYear;
    private int weatherMonth;
    private int weatherDay;
    private int weatherType;
    private int tempSymbol;
    private int temp;
    private int maxTemp;
    private int minTemp;

    public WeatherInfoBean(Date date, int weatherType, int temp, int maxTemp, int minTemp) {
        // Fields are read in the device's default time zone; issue month and day and the forecast
        // month and day come from the same Calendar, so each pair is equal.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.MONTH counts from 0, so January 0 is stored as 1.
        issuedMonth = (byte) (cal.get(Calendar.MONTH) + 1);
        issuedDay = (byte) cal.get(Calendar.DAY_OF_MONTH);
        issuedHour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        issuedMinute = (byte) cal.get(Calendar.MINUTE);
        // Only the last two digits of the year are kept, as the remainder of division by 100.
        weatherYear = cal.get(Calendar.YEAR) % 100;
        weatherMonth = cal.get(Calendar.MONTH) + 1;
        weatherDay = cal.get(Calendar.DAY_OF_MONTH);
        this.weatherType = weatherType;
        // A current temperature of -5 gives tempSymbol 1 and temp 5; 0 and above give tempSymbol 0
        // and the value unchanged. maxTemp and minTemp keep their sign.
        this.tempSymbol = temp < 0 ? 1 : 0;
        this.temp = Math.abs(temp);
        this.maxTemp = maxTemp;
        this.minTemp = minTemp;
    }

    public byte getIssuedMonth() {
        return issuedMonth;
    }

    public byte getIssuedDay() {
        return issuedDay;
    }

    public byte getIssuedHour() {
        return issuedHour;
    }

    public byte getIssuedMinute() {
        return issuedMinute;
    }

    public int getWeatherYear() {
        return weatherYear;
    }

    public int getWeatherMonth() {
        return weatherMonth;
    }

    public int getWeatherDay() {
        return weatherDay;
    }

    public int getWeatherType() {
        return weatherType;
    }

    public int getTempSymbol() {
        return tempSymbol;
    }

    public int getTemp() {
        return temp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public int getMinTemp() {
        return minTemp;
    }
}
