/*
 * Replacement for the upload SDK's uploader (the SDK and its storage service are not served here):
 * put copies the file at the path into a local bucket folder under the key, reporting progress per
 * block, and completes with a ResponseInfo. The bucket is the folder named by the system property
 * "upload.bucket", by default "upload-bucket" under java.io.tmpdir.
 */
package storage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import http.ResponseInfo;

public final class UploadManager {
    public static final String BUCKET_PROPERTY = "upload.bucket";
    private static final int BLOCK_SIZE = 64 * 1024;

    public static File bucket() {
        return new File(System.getProperty(BUCKET_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "upload-bucket").getPath()));
    }

    public void put(String filePath, String key, String token, CompletionHandler completion,
                    UploadOptions options) {
        File source = filePath == null ? null : new File(filePath);
        if (token == null || token.isEmpty()) {
            completion.complete(key, new ResponseInfo(ResponseInfo.INVALID_TOKEN, "invalid token"), null);
            return;
        }
        if (source == null || !source.isFile()) {
            completion.complete(key, new ResponseInfo(ResponseInfo.FILE_ERROR, "file not found: " + filePath), null);
            return;
        }
        String name = key == null ? source.getName() : key;
        File target = new File(bucket(), name);
        long total = source.length();
        long sent = 0;
        try {
            target.getAbsoluteFile().getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] block = new byte[BLOCK_SIZE];
                int n;
                while ((n = in.read(block)) > 0) {
                    out.write(block, 0, n);
                    sent += n;
                    if (options != null && options.progressHandler != null) {
                        options.progressHandler.progress(key, (double) sent / total);
                    }
                }
            }
        } catch (IOException e) {
            target.delete();
            completion.complete(key, new ResponseInfo(ResponseInfo.FILE_ERROR, e.toString()), null);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("key", name);
            body.put("fsize", sent);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        completion.complete(key, new ResponseInfo(200, null), body);
    }
}
