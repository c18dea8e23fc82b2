package com.android.mltcode.blecorelib.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for the requests to the band maker's server.
 */
public class HttpResultParser {

    /**
     * MD5, upper-case hex, of the parameters sorted by name and joined as "k1=v1&k2=v2&",
     * followed by "key=" and the sign key.
     */
    public static String createSign(Map<String, String> params, String signKey) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        builder.append("key=").append(signKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
