package com.android.mltcode.blecorelib.bean;

/**
 * 天气 (one day of the weather server's "content" list, read with Gson).
 */
public class WeatherBean {
    public String weather;
    public String icon;
    public String high;
    public String low;
}
