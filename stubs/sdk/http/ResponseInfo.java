/*
 * Replacement for the upload SDK's response (the SDK is not served under this package): a status
 * code, 200 when the file was stored, and the error text otherwise.
 */
package http;

public final class ResponseInfo {
    public static final int FILE_ERROR = -3;
    public static final int INVALID_TOKEN = -5;

    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{ResponseInfo statusCode:" + statusCode + ", error:" + error + "}";
    }
}
