/*
 * Reports an upload's failure, percentage progress and completion to a display.
 */
package me.calrolix.mobile.sdk.shared_views;

public interface UploadProgressable {
    void uploadFailed();
    void uploadProgress(int percentage);
    void uploadCompleted();
}
