/*
 * Bundles one camera request into a value that CameraTask hands to the matching CameraOps method
 * on the camera thread. Each static factory sets mType and only the fields that request uses. The
 * constructor is private, so objects are built only through these factories, and unused fields
 * keep their defaults of null, false or 0.
 */
package me.calrolix.camera.custom_views;

import android.hardware.Camera;
import android.view.SurfaceHolder;

class CameraOperationsParams {

    /**
     * Work run on the camera thread, one method per operation type, each fed from the matching
     * fields of a params object.
     */
    interface CameraOps {
        void surfaceCreatedOp(SurfaceHolder holder);

        void surfaceChangedOp(SurfaceHolder holder);

        void setFlashModeOp(String mode);

        void focusAreaOp(boolean drawRect, Camera.PictureCallback callback);

        void takePictureOp(Camera.PictureCallback callback);

        void orientationChangeOp(int orientation);

        void pauseCameraOp();

        void restartCameraOp();

        void stopCameraOp();
    }

    /**
     * Chooses the branch in CameraTask.doInBackground. InitializeCamera has no CameraOps method
     * because the task opens the camera itself and returns it as its result.
     */
    public enum CameraOperationType {
        InitializeCamera,
        FocusArea,
        OrientationChanged,
        SurfaceCreated,
        SurfaceChanged,
        SetFlash,
        TakePhoto,
        PauseCamera,
        RestartCamera,
        DestroyCamera,
    }

    private CameraOperationsParams(CameraOperationType type) {
        mType = type;
    }

    static CameraOperationsParams initializeCamera() {
        return new CameraOperationsParams(CameraOperationType.InitializeCamera);
    }

    /**
     * A non-null callback makes the focus step go on to take a picture, while null only refocuses.
     * drawRect asks for the on-screen square.
     */
    static CameraOperationsParams focusAreaPrep(boolean drawRect, Camera.PictureCallback callback) {
        CameraOperationsParams cameraOperationsParams = new CameraOperationsParams(CameraOperationType.FocusArea);
        cameraOperationsParams.mShowRect = drawRect;
        cameraOperationsParams.mCallback = callback;
        return cameraOperationsParams;
    }

    static CameraOperationsParams orientationChangePrep(int orientation) {
        CameraOperationsParams cameraOperationsParams = new CameraOperationsParams(CameraOperationType.OrientationChanged);
        cameraOperationsParams.mOrientation = orientation;
        return cameraOperationsParams;
    }

    static CameraOperationsParams surfaceCreatedPrep(SurfaceHolder holder) {
        CameraOperationsParams cameraOperationsParams = new CameraOperationsParams(CameraOperationType.SurfaceCreated);
        cameraOperationsParams.mSurfaceHolder = holder;
        return cameraOperationsParams;
    }

    static CameraOperationsParams surfaceChangedPrep(SurfaceHolder holder) {
        CameraOperationsParams cameraOperationsParams = new CameraOperationsParams(CameraOperationType.SurfaceChanged);
        cameraOperationsParams.mSurfaceHolder = holder;
        return cameraOperationsParams;
    }

    static CameraOperationsParams setFlashModePrep(String flashMode) {
        CameraOperationsParams cameraOperationsParams = new CameraOperationsParams(CameraOperationType.SetFlash);
        cameraOperationsParams.mFlashMode = flashMode;
        return cameraOperationsParams;
    }

    static CameraOperationsParams takePicturePrep(Camera.PictureCallback callback) {
        CameraOperationsParams cameraOperationsParams = new CameraOperationsParams(CameraOperationType.TakePhoto);
        cameraOperationsParams.mCallback = callback;
        return cameraOperationsParams;
    }

    static CameraOperationsParams pauseCameraPrep() {
        return new CameraOperationsParams(CameraOperationType.PauseCamera);
    }

    static CameraOperationsParams restartCameraPrep() {
        return new CameraOperationsParams(CameraOperationType.RestartCamera);
    }

    static CameraOperationsParams stopCameraPrep() {
        return new CameraOperationsParams(CameraOperationType.DestroyCamera);
    }

    /**
     * Set once by the constructor and never changed. It decides which of the fields below the
     * dispatch reads.
     */
    CameraOperationType mType;

    // Optionals params
    SurfaceHolder mSurfaceHolder;
    String mFlashMode;
    boolean mShowRect;
    int mOrientation;
    /**
     * Shared by FocusArea and TakePhoto, so the picture callback passes from the focus request to
     * the capture request queued after it.
     */
    Camera.PictureCallback mCallback;
}
