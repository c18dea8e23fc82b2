package com.cocos.game;

import android.content.pm.PackageManager;

import com.cocos.lib.CocosJavascriptJavaBridge;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import launcher.Launcher;

/** Starts AppActivity on the launcher's phone, as the host does, and reads the game's events. */
public final class Game {
    private Game() {
    }

    public static AppActivity start() {
        grantAll();
        CocosJavascriptJavaBridge.SCRIPTS.clear();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The launcher's phone: permissions granted, shared storage, Bluetooth on. */
    public static void grantAll() {
        try {
            Launcher.prepareHost();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The scripts evaluated so far that emit the named event. */
    public static List<String> events(String name) {
        List<String> found = new ArrayList<>();
        for (String script : CocosJavascriptJavaBridge.SCRIPTS) {
            if (script.contains("'" + name + "'") || script.contains("\"" + name + "\"")) {
                found.add(script);
            }
        }
        return found;
    }
}
