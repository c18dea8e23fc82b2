/*
 * Replacement for the upload SDK's completion callback (the SDK is not served under this package):
 * UploadManager calls it once per put with the key, the response and its JSON body (null on failure).
 */
package storage;

import org.json.JSONObject;

import http.ResponseInfo;

public interface CompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
