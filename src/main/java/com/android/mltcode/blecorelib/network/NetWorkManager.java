/*
 * Sends form-encoded HTTP requests to one base URL through a single OkHttp client and hands the
 * raw response text to a RequestCallback. The query methods each build a parameter map and call
 * postRequest, which goes through sendRequest. sendRequest adds a signature to the map and then
 * builds the GET or POST request. The base URL comes from the "blecorelib.baseUrl" system property
 * when it is set; otherwise setUseDevServer picks between two built-in hosts.
 */
package com.android.mltcode.blecorelib.network;

import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * http network manager
 */
public class NetWorkManager {

    /**
     * Created lazily on the first getInstance call. After that, every caller shares this instance,
     * its client and its baseUrl.
     */
    private static NetWorkManager instance;
    OkHttpClient httpClient = new OkHttpClient();


    // The system property "blecorelib.baseUrl" points the requests at another server.
    private String baseUrl = System.getProperty("blecorelib.baseUrl", "https://router.vendor.example");

    /**
     * Passed with the parameter map to HttpResultParser.createSign to produce the "sign" value
     * that every request carries.
     */
    private String signKey = "YOUR_SIGN_KEY";

    private NetWorkManager() {
    }

    public static NetWorkManager getInstance() {
        if (instance == null) {
            instance = new NetWorkManager();
        }
        return instance;
    }


    public void queryHardwareVersion(String hardwareCode, String versionCode, RequestCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("code", hardwareCode);
        map.put("hardwareVersions", versionCode);
        postRequest(map, baseUrl + "/router/device/pckApi/queryNewVersion", callback);
    }

    public void queryBlueNameByMac(String mac, String companyId, RequestCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        // The MAC is upper-cased before sending, so "aa:bb" and "AA:BB" give the same request. A
        // null mac throws here, before any request is made.
        map.put("mac", mac.toUpperCase());
        map.put("companyId", companyId);
        postRequest(map, baseUrl + "/router/device/macApi/queryBlueName", callback);
    }

    public void queryWeather(String cityName, String lat, String lon, RequestCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("cityName", cityName);
        // The date is today's date in the device's default time zone, formatted as year-month-day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        map.put("date", format.format(System.currentTimeMillis()));
        map.put("lat", lat);
        map.put("lon", lon);
        postRequest(map, baseUrl + "/router/content/weather/getWeather", callback);
    }


    public void sendRequest(String method, HashMap<String, String> hashMap, String url, RequestCallback callback) {
        // The signature is computed from the caller's map and then added to that same map. It is
        // therefore computed before "sign" exists and is sent along with the other fields, and the
        // caller's map is changed.
        hashMap.put("sign", HttpResultParser.createSign(hashMap, signKey));
        Iterator<Map.Entry<String, String>> iterator = hashMap.entrySet().iterator();
        Request request;
        // Only the exact string "GET" builds a query-string request; any other method value sends
        // a form POST.
        if ("GET".equals(method)) {
            StringBuilder builder = new StringBuilder();
            builder.append("?");
            // The pairs are joined in HashMap iteration order, which is not fixed. Values are
            // appended as they are, for example "?code=A&sign=X". The hasNext check keeps a "&"
            // off the end.
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(entry.getValue());
                if (iterator.hasNext()) {
                    builder.append("&");
                }
            }
            url += builder.toString();
            DebugLogger.d("NetWorkManager","GET:URL="+url);
            request = new Request.Builder().get().url(url).build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                builder.add(entry.getKey(), entry.getValue());
            }
            request = new Request.Builder().post(builder.build()).url(url).build();
            DebugLogger.d("NetWorkManager","POST:URL="+url);

        }
        // enqueue returns at once. Both callbacks later run on an OkHttp worker thread, not on the
        // caller's thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLogger.d("NetWorkManager", "http request fail");
                DebugLogger.d("NetWorkManager", "errorMsg:" + e.getMessage());
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls onResponse for any HTTP status, so error bodies also reach
                // onSuccess. onFailure is only reached for I/O failures such as a lost connection.
                String result = response.body().string();
                DebugLogger.d("NetWorkManager", "http request : " + result);
                callback.onSuccess(result);
            }
        });
    }

    public void postRequest(HashMap<String, String> map, String url, RequestCallback callback) {
        sendRequest("POST", map, url, callback);
    }


    public void setUseDevServer(boolean isUse) {
        // The system property still takes priority. The flag only chooses the fallback host when
        // the property is not set.
        baseUrl = System.getProperty("blecorelib.baseUrl", isUse ? "https://dev-router.vendor.example" : "https://router.vendor.example");
    }

}
