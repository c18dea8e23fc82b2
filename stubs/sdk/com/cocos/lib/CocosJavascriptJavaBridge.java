/*
 * Stand-in for the Cocos engine's script bridge: there is no script engine here, so each script
 * that the Java side evaluates is printed and kept, so that a run or a test sees the game's events.
 */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

public class CocosJavascriptJavaBridge {
    public static final List<String> SCRIPTS = new ArrayList<>();

    public static void evalString(String script) {
        SCRIPTS.add(script);
        System.out.println("evalString: " + script);
    }
}
