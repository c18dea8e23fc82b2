package com.android.mltcode.blecorelib.utils;

import android.content.Context;
import android.text.TextUtils;

import com.android.mltcode.blecorelib.R;
import com.android.mltcode.blecorelib.imp.Device;
import com.android.mltcode.blecorelib.settings.Settings;

/**
 * Holds the application context the library was initialised with, and small helpers that need
 * it or convert server values.
 */
public class ContextUtil {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * True when the connected band is an S02 (its name, without dashes, holds "S02").
     */
    public static boolean isSectorS02() {
        if (context == null) {
            return false;
        }
        String name = Device.getInstance(context).getCachedName();
        return name != null && name.replace("-", "").toUpperCase().contains("S02");
    }

    /**
     * True when the firmware file to flash is a Nordic DFU package (.zip).
     */
    public static boolean isNordicDevice() {
        Settings settings = Settings.getInstance();
        if (settings == null) {
            return false;
        }
        return settings.getString("key_firmware_path", "").toLowerCase().endsWith("zip");
    }

    /**
     * The band's weather code: the 1-based position of the name in R.array.weather_map, 1 when it
     * is not there.
     */
    public static int getWeatherIndex(String weather) {
        if (context == null) {
            return 1;
        }
        String[] weatherMap = context.getResources().getStringArray(R.array.weather_map);
        for (int i = 0; i < weatherMap.length; i++) {
            if (TextUtils.equals(weather, weatherMap[i])) {
                return i + 1;
            }
        }
        return 1;
    }

    /**
     * The leading whole number of a temperature such as "-3℃" or "25"; 0 when there is none.
     */
    public static int toInt(String value) {
        if (value == null) {
            return 0;
        }
        String s = value.trim();
        int end = 0;
        if (end < s.length() && (s.charAt(end) == '-' || s.charAt(end) == '+')) {
            end++;
        }
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        try {
            return Integer.parseInt(s.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The Celsius value of toInt(value), in the unit type names: 0 Celsius, 1 Fahrenheit.
     */
    public static int toInt(String value, int type) {
        int celsius = toInt(value);
        if (type == 1) {
            return Math.round(celsius * 9 / 5f + 32);
        }
        return celsius;
    }
}
