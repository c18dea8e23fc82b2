/*
 * Replacement for the upload SDK's progress callback (the SDK is not served under this package):
 * UploadManager calls it with the key and the share of the file sent so far, from 0 to 1.
 */
package storage;

public interface ProgressHandler {
    void progress(String key, double percent);
}
