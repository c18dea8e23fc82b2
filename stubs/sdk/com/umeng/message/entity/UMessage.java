/*
 * Stand-in for Umeng push's message (the push SDK with this API is not served): the title and text
 * that the default notification shows, and the custom key/value extras.
 */
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

public class UMessage {
    public String title = "";
    public String text = "";
    public Map<String, String> extra = new HashMap<>();
}
