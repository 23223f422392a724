/*
 * Shows the live camera preview on a SurfaceView and drives android.hardware.Camera from one
 * background thread. Public calls and surface callbacks build a CameraOperationsParams and queue a
 * CameraTask on mCameraExecutor, and the task calls the matching *Op method, so camera calls run
 * one at a time in queue order. The constructor queues the camera open first, and postInitCamera
 * then stores the camera on the UI thread and starts orientation tracking. mCameraPreviewState
 * holds off new focus and photo requests while a capture is pending. After a shot, mPictureTaken
 * keeps surface changes from restarting the preview until restartCameraOp clears it.
 */
package me.calrolix.camera.custom_views;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.calrolix.camera.activities.CameraActivity;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, CameraOperationsParams.CameraOps {

    public static final String TAG = "CameraPreview";
    private static final int FOCUS_AREA_SIZE = 100;
    /**
     * Milliseconds that surfaceChangedOp sleeps on the camera thread. Because there is one thread,
     * every op queued behind it waits too.
     */
    private static final int SURFACE_CHANGE_SLEEP = 200;

    /**
     * Camera and Surface variables
     */
    private SurfaceHolder mHolder; // Necessary to display preview
    private Camera mCamera;
    private Executor mCameraExecutor;
    /**
     * True from postPictureTaken until restartCameraOp. While set, surfaceChangedOp leaves the
     * preview alone.
     */
    private boolean mPictureTaken;
    private OrientationEventListener mOrientationEventListener;
    /**
     * Lets orientationChangeOp report only its first failure for this instance, since orientation
     * events arrive often and a repeating error would be sent each time.
     */
    private boolean mChangedOrientationAlreadyCrashed;
    /**
     * Set on the UI thread by stopCamera. A camera that postInitCamera receives after that is
     * released rather than used.
     */
    private boolean mStopRequested;
    /**
     * Index used for Camera.getCameraInfo in the rotation math. initializeCameraId may change it
     * from 0 to 1.
     */
    private int mCameraId = 0;
    /**
     * Last touch position in view pixels. The pair 0,0 means no touch yet, and
     * addFocusAreasParameter replaces it with the view centre, so a real touch at exactly 0,0 is
     * treated the same way.
     */
    private int mLastClickX = 0;
    private int mLastClickY = 0;
    /**
     * Idle lets focus and capture requests through. TakingPhoto is set by takePhoto and holds them
     * off until resetStatus or postPictureTaken sets Idle again.
     */
    private CameraPreviewState mCameraPreviewState;

    /**
     * Hosting activity, used for UI callbacks and the display rotation
     */
    private CameraActivity mActivity;

    private enum CameraPreviewState {
        Idle,
        TakingPhoto
    }

    /**
     * The context must be a CameraActivity, because it is cast and kept for UI callbacks and the
     * display rotation. The executor is created before the InitializeCamera task, which is the
     * first work queued on it.
     */
    public CameraPreview(Context context) {
        super(context);
        initializeCameraId();
        mCameraPreviewState = CameraPreviewState.Idle;
        mHolder = getHolder();
        mHolder.addCallback(this);
        mActivity = (CameraActivity) context;
        mPictureTaken = false;
        mChangedOrientationAlreadyCrashed = false;
        createExecutor();
        // The open is queued rather than done here, so the UI thread does not wait on Camera.open.
        // The camera arrives later through CameraTask.onPostExecute.
        CameraOperationsParams params = CameraOperationsParams.initializeCamera();
        new CameraTask(this).executeOnExecutor(mCameraExecutor, params);
    }

    // Marks the picture as taken so surfaceChangedOp no longer restarts the preview.
    public void postPictureTaken() {
        mPictureTaken = true;
        // Also drops TakingPhoto, so the next takePhoto or touch can queue a focus again.
        resetStatus();
    }

    /**
     * Returns to Idle without touching mPictureTaken.
     */
    public void resetStatus() {
        mCameraPreviewState = CameraPreviewState.Idle;
    }

    public static final String CALROLIX_CAMERA_PREVIEW_INITIALIZATION_EXECUTOR = "Calrolix-Camera-Preview-Initialization-Executor";

    private void createExecutor() {
        // A single thread keeps camera calls serialized. It runs one step above default priority,
        // and ends after a second without work, so a dropped preview leaves no idle thread behind.
        mCameraExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        runnable.run();
                    }
                }, CALROLIX_CAMERA_PREVIEW_INITIALIZATION_EXECUTOR);
            }
        });
    }

    /**
     * Picks auto focus when supported and sets one focus area with weight 1000 around the last
     * touch. It changes and returns the same Parameters object, so the caller must still pass it
     * to setParameters.
     */
    private Camera.Parameters addFocusAreasParameter(Camera.Parameters myParameters) {
        // Use the last touch, or the center of the view if there was none
        if (mLastClickX == 0 && mLastClickY == 0) {
            mLastClickX = getWidth() / 2;
            mLastClickY = getHeight() / 2;
        }
        if (myParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            myParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        Rect focusRect = calculateFocusArea(mLastClickX, mLastClickY);
        List<Camera.Area> myFocusAreas = new ArrayList<>();
        myFocusAreas.add(new Camera.Area(focusRect, 1000));
        myParameters.setFocusAreas(myFocusAreas);
        return myParameters;
    }

    @Override
    public void focusAreaOp(boolean drawRect, final Camera.PictureCallback callback) {
        if (mCamera == null) {
            return;
        }
        // Get Params
        Camera.Parameters myParameters = null;
        try{
            myParameters = mCamera.getParameters();
        } catch(RuntimeException e) {
            Rollbar.reportException(e, "error", "Exception caught in focusAreaOp: getParameters with null parameters");
        }
        // Cancel current auto focus and start another one right after
        mCamera.cancelAutoFocus();
        if (myParameters != null)
        {
            // A device reporting zero focus areas still gets a plain auto focus, with no chosen
            // area and no square drawn.
            if (myParameters.getMaxNumFocusAreas() > 0) {
                myParameters = addFocusAreasParameter(myParameters);
                if (drawRect) {
                    // drawFocusRect touches views, so it is posted to the UI thread. The
                    // coordinates are read when the runnable runs.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.drawFocusRect(mLastClickX, mLastClickY);
                        }
                    });
                }
            }
            try {
                mCamera.setParameters(myParameters);
                final CameraPreview preview = this;
                // When focusing ends, the capture is queued as a TakePhoto op like every other
                // camera call, instead of running inside this callback.
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // Once focusing finishes, take the picture if a callback was given
                        if (callback != null) {
                            CameraOperationsParams cameraOperationsParams = CameraOperationsParams.takePicturePrep(callback);
                            new CameraTask(preview).executeOnExecutor(mCameraExecutor, cameraOperationsParams);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // A capture still hears back, with null data as from takePictureOp, so that its
                // controls come back and another shot can be taken.
                if (callback != null)
                    callback.onPictureTaken(null, null);
            }
        }
    }

    @Override
    public void orientationChangeOp(int orientation) {
        if (mCamera != null) {
            try {
                // Set current camera parameters
                Camera.Parameters myParameters = mCamera.getParameters();
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCameraId, info);
                // Rounds the sensor angle to the nearest quarter turn: 44 gives 0, 130 gives 90,
                // 316 gives 360, which the modulo below treats as 0.
                orientation = (orientation + 45) / 90 * 90;
                int rotation;
                // Example: a front camera with orientation 270 at device angle 90 gives (270 - 90
                // + 360) % 360 = 180. A back camera with orientation 90 at angle 90 gives 180.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotation = (info.orientation - orientation + 360) % 360;
                } else {  // back-facing camera
                    rotation = (info.orientation + orientation) % 360;
                }
                myParameters.setRotation(rotation);
                mCamera.setParameters(myParameters);
            } catch (Exception e) {
                Log.d(TAG, String.format("Exception caught in orientationChangeOp: %s", e.getMessage()));
                // Report to rollbar only once per instance
                if (!mChangedOrientationAlreadyCrashed) {
                    mChangedOrientationAlreadyCrashed = true;
                    Rollbar.reportException(e.fillInStackTrace(), "warning", "Exception caught in orientationChangeOp");
                }
            }
        }
    }

    @Override
    public void surfaceCreatedOp(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        } catch (Exception e) {
            Log.e(TAG, "Something went wrong : " + e.getMessage());
            Rollbar.reportException(e, "error", "CameraPreview: Caught Exception when creating the surface");
        }
    }

    @Override
    public void surfaceChangedOp(SurfaceHolder holder) {
        if (!mPictureTaken && mCamera != null) {
            if(mHolder.getSurface() == null){
                return;
            }
            setCameraDisplayOrientationHelper();
            try {
                // start preview with new settings
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
                // Give the preview a moment before focusing
                Thread.sleep(SURFACE_CHANGE_SLEEP);
                if (mCameraPreviewState == CameraPreviewState.Idle) {
                    CameraOperationsParams cameraOperationsParams = CameraOperationsParams.focusAreaPrep(false, null);
                    new CameraTask(this).executeOnExecutor(mCameraExecutor, cameraOperationsParams);
                }
            } catch (Exception e) {
                Log.e(TAG, "Surfacechanged: + " + e.getMessage());
                Rollbar.reportException(e, "warning", "CameraPreview: Caught Exception when surface changed");
            }
        }
    }

    /**
     * setCameraDisplayOrientationHelper helps to set the correct camera orientation
     */
    private void setCameraDisplayOrientationHelper() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        WindowManager windowManager = (mActivity).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        try {
            mCamera.setDisplayOrientation(result);
        } catch (Exception e) {
            Rollbar.reportException(e.fillInStackTrace(), "error", "Error caught in setDisplayOrientation()");
        }
    }

    @Override
    public void setFlashModeOp(String mode) {
        if (mCamera != null && (mode.equals(Camera.Parameters.FLASH_MODE_TORCH) || mode.equals(Camera.Parameters.FLASH_MODE_ON) || mode.equals(Camera.Parameters.FLASH_MODE_OFF))) {
            Camera.Parameters myParameters = mCamera.getParameters();
            myParameters.setFlashMode(mode);
            mCamera.setParameters(myParameters);
        } else {
            Log.d(TAG,"setFlashMode: Mode not accepted!: " + mode);
        }
    }

    @Override
    public void takePictureOp(final Camera.PictureCallback callback) {
        try {
            mCamera.takePicture(null, null, callback);
        } catch (Exception exception) {
            Rollbar.reportException(exception, "warning", "Exception caught at takePhotoOp()");
            callback.onPictureTaken(null, null);
        }
    }

    @Override
    public void pauseCameraOp() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void restartCameraOp() {
        if (mCamera != null) {
            mPictureTaken = false;

            try {
                mCamera.startPreview();
            } catch (Exception e) {
                Rollbar.reportException(e, "error", "Error caught in restartCameraOp()->startPreview()");
            }
        }
    }

    @Override
    public void stopCameraOp() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }

        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * calculateFocusArea
     *
     * @param x Touch X
     * @param y Touch Y
     * @return Rect (the focusArea), in the camera's -1000..1000 coordinate space
     */
    private Rect calculateFocusArea(float x, float y) {
        float focusX = x / getWidth() * 2000.0F - 1000.0F;
        float focusY = y / getHeight() * 2000.0F - 1000.0F;
        float mirroredX = -focusX;
        float left = Math.max(focusY - 50.0F, -1000.0F);
        float top = Math.max(mirroredX - 50.0F, -1000.0F);
        float right = Math.min(focusY + 50.0F, 1000.0F);
        float bottom = Math.min(mirroredX + 50.0F, 1000.0F);
        return new Rect((int) left,
                (int) top,
                (int) right,
                (int) bottom);
    }

    /**
     * initializeCameraId the correct Camera
     */
    private void initializeCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mCameraId = 1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastClickX = (int) event.getX();
            mLastClickY = (int) event.getY();
            if (mCameraPreviewState == CameraPreviewState.Idle) {
                CameraOperationsParams cameraOperationsParams = CameraOperationsParams.focusAreaPrep(true, null);
                new CameraTask(this).executeOnExecutor(mCameraExecutor, cameraOperationsParams);
            }
        }
        return true;
    }

    /**
     * Runs on the UI thread from CameraTask.onPostExecute. Orientation events start only once a
     * camera exists, each queued as its own op. Unknown angles, reported while the device lies
     * flat, are skipped. If the preview was stopped while the camera was opening, the stop found
     * no camera, so it is queued again for this one and nothing else starts.
     */
    protected void postInitCamera(Camera camera) {
        mCamera = camera;
        if (mStopRequested) {
            stopCamera();
            return;
        }
        // Runs only when no stop was requested, so a stopped preview starts no orientation
        // tracking.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        final CameraPreview preview = this;
        mOrientationEventListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                CameraOperationsParams cameraOperationsParams = CameraOperationsParams.orientationChangePrep(orientation);
                new CameraTask(preview).executeOnExecutor(mCameraExecutor, cameraOperationsParams);
            }
        };
        mOrientationEventListener.enable();
        // Tells the activity only after tracking has started, and never when a stop was requested.
        mActivity.cameraReady();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraOperationsParams cameraOperationsParams = CameraOperationsParams.surfaceCreatedPrep(holder);
        new CameraTask(this).executeOnExecutor(mCameraExecutor, cameraOperationsParams);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int w, int h) {
        CameraOperationsParams cameraOperationsParams = CameraOperationsParams.surfaceChangedPrep(holder);
        new CameraTask(this).executeOnExecutor(mCameraExecutor, cameraOperationsParams);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface releases the camera. Because mStopRequested is also set, a camera
        // still opening is released when it arrives.
        stopCamera();
    }

    public void setFlashMode(String mode) {
        CameraOperationsParams cameraOperationsParams = CameraOperationsParams.setFlashModePrep(mode);
        new CameraTask(this).executeOnExecutor(mCameraExecutor,cameraOperationsParams);
    }

    public void takePhoto(final Camera.PictureCallback callback) {
        // Ignored unless Idle, so repeated presses start only one capture. The capture is a focus
        // with the callback attached, and the state stays TakingPhoto until postPictureTaken or
        // resetStatus.
        if (mCameraPreviewState == CameraPreviewState.Idle) {
            mCameraPreviewState = CameraPreviewState.TakingPhoto;
            CameraOperationsParams cameraOperationsParams = CameraOperationsParams.focusAreaPrep(false, callback);
            new CameraTask(this).executeOnExecutor(mCameraExecutor, cameraOperationsParams);
        }
    }

    public void pauseCamera() {
        CameraOperationsParams cameraOperationsParams = CameraOperationsParams.pauseCameraPrep();
        new CameraTask(this).executeOnExecutor(mCameraExecutor,cameraOperationsParams);
    }

    public void restartCamera() {
        CameraOperationsParams cameraOperationsParams = CameraOperationsParams.restartCameraPrep();
        new CameraTask(this).executeOnExecutor(mCameraExecutor,cameraOperationsParams);
    }

    public void stopCamera() {
        // Set before queueing, so postInitCamera on the UI thread sees it even while the open is
        // still running. It is never cleared afterwards.
        mStopRequested = true;
        CameraOperationsParams cameraOperationsParams = CameraOperationsParams.stopCameraPrep();
        new CameraTask(this).executeOnExecutor(mCameraExecutor,cameraOperationsParams);
    }
}
