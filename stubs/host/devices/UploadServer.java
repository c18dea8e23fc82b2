/*
 * Requests are routed by path: a root POST is parsed as a multipart form, and any other path goes
 * to block, which keeps partial blocks in a shared map by ctx until mkfile joins them. Both routes
 * end in store, which writes the file under its key, or under its hash when there is no key. A
 * refused token or request gives 401 with an error message.
 */
package devices;

import com.qiniu.android.utils.Etag;
import com.qiniu.android.utils.UrlSafeBase64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Stand-in for the upload service behind the Qiniu SDK, on loopback. It takes the SDK's form
 * uploads (a multipart POST with token, key and file) and its block uploads (mkblk, bput, mkfile),
 * refuses a token that is not "accessKey:sign:policy" with a JSON policy naming a scope and a
 * deadline yet to come, and stores
 * each file under its key in the folder named by the system property "upload.bucket" (by default
 * "upload-bucket" under java.io.tmpdir). bringUp points fnNative's UploadManager at it through the
 * system property "upload.host".
 */
public class UploadServer {

    /** The setting fnNative reads for the upload host. */
    public static final String HOST = "upload.host";
    public static final String BUCKET = "upload.bucket";

    /** The blocks of the block uploads under way, by their ctx. */
    private static final Map<String, ByteArrayOutputStream> blocks = new ConcurrentHashMap<>();

    /** Starts the server once and points the uploads at it. */
    public static synchronized void bringUp() {
        if (System.getProperty(HOST) != null) {
            return;
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", UploadServer::handle);
            // Started from a daemon thread, so that its threads are daemons and let the JVM end.
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(HOST, "127.0.0.1:" + http.getAddress().getPort());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("upload server: " + e, e);
        }
    }

    private static File bucket() {
        return new File(System.getProperty(BUCKET,
                new File(System.getProperty("java.io.tmpdir"), "upload-bucket").getPath()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = BandServer.readAll(exchange.getRequestBody());
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        try {
            try {
                JSONObject answer;
                if (path[0].isEmpty()) {
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    Map<String, byte[]> form = form(body, type.substring(type.indexOf("boundary=") + 9));
                    answer = store(text(form.get("token")), text(form.get("key")), form.get("file"));
                } else {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    answer = block(path, auth == null ? null : auth.substring("UpToken ".length()), body);
                }
                reply(exchange, 200, answer);
            } catch (IllegalArgumentException e) {
                reply(exchange, 401, new JSONObject().put("error", e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** mkblk/size, bput/ctx/offset and mkfile/size/key/encodedKey. */
    private static JSONObject block(String[] path, String token, byte[] body) throws JSONException {
        check(token);
        switch (path[0]) {
            case "mkblk": {
                String ctx = UUID.randomUUID().toString();
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                block.write(body, 0, body.length);
                blocks.put(ctx, block);
                // The reply carries only ctx, offset and crc32, while the real service's block
                // replies also include fields such as checksum and host.
                return chunk(ctx, block.size(), body);
            }
            case "bput": {
                ByteArrayOutputStream block = blocks.get(path[1]);
                if (block == null || block.size() != Integer.parseInt(path[2])) {
                    throw new IllegalArgumentException("no such block or offset");
                }
                block.write(body, 0, body.length);
                return chunk(path[1], block.size(), body);
            }
            case "mkfile": {
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                    ByteArrayOutputStream block = blocks.remove(ctx);
                    if (block == null) {
                        throw new IllegalArgumentException("no such block");
                    }
                    file.write(block.toByteArray(), 0, block.size());
                }
                String key = null;
                for (int i = 2; i + 1 < path.length; i += 2) {
                    if (path[i].equals("key")) {
                        key = new String(UrlSafeBase64.decode(path[i + 1]), StandardCharsets.UTF_8);
                    }
                }
                return store(token, key, file.toByteArray());
            }
            default:
                throw new IllegalArgumentException("no such request");
        }
    }

    private static JSONObject chunk(String ctx, int offset, byte[] body) throws JSONException {
        CRC32 crc = new CRC32();
        crc.update(body);
        return new JSONObject().put("ctx", ctx).put("offset", offset).put("crc32", crc.getValue());
    }

    private static JSONObject store(String token, String key, byte[] data) throws JSONException {
        check(token);
        if (data == null) {
            throw new IllegalArgumentException("file is empty");
        }
        String hash = Etag.data(data);
        String name = key == null ? hash : key;
        File target = new File(bucket(), name);
        try {
            target.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(target.toPath(), data);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot store " + name + ": " + e);
        }
        return new JSONObject().put("hash", hash).put("key", name);
    }

    /**
     * A token is "accessKey:sign:policy", the policy URL-safe Base64 of JSON with a scope and a
     * deadline (seconds since 1970) not yet passed.
     */
    private static void check(String token) {
        // Only the token's shape, scope and deadline are checked; the signature part is never
        // verified against a secret key, unlike the real Qiniu service, which rejects a token
        // whose signature does not match.
        String[] parts = token == null ? new String[0] : token.split(":");
        try {
            JSONObject policy = parts.length == 3
                    ? new JSONObject(new String(UrlSafeBase64.decode(parts[2]), StandardCharsets.UTF_8)) : null;
            if (policy != null && policy.has("scope")
                    && policy.optLong("deadline") >= System.currentTimeMillis() / 1000) {
                return;
            }
        } catch (JSONException | IllegalArgumentException e) {
            // refused below
        }
        throw new IllegalArgumentException("bad token");
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> form(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, mark, 0);
        while (start >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, mark, start + mark.length);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"");
            if (name >= 0) {
                byte[] value = new byte[next - 2 - (headEnd + 4)];
                System.arraycopy(body, headEnd + 4, value, 0, value.length);
                parts.put(head.substring(name + 6, head.indexOf('"', name + 6)), value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        exchange.getResponseHeaders().add("X-Reqid", UUID.randomUUID().toString());
        BandServer.reply(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
