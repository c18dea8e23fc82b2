/*
 * Replacement for the upload SDK's per-upload options (the SDK is not served under this package):
 * UploadManager reads only the progress handler; the other arguments are kept as given.
 */
package storage;

import android.os.CancellationSignal;

import java.util.Map;

public final class UploadOptions {
    final Map<String, String> params;
    final String mimeType;
    final boolean checkCrc;
    final ProgressHandler progressHandler;
    final CancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         ProgressHandler progressHandler, CancellationSignal cancellationSignal) {
        this.params = params;
        this.mimeType = mimeType;
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
