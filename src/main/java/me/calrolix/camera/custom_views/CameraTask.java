/*
 * Runs one camera operation on the executor it is started on and, for the open request, carries
 * the opened camera back to the UI thread. doInBackground either opens and configures the camera
 * or calls the matching CameraOps method on the preview. The preview is held weakly, so a queued
 * task does nothing once the preview is gone. An opened camera with no preview left, or from a
 * cancelled task, is released.
 */
package me.calrolix.camera.custom_views;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

class CameraTask extends AsyncTask<CameraOperationsParams, Void, Camera> {

    private String TAG = "CameraTask";
    // Target picture width; the supported size closest to it is used.
    public static int DESIRED_RESOLUTION_WIDTH = 1920;

    private WeakReference<CameraPreview> mWeakPreviewReference;

    CameraTask(CameraPreview preview) {
        mWeakPreviewReference = new WeakReference<>(preview);
    }

    /**
     * Opens the default camera, picks the picture size whose width is nearest the target and a
     * preview size nearest that width, turns on zsl when the device lists it, and asks for JPEG.
     * Any exception is logged and the camera reference, if any, is still returned. A failed open
     * returns null, which onPostExecute ignores.
     */
    private Camera setUpCamera() {
        Camera camera = null;

        try {
            camera = Camera.open();
            Camera.Parameters parameters;
            parameters = camera.getParameters();
            Camera.Size bestSize = CameraTask.findBestMatchedSize(parameters.getSupportedPictureSizes(), DESIRED_RESOLUTION_WIDTH);
            Log.d(TAG, String.format("Desired width %d, height %d", bestSize.width, bestSize.height));
            parameters.setPictureSize(bestSize.width,
                    bestSize.height);

            // Preview size closest to the chosen picture width
            Camera.Size previewSize = CameraTask.findBestMatchedSize(parameters.getSupportedPreviewSizes(), bestSize.width);
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width,
                        previewSize.height);
                Log.d(TAG, String.format("Set preview size to: width %d, height %d", previewSize.width, previewSize.height));
            }

            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // zsl is only set when the device reports that key, since get returns null for keys it
            // does not list.
            if( (parameters.get("zsl") != null) ) {
                parameters.set("zsl", "on");
            }
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            parameters.setPictureFormat(ImageFormat.JPEG);

            camera.setParameters(parameters);
        } catch (Exception exception) {
            Log.e(TAG, "setUpCamera: Failed to acquire camera!: " + exception.toString());
        }
        return camera;
    }

    @Override
    protected Camera doInBackground(CameraOperationsParams... params) {
        CameraOperationsParams cameraOp = params[0];
        CameraPreview preview = mWeakPreviewReference.get();
        if (preview == null) {
            return null;
        }
        switch (cameraOp.mType) {
            case InitializeCamera:
                return setUpCamera();
            case FocusArea:
                preview.focusAreaOp(cameraOp.mShowRect, cameraOp.mCallback);
                break;
            case OrientationChanged:
                preview.orientationChangeOp(cameraOp.mOrientation);
                break;
            case SurfaceCreated:
                preview.surfaceCreatedOp(cameraOp.mSurfaceHolder);
                break;
            case SurfaceChanged:
                preview.surfaceChangedOp(cameraOp.mSurfaceHolder);
                break;
            case SetFlash:
                preview.setFlashModeOp(cameraOp.mFlashMode);
                break;
            case TakePhoto:
                preview.takePictureOp(cameraOp.mCallback);
                break;
            case PauseCamera:
                preview.pauseCameraOp();
                break;
            case RestartCamera:
                preview.restartCameraOp();
                break;
            case DestroyCamera:
                preview.stopCameraOp();
                break;
        }
        return null;
    }

    /**
     * findBestMatchSize
     *
     * @param supportedSizes The supportedSizes of the camera
     * @param desiredWidth The desired width
     * @return The nearest 'Size' object to the desired width
     */
    private static Camera.Size findBestMatchedSize(List<Camera.Size> supportedSizes, int desiredWidth) {
        Camera.Size bestSize = supportedSizes.get(0);
        int diff = Math.abs(bestSize.width - desiredWidth);
        for (int i = 1; i < supportedSizes.size(); i++) {
            Camera.Size candidate = supportedSizes.get(i);
            int candidateDiff = Math.abs(candidate.width - desiredWidth);
            if (candidateDiff < diff) {
                bestSize = candidate;
                diff = candidateDiff;
            }
            if (diff == 0) {
                break;
            }
        }
        return bestSize;
    }

    @Override
    protected void onPostExecute(Camera camera) {
        super.onPostExecute(camera);
        if (camera != null) {
            CameraPreview preview = mWeakPreviewReference.get();
            if (preview != null) {
                preview.postInitCamera(camera);
            } else {
                // No preview is left to use or stop the camera, so it is released here.
                camera.release();
            }
        }
    }

    @Override
    protected void onCancelled(Camera camera) {
        // A cancelled open never reaches a preview, so the camera it got is released here.
        if (camera != null)
            camera.release();
    }
}
