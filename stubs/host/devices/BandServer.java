/*
 * Serves JSON answers and generated firmware packages over HTTP on loopback, from a JSON data file
 * read in bringUp, which also publishes the server's URL as a system property and returns at once
 * when that property is already set. Each request goes through handle: paths under /firmware/ are
 * answered without a sign check, while the others first have their parameters parsed into a
 * name-sorted map by params, which sign hashes in that order and compares with the sent sign.
 * Lookups through find return the first entry of a data array whose field matches, or null.
 * Because firmware seeds its random payloads with the version code, the packsize it reports for a
 * version equals the length of the package later downloaded, and byte 12 of each header carries
 * the block count.
 */
package devices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Stand-in for the band maker's server (NetWorkManager's base URL), on loopback. It answers the
 * three requests NetWorkManager makes -- the newest firmware for a hardware code, the weather of a
 * city, the Bluetooth names of a MAC -- from stubs/host/devices/band-server.json (or the file the
 * property "bandserver.data" names), refuses requests whose sign is wrong, and serves the firmware
 * packages it names under /firmware/, generated from the data: per block a 27-byte header
 * (bytes 0-7 "BANDOTA" and the block index, 8-11 version code, 13-16 payload size and 17-20 the
 * payload's CRC32, little-endian) and the payload.
 */
public class BandServer {

    /** The setting NetWorkManager reads for its base URL. */
    public static final String BASE_URL = "blecorelib.baseUrl";

    private final JsonObject data;
    private final String baseUrl;

    private BandServer(JsonObject data, String baseUrl) {
        this.data = data;
        this.baseUrl = baseUrl;
    }

    /** Starts the server once and points NetWorkManager at it. */
    public static synchronized void bringUp() {
        if (System.getProperty(BASE_URL) != null) {
            return;
        }
        try {
            String file = System.getProperty("bandserver.data", "stubs/host/devices/band-server.json");
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            String url = "http://127.0.0.1:" + http.getAddress().getPort();
            BandServer server = new BandServer(data, url);
            http.createContext("/", server::handle);
            // Started from a daemon thread, so that its threads are daemons and let the JVM end.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(BASE_URL, url);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("band server: " + e, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/firmware/")) {
            JsonObject version = find("versions", "file", path.substring("/firmware/".length()));
            if (version == null) {
                reply(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/octet-stream", firmware(version));
            }
            return;
        }
        Map<String, String> params = params(exchange);
        JsonObject answer = new JsonObject();
        if (!sign(params).equals(params.get("sign"))) {
            answer.addProperty("retCode", 4001);
            answer.addProperty("message", "sign error");
        } else if (path.equals("/router/device/pckApi/queryNewVersion")) {
            JsonObject version = find("versions", "code", params.get("code"));
            if (version == null) {
                answer.addProperty("retCode", 4004);
                answer.addProperty("message", "no firmware for hardware " + params.get("code"));
            } else {
                JsonObject out = new JsonObject();
                for (String key : new String[]{"version", "version_name", "version_desc", "isforced"}) {
                    out.add(key, version.get(key));
                }
                out.addProperty("pack_path", baseUrl + "/firmware/" + version.get("file").getAsString());
                out.addProperty("packsize", firmware(version).length);
                answer.addProperty("retCode", 0);
                answer.add("data", out);
            }
        } else if (path.equals("/router/content/weather/getWeather")) {
            JsonObject weather = find("weather", "cityName", params.get("cityName"));
            JsonArray list = new JsonArray();
            if (weather != null) {
                JsonObject out = new JsonObject();
                out.add("cityName", weather.get("cityName"));
                out.add("currTemp", weather.get("currTemp"));
                out.add("pm25", weather.get("pm25"));
                out.addProperty("forecastDate", params.get("date") + " " + weather.get("publishTime").getAsString());
                out.addProperty("content", weather.get("content").toString());
                list.add(out);
            }
            answer.addProperty("retCode", weather == null ? 4004 : 0);
            answer.add("data", list);
        } else if (path.equals("/router/device/macApi/queryBlueName")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("blueNames")) {
                if (e.getAsJsonObject().get("mac").getAsString().equals(params.get("mac"))) {
                    list.add(e);
                }
            }
            answer.addProperty("retCode", 0);
            answer.add("data", list);
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "application/json;charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** MD5 (upper-case hex) of the parameters but "sign", sorted, as "k=v&...", then "key=" and the sign key. */
    private String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("sign")) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append("key=").append(data.get("signKey").getAsString());
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form body (POST) or query (GET) parameters, sorted by name. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new TreeMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The package of a version entry: one header and payload per size in "blocks". */
    static byte[] firmware(JsonObject version) {
        int code = Integer.parseInt(version.get("version").getAsString());
        Random random = new Random(code);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonArray blocks = version.getAsJsonArray("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            byte[] payload = new byte[blocks.get(i).getAsInt()];
            random.nextBytes(payload);
            CRC32 crc = new CRC32();
            crc.update(payload);
            byte[] header = new byte[27];
            System.arraycopy("BANDOTA".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 7);
            header[7] = (byte) i;
            putInt(header, 8, code);
            header[12] = (byte) blocks.size();
            putInt(header, 13, payload.length);
            putInt(header, 17, (int) crc.getValue());
            out.write(header, 0, header.length);
            out.write(payload, 0, payload.length);
        }
        return out.toByteArray();
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
