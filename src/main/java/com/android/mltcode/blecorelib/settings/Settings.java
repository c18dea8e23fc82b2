/*
 * Stores strings, ints and booleans in the app-private preferences file named Settings, and a
 * static field gives access from anywhere to the most recently constructed instance. Each put
 * writes one key and commits at once; each get returns the supplied default when the key is
 * absent.
 */
package com.android.mltcode.blecorelib.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings
{
    private SharedPreferences preferences;

    private static Settings instance;

    public Settings(Context context)
    {
        preferences = context.getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        // getInstance returns null until this constructor has run, and a later construction
        // replaces the shared instance.
        instance = this;
    }

    public static Settings getInstance(){
        return instance;
    }

    public void putString(String key,String value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes to disk synchronously on the calling thread, and its success result is
        // ignored.
        editor.commit();
    }

    public String getString(String key ,String defaultValue){
        return preferences.getString(key, defaultValue);
    }



    public void putInt(String key, int value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key, int defaultValue)
    {
        // A key stored with another type makes SharedPreferences throw ClassCastException rather
        // than return the default.
        return preferences.getInt(key, defaultValue);
    }

    public void putBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return preferences.getBoolean(key, defaultValue);
    }



}
