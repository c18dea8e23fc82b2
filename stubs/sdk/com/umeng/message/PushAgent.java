/*
 * Stand-in for Umeng push's agent (the push SDK with this API is not served; there is no push
 * server here). It registers the device under a token it makes and keeps, and keeps the push
 * switch, the aliases and the tags on the device; every request that needs a registered device
 * fails until register has answered. Callbacks answer on the main looper, as the SDK's arrive
 * asynchronously.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushSettingCallback;
import com.umeng.message.api.UPushTagCallback;
import com.umeng.message.common.inter.ITagManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {
    private static final int MAX_TAGS = 1024;
    private static PushAgent instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Set<String>> aliases = new HashMap<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private String deviceToken;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void onAppStart() {
        prefs.edit().putLong("last_start", System.currentTimeMillis()).apply();
    }

    public void register(final UPushRegisterCallback callback) {
        String token = prefs.getString("device_token", null);
        if (token == null) {
            // The token is a random UUID with its dashes removed, made here on the device, whereas
            // the real SDK gets its device token from Umeng's push service. It is stored in the
            // preferences with the push switch turned on, so later register calls return the same
            // token, even from a new instance.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).putBoolean("enabled", true).apply();
        }
        final String registered = token;
        handler.post(() -> {
            deviceToken = registered;
            callback.onSuccess(registered);
        });
    }

    public void setMessageHandler(UmengMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void enable(UPushSettingCallback callback) {
        setEnabled(true, callback);
    }

    public void disable(UPushSettingCallback callback) {
        setEnabled(false, callback);
    }

    private void setEnabled(final boolean enabled, final UPushSettingCallback callback) {
        handler.post(() -> {
            if (deviceToken == null) {
                callback.onFailure("-1", "device not registered");
                return;
            }
            prefs.edit().putBoolean("enabled", enabled).apply();
            callback.onSuccess();
        });
    }

    public void addAlias(String alias, String type, UPushAliasCallback callback) {
        changeAlias(alias, type, false, false, callback);
    }

    public void setAlias(String alias, String type, UPushAliasCallback callback) {
        changeAlias(alias, type, true, false, callback);
    }

    public void deleteAlias(String alias, String type, UPushAliasCallback callback) {
        changeAlias(alias, type, false, true, callback);
    }

    private void changeAlias(final String alias, final String type, final boolean replace, final boolean delete,
                             final UPushAliasCallback callback) {
        handler.post(() -> {
            if (deviceToken == null) {
                callback.onMessage(false, "device not registered");
                return;
            }
            Set<String> ofType = aliases.computeIfAbsent(type, t -> new HashSet<>());
            if (delete) {
                boolean removed = ofType.remove(alias);
                callback.onMessage(removed, removed ? "ok" : "alias not found");
                return;
            }
            if (replace) {
                ofType.clear();
            }
            ofType.add(alias);
            callback.onMessage(true, "ok");
        });
    }

    public ITagManager getTagManager() {
        return tagManager;
    }

    private final ITagManager tagManager = new ITagManager() {
        @Override
        public void addTags(UPushTagCallback<Result> callback, String... added) {
            changeTags(callback, added, true);
        }

        @Override
        public void deleteTags(UPushTagCallback<Result> callback, String... deleted) {
            changeTags(callback, deleted, false);
        }
    };

    private void changeTags(final UPushTagCallback<ITagManager.Result> callback, final String[] changed, final boolean add) {
        handler.post(() -> {
            boolean ok = deviceToken != null && (!add || tags.size() + changed.length <= MAX_TAGS);
            if (ok) {
                for (String tag : changed) {
                    if (add) {
                        tags.add(tag);
                    } else {
                        tags.remove(tag);
                    }
                }
            }
            callback.onMessage(ok, new ITagManager.Result(ok ? "ok" : "fail", MAX_TAGS - tags.size()));
        });
    }
}
