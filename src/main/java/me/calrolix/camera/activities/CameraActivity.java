/*
 * Guides the user through taking one photo per overlay in a list, or, in additional-photos mode,
 * through free photos with no overlays, and hands each approved photo to a host through the static
 * CameraAdapter. Settings arrive as intent extras that getExtraValues reads before any view is set
 * up. Control runs from onResume, which starts a CameraPreview once permissions are granted, to
 * onShutterPressed, then to mPicture, which decodes and rotates the JPEG into mLastPhoto and swaps
 * the shutter bar for the approval bar. Approving sends the bitmap to SaveTask on a background
 * executor and moves to the next overlay, while retaking restarts the preview. The accessory frame
 * holds either the shutter or the approval fragment, and the overlay frame holds an
 * OverlayFragment while instructions are shown. The index, flash mode, name, mode, overlays and
 * log tags are kept across recreation in the saved-state bundle.
 */
package me.calrolix.camera.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.calrolix.camera.R;
import me.calrolix.camera.custom_views.CameraPreview;
import me.calrolix.camera.custom_views.FocusView;
import me.calrolix.camera.fragments.CameraApprovalFragment;
import me.calrolix.camera.fragments.CameraShutterFragment;
import me.calrolix.camera.fragments.OverlayFragment;
import me.calrolix.camera.models.CameraUserLogTags;
import me.calrolix.camera.models.Overlay;
import me.calrolix.camera.utils.ExifHelper;

/**
 * Implements both fragment listener interfaces, so the shutter bar and the approval bar call back
 * into this activity; setAdapter must be called before launch, because onCreate reports a null
 * adapter to Rollbar and finishes.
 */
public class CameraActivity extends AppCompatActivity implements CameraShutterFragment.OnFragmentInteractionListener, CameraApprovalFragment.OnFragmentInteractionListener {
    public static final String TAG = "CameraActivity";
    /**
     * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult uses
     * them to know how many grant results to expect, two for PERMISSION_REQUEST_BOTH and one for
     * the others.
     */
    protected static final int PERMISSION_REQUEST_CAMERA = 0;
    protected static final int PERMISSION_REQUEST_STORAGE = 1;
    protected static final int PERMISSION_REQUEST_BOTH = 2;

    /**
     * Prefix shared by the bundle keys that onSaveInstanceState writes and onRestoreInstanceState
     * reads back.
     */
    private static final String SAVED_STATE_PREFIX = "CameraActivitySAVED-STATE";
    private static final String SAVED_CURRENT_OVERLAY = SAVED_STATE_PREFIX + "-CURRENT-OVERLAY";
    private static final String SAVED_OVERLAYS = SAVED_STATE_PREFIX + "-OVERLAYS";
    private static final String SAVED_FLASH_MODE = SAVED_STATE_PREFIX + "-FLASH";
    private static final String SAVED_PHOTO_SET_NAME = SAVED_STATE_PREFIX + "-PHOTO-SET-NAME";
    private static final String SAVED_ADDITIONAL_PHOTOS_MODE = SAVED_STATE_PREFIX + "-ADDITIONAL-PHOTO-MODE";

    // Extras
    public static final String CAMERA_BUTTON_ASSET_EXTRA = "CAMERA_BUTTON_ASSET_EXTRA";
    /**
     * getExtraValues reads this key after CAMERA_BUTTON_ASSET_EXTRA, so when both extras are
     * present this value wins.
     */
    @Deprecated
    public static final String CAMERA_BUTTON_EXTRA = "CAMERA_BUTTON_EXTRA";
    public static final String CAMERA_BUTTON_COLOR_EXTRA = "CAMERA_BUTTON_COLOR_EXTRA";
    public static final String CAMERA_ADDITIONAL_DONE_TEXT_COLOR_EXTRA = "CAMERA_ADDITIONAL_DONE_TEXT_COLOR_EXTRA";
    public static final String CAMERA_APPROVE_EXTRA = "CAMERA_APPROVE_EXTRA";
    public static final String CAMERA_RETAKE_EXTRA = "CAMERA_RETAKE_EXTRA";
    public static final String CAMERA_APPROVE_LAND = "CAMERA_APPROVE_LAND";
    public static final String CAMERA_RETAKE_LAND = "CAMERA_RETAKE_LAND";
    public static final String CAMERA_HELP_IMAGE = "CAMERA_HELP_IMAGE";
    public static final String CAMERA_HEAVY_FONT = "CAMERA_HEAVY_FONT";
    public static final String CAMERA_BOLD_FONT = "CAMERA_BOLD_FONT";
    public static final String CAMERA_REGULAR_FONT = "CAMERA_REGULAR_FONT";
    public static final String CAMERA_TEXT_COLOR = "CAMERA_TEXT_COLOR";
    public static final String CAMERA_PROGRESS_COLOR = "CAMERA_PROGRESS_COLOR";

    /**
     * getExtraValues throws a RuntimeException when the photoset name is absent, in either mode.
     */
    public static final String CAMERA_EXTRA_REQUIRED_PHOTOSET_NAME = "EXTRA_PHOTOSET_NAME_CAMERA_ACTIVITY";
    /**
     * Despite its name, this extra may be left out; getBooleanExtra then gives false and overlay
     * mode is used.
     */
    public static final String CAMERA_EXTRA_REQUIRED_ADDITIONAL_PHOTOS_MODE = "EXTRA_ADDITIONAL_PHOTOS_MODE_CAMERA_ACTIVITY";

    /**
     * This extra and the overlays extra are required only when additional-photos mode is off; a
     * missing one throws a RuntimeException.
     */
    public static final String CAMERA_EXTRA_REQUIRED_INITIAL_OVERLAY_INDEX = "EXTRA_INITIAL_OVERLAY_INDEX_CAMERA_ACTIVITY";
    public static final String CAMERA_EXTRA_REQUIRED_CAMERA_OVERLAYS = "EXTRA_CAMERA_OVERLAYS_CAMERA_ACTIVITY";
    /**
     * Optional; without it the default CameraUserLogTags supplies the event names passed to
     * onCameraEventEmitted.
     */
    public static final String CAMERA_EXTRA_USER_LOG_TAGS = "CAMERA_EXTRA_USER_LOG_TAGS";

    // statics
    private static CameraAdapter mAdapter;

    // Views
    private TextView mOverlayHelpText, mOverlaysLeftTextView;
    private Button mOverlayCancelButton;
    private LinearLayout mCameraAccessoryLayout, mCameraContainerLayout;
    private RelativeLayout mCameraPreviewLayout, mDescriptionProgressLayout;
    private FrameLayout mPreviewLayout;
    /**
     * Shows the decoded capture over the preview while the user decides; startCamera hides it
     * again when an existing preview is restarted.
     */
    private ImageView mReviewImageView;
    private TextView mDescriptionTextView;
    private ProgressBar mProgressBar;
    /**
     * Assigned only in setUpFocusView, which cameraReady schedules, so drawFocusRect depends on
     * the camera having become ready first.
     */
    private FocusView mFocusSquare;

    // Fragments
    CameraShutterFragment mCameraShutterFragment;
    /**
     * Created lazily on the first capture and reused for each later one.
     */
    CameraApprovalFragment mCameraApprovalFragment;
    /**
     * Replaced by a new instance on each showOverlay call; after recreation onCreate looks it up
     * in the overlay frame instead.
     */
    OverlayFragment mCameraOverlayFragment;

    FragmentManager mFragmentManager;

    /**
     * When true, no overlay is used: the progress area shows fixed text, the cancel button stays
     * hidden, mLastCameraOverlay is null and getCurrentOverlayId reports 0.
     */
    private boolean mAdditionalPhotosMode = false;

    /**
     * --SETTINGS FROM INTENT EXTRAS--
     */
    // shutter button image
    private int mCameraButtonImage = R.drawable.shutter_button_background;
    // shutter and text color integer
    private int mCameraButtonColor = R.color.shutter_button_color;
    // camera help text image
    private int mCameraHelpImage = R.drawable.help_button;
    // approve button
    private int mCameraApproveImage = R.drawable.camera_approve;
    // retake button
    private int mCameraRetakeImage = R.drawable.camera_retake;
    //approve land button
    private int mCameraApproveLandImage = R.drawable.camera_landscape_approve;
    // retake land button
    private int mCameraRetakeLandImage = R.drawable.camera_landscape_retake;
    // heavy font
    private Typeface mHeavyFont = Typeface.DEFAULT_BOLD;
    // heavy font asset path
    private String mHeavyFontPath;
    //bold font
    private Typeface mBoldFont = Typeface.DEFAULT_BOLD;
    //regular font
    private Typeface mRegularFont = Typeface.DEFAULT;
    // text color
    private String mCameraTextColor = "#000000";
    // progress bar color
    private String mCameraProgressColor = "#0000FF";
    // done text color in additional photos mode
    private String mCameraDoneTextColor = "#FF1B9FC9";

    // other variables
    private boolean mOverlayButtonsEnabled = true;
    /**
     * Held as a Camera.Parameters flash mode string; onFlashPressed only ever sets ON or OFF,
     * cameraReady applies it to each new preview, and the saved-state bundle keeps it.
     */
    private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Null while the activity is paused, because onPause stops and detaches it; startCamera then
     * builds a fresh one, and callbacks check for null before using it.
     */
    private CameraPreview mPreview;

    /**
     * Recorded when the picture arrives rather than at approval, because onApproveButtonPressed
     * advances mCurrentOverlayIndex right after starting the save.
     */
    private Overlay mLastCameraOverlay;

    /**
     * Index into mCameraOverlays of the shot being taken; approving the last overlay finishes the
     * activity instead of incrementing, so the index stays below the list size.
     */
    int mCurrentOverlayIndex = 0;
    /**
     * Decoded and rotated capture; retake and onDestroy recycle it through recycleCapturedPicture.
     */
    private Bitmap mLastPhoto;

    /**
     * getExtraValues leaves this unset in additional-photos mode; setupOverlayViews,
     * setProgressBar and getCurrentOverlayId check the mode before indexing it.
     */
    ArrayList<Overlay> mCameraOverlays;

    /**
     * Shown in the description text only in portrait; invalidateLayout blanks it in other
     * orientations.
     */
    String mPhotoSetName = "";


    /**
     * Both are built in createExecutor at the end of onCreate; mSaveExecutor runs SaveTask and
     * mDeleteExecutor runs deletion of the temporary EXIF file.
     */
    private Executor mSaveExecutor, mDeleteExecutor;

    /**
     * Event names reported to the adapter
     */
    private CameraUserLogTags mCameraUserLogTags = new CameraUserLogTags();


    /**
     * Receives the JPEG bytes from mPreview.takePhoto, reads their EXIF orientation, decodes and
     * rotates them into mLastPhoto, then shows the result with the approval bar on the UI thread.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // HANDLE CASE WHERE ACTIVITY IS DESTROYED BEFORE MCAMERA CAN DO STUFF
            if (mPreview == null) {
                // The preview was torn down by onPause before the picture arrived, so the controls
                // are re-enabled to keep the screen usable and nothing is decoded.
                mCameraShutterFragment.enableControls(true);
                enableOverlayCancelButton(true);
                return;
            }
            // Java precedence makes a null data array a failure on its own; a null camera counts
            // only while the shutter fragment is attached. Either way the controls are re-enabled
            // on the UI thread and resetStatus lets another shot be taken.
            if (data == null || (camera == null && mCameraShutterFragment != null && mCameraShutterFragment.isAdded())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCameraShutterFragment.enableControls(true);
                        enableOverlayCancelButton(true);
                    }
                });
                mPreview.resetStatus();
                return;
            }


            // Pauses the preview while the photo is processed and reviewed; startCamera resumes it
            // through restartCamera.
            mPreview.pauseCamera();
            // getExifOrientationTag returns the tag as a string and returns "0" whenever the temp
            // file or EXIF read fails, so translateTagToDegrees then receives 0.
            int orientationTag = Integer.parseInt(getExifOrientationTag(data));
            int rotationDegrees = ExifHelper.translateTagToDegrees(orientationTag);

            // Captures the overlay now, before approval can move the index; additional photos have
            // no overlay.
            if (!mAdditionalPhotosMode)
                mLastCameraOverlay = mCameraOverlays.get(mCurrentOverlayIndex);
            else mLastCameraOverlay = null;
            Date start = new Date();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // A null preferred config lets the decoder pick the pixel format, and inMutable asks
            // for a bitmap that can be modified.
            options.inPreferredConfig = null;
            options.inMutable = true;
            mLastPhoto = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Only a positive angle triggers the rotation; with 90 degrees, a 4000x3000 decode
            // becomes a 3000x4000 bitmap because createBitmap applies the matrix to the full
            // source rectangle.
            if (rotationDegrees > 0) {
                Matrix m = new Matrix();
                m.postRotate(rotationDegrees);
                mLastPhoto = Bitmap.createBitmap(mLastPhoto, 0, 0, mLastPhoto.getWidth(), mLastPhoto.getHeight(), m, false);
            }
            Date stop = new Date();
            // Elapsed wall-clock time of decode plus rotation, logged at error level.
            long decodeTime = stop.getTime() - start.getTime();
            Log.e(TAG, String.format("Decoding took %d milliseconds", decodeTime));


            mPreview.postPictureTaken();
            // View changes must run on the UI thread; the black background fills any area the
            // bitmap does not cover before the approval bar replaces the shutter bar.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mReviewImageView.setImageBitmap(mLastPhoto);
                    mReviewImageView.setVisibility(View.VISIBLE);
                    mReviewImageView.setBackgroundColor(Color.BLACK);
                    loadApprovalButtons();
                }
            });


        }
    };


    /**
     * Static, so the adapter is set before the activity exists and stays reachable from the static
     * SaveTask after the activity finishes.
     */
    public static void setAdapter(CameraAdapter adapter) {
        mAdapter = adapter;
    }


    @Override
    protected void onDestroy() {

        // Frees the captured bitmap's pixels before the superclass tears the activity down.
        recycleCapturedPicture();
        super.onDestroy();
    }

    /**
     * The isRecycled check prevents a second recycle, since retake and onDestroy both call this
     * for the same bitmap.
     */
    private void recycleCapturedPicture() {
        if (mLastPhoto != null && !mLastPhoto.isRecycled())
            mLastPhoto.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (mAdapter == null) {
            Log.e(TAG, "Activity finished because no CameraAdapter instance was supplied!");
            Rollbar.reportMessage("CAMERA: mAdapter is null when CameraActivity is created", "error");
            finish();
        }
        setContentView(R.layout.activity_standard_camera);
        // ADD CAMERA OVERLAYS AS FRAGMENTS AND SET SHUTTER BUTTON.
        getExtraValues();


        // Must follow getExtraValues, because it reads the fonts, text color, mode and photoset
        // name that method sets.
        configureUI();

        // At creation only landscape needs rearranging; later orientation changes arrive through
        // onConfigurationChanged.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            invalidateLayout(currentOrientation);
        toggleImmersiveMode(getWindow(), true);

        // On recreation the system restores the overlay fragment that was showing, so looking it
        // up here lets Back, OK and the shutter keep working on that instance.
        mFragmentManager = getSupportFragmentManager();
        // After recreation the system has put back the overlay fragment that was showing, so Back,
        // OK and the shutter work on that one, and the new shutter bar starts in overlay mode.
        mCameraOverlayFragment = (OverlayFragment) mFragmentManager.findFragmentById(R.id.cameraOverlayFrame);
        // Must run before showOverlay, which calls configureUI on the shutter fragment this
        // creates.
        loadShutterButtons();
        if (mCameraOverlayFragment != null)
            mCameraShutterFragment.configureUI(true);
        checkForCameraHardware();
        // Needs mCameraOverlays and mCurrentOverlayIndex from getExtraValues to pick the help
        // text.
        setupOverlayViews();
        setProgressBar();

        // Only a fresh start shows the first overlay, without animation; after recreation the
        // restored fragment is used instead.
        if (savedInstanceState == null && !mAdditionalPhotosMode) {
            showOverlay(false);
        }

        // Executors are built last; they are used only after a capture has been approved or
        // decoded.
        createExecutor();
    }

    /**
     * Builds the two cached pools; each worker thread raises its own priority with
     * THREAD_PRIORITY_MORE_FAVORABLE before running the submitted task, and threads carry distinct
     * names for logs and debuggers.
     */
    private void createExecutor() {
        mSaveExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        r.run();
                    }
                }, "Calrolix-Camera-Save-Executor");
            }
        });
        mDeleteExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        r.run();
                    }
                }, "Calrolix-Camera-Delete-Executor");
            }
        });
    }

    /**
     * Adds a new FocusView each time it runs; cameraReady calls it after each camera start, and
     * mFocusSquare refers to the most recently added one.
     */
    private void setUpFocusView() {
        mFocusSquare = new FocusView(this);
        mCameraPreviewLayout.addView(mFocusSquare);
    }

    /**
     * Runs when the activity handles the configuration change itself instead of being recreated;
     * it reapplies the layout for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation = newConfig.orientation;
        invalidateLayout(currentOrientation);
    }

    /**
     * The camera starts only when both camera and storage permission are granted; otherwise the
     * missing ones are requested and onRequestPermissionsResult handles the answer.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (checkPermissions()) startCamera();
        else requestPermissions();
    }

    /**
     * Stops the camera, detaches the preview and drops the reference, so startCamera builds a new
     * CameraPreview on resume and late callbacks see null.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mPreview != null) {
            mPreview.stopCamera();

            ViewGroup parent = (ViewGroup) mPreview.getParent();
            if (parent != null)
                parent.removeView(mPreview);
            mPreview = null;
        }

    }


    /**
     * Back steps out of the innermost state: from approval it acts as retake, from a visible
     * overlay it dismisses it, and otherwise it exits. The exit event is emitted only in overlay
     * mode.
     */
    @Override
    public void onBackPressed() {
        Fragment checkFrag = mFragmentManager.findFragmentById(R.id.cameraAccessoryFrame);
        Fragment checkOverlay = mFragmentManager.findFragmentById(R.id.cameraOverlayFrame);
        if (checkFrag instanceof CameraApprovalFragment)
            onRetakeButtonPress();
        else if (checkOverlay instanceof OverlayFragment)
            dismissOverlay();
        else {
            if (!mAdditionalPhotosMode)
                mAdapter.onCameraEventEmitted(mCameraUserLogTags.mPhotoExited, getCurrentOverlayId());
            mAdapter.onCameraExit();
            finish();
        }
    }

    /**
     * Runs after onCreate, which filled these fields from the intent, so the restored values
     * replace them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentOverlayIndex = savedInstanceState.getInt(SAVED_CURRENT_OVERLAY);
        mFlashMode = savedInstanceState.getString(SAVED_FLASH_MODE, Camera.Parameters.FLASH_MODE_OFF);
        mPhotoSetName = savedInstanceState.getString(SAVED_PHOTO_SET_NAME, "");
        mAdditionalPhotosMode = savedInstanceState.getBoolean(SAVED_ADDITIONAL_PHOTOS_MODE, false);
        mCameraOverlays = savedInstanceState.getParcelableArrayList(SAVED_OVERLAYS);
        // Saved under the intent-extra key itself rather than a SAVED_ prefixed key.
        mCameraUserLogTags = savedInstanceState.getParcelable(CAMERA_EXTRA_USER_LOG_TAGS);
        // This runs after onCreate, which used intent values. Help text, progress and flash are
        // redrawn from the restored state.
        setupOverlayViews();
        setProgressBar();
        configureUIFlash();
    }

    /**
     * Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted before the camera is started.
     */
    protected boolean checkPermissions() {
        final int cameraPermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        final int storagePermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return cameraPermissionStatus == PackageManager.PERMISSION_GRANTED && storagePermissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only for missing permissions, camera before storage, which matches the grantResults
     * order onRequestPermissionsResult reads. If only storage is missing the list holds one entry
     * that is not CAMERA, giving PERMISSION_REQUEST_STORAGE. With nothing missing no request is
     * made.
     */
    protected void requestPermissions() {
        final int cameraPermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        final int storagePermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int permissionRequestType;

        ArrayList<String> permissionsArray = new ArrayList<>();
        if (cameraPermissionStatus != PackageManager.PERMISSION_GRANTED)
            permissionsArray.add(Manifest.permission.CAMERA);
        if (storagePermissionStatus != PackageManager.PERMISSION_GRANTED)
            permissionsArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionsArray.size() > 0) {
            if (permissionsArray.size() == 2) {
                permissionRequestType = PERMISSION_REQUEST_BOTH;
            } else if (permissionsArray.get(0).equals(Manifest.permission.CAMERA)) {
                permissionRequestType = PERMISSION_REQUEST_CAMERA;
            } else {
                permissionRequestType = PERMISSION_REQUEST_STORAGE;
            }

            ActivityCompat.requestPermissions(this, permissionsArray.toArray(new String[permissionsArray.size()]),
                    permissionRequestType);
        }
    }

    /**
     * Landscape puts the accessory bar beside the preview and shares extra width 10 to 3 between
     * accessory and preview; portrait stacks them, with the accessory wrapping its content at the
     * bottom at weight 0 and the preview at weight 10 taking the remaining height.
     */
    private void invalidateLayout(int currentOrientation) {
        // arrange preview and accessory layouts for the orientation
        LinearLayout.LayoutParams accessoryLayoutParams = (LinearLayout.LayoutParams) mCameraAccessoryLayout.getLayoutParams();
        LinearLayout.LayoutParams previewLayoutParams = (LinearLayout.LayoutParams) mCameraPreviewLayout.getLayoutParams();
        boolean isLand = currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLand) {
            mCameraContainerLayout.setOrientation(LinearLayout.HORIZONTAL);
            accessoryLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            accessoryLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            accessoryLayoutParams.weight = 10;
            accessoryLayoutParams.gravity = Gravity.CENTER;
            previewLayoutParams.weight = 3;
        } else {
            mCameraContainerLayout.setOrientation(LinearLayout.VERTICAL);
            accessoryLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            accessoryLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            accessoryLayoutParams.weight = 0;
            accessoryLayoutParams.gravity = Gravity.BOTTOM;
            previewLayoutParams.weight = 10;
        }
        mCameraPreviewLayout.invalidate();
        mCameraAccessoryLayout.invalidate();
        // The photoset name is shown only in portrait, as in configureUI.
        mDescriptionTextView.setText(currentOrientation == Configuration.ORIENTATION_PORTRAIT ? mPhotoSetName : "");
    }

    /**
     * Optional extras replace the defaults field by field; the required photoset name, and in
     * overlay mode the index and overlay list, throw a RuntimeException when absent. Fonts are
     * given as asset paths and loaded with Typeface.createFromAsset.
     */
    private void getExtraValues() {
        // custom camera button
        if (getIntent().hasExtra(CAMERA_BUTTON_ASSET_EXTRA)) {
            mCameraButtonImage = getIntent().getIntExtra(CAMERA_BUTTON_ASSET_EXTRA, 0);
        }
        // for backwards compatibility with older method of passing the camera asset resource id in
        if (getIntent().hasExtra(CAMERA_BUTTON_EXTRA)) {
            mCameraButtonImage = getIntent().getIntExtra(CAMERA_BUTTON_EXTRA, 0);
        }
        if (getIntent().hasExtra(CAMERA_BUTTON_COLOR_EXTRA)) {
            // The value is passed unchanged to CameraShutterFragment.newInstance.
            mCameraButtonColor = getIntent().getIntExtra(CAMERA_BUTTON_COLOR_EXTRA, R.color.shutter_button_color);
        }
        if (getIntent().hasExtra(CAMERA_ADDITIONAL_DONE_TEXT_COLOR_EXTRA)) {
            // Color strings are later parsed with Color.parseColor, so they must be in a form such
            // as "#FF1B9FC9".
            mCameraDoneTextColor = getIntent().getStringExtra(CAMERA_ADDITIONAL_DONE_TEXT_COLOR_EXTRA);
        }
        // help image
        if (getIntent().hasExtra(CAMERA_HELP_IMAGE)) {
            mCameraHelpImage = getIntent().getIntExtra(CAMERA_HELP_IMAGE, 0);
        }
        // approve image
        if (getIntent().hasExtra(CAMERA_APPROVE_EXTRA)) {
            mCameraApproveImage = getIntent().getIntExtra(CAMERA_APPROVE_EXTRA, 0);
        }
        // retake image
        if (getIntent().hasExtra(CAMERA_RETAKE_EXTRA)) {
            mCameraRetakeImage = getIntent().getIntExtra(CAMERA_RETAKE_EXTRA, 0);
        }
        // landscape approve image
        if (getIntent().hasExtra(CAMERA_APPROVE_LAND)) {
            mCameraApproveLandImage = getIntent().getIntExtra(CAMERA_APPROVE_LAND, 0);
        }
        // landscape retake image
        if (getIntent().hasExtra(CAMERA_RETAKE_LAND)) {
            mCameraRetakeLandImage = getIntent().getIntExtra(CAMERA_RETAKE_LAND, 0);
        }
        // heavy font
        if (getIntent().hasExtra(CAMERA_HEAVY_FONT)) {
            // The path is kept as well as the typeface because CameraApprovalFragment.newInstance
            // takes the path.
            mHeavyFontPath = getIntent().getStringExtra(CAMERA_HEAVY_FONT);
            mHeavyFont = Typeface.createFromAsset(getAssets(), mHeavyFontPath);
        }
        // bold font
        if (getIntent().hasExtra(CAMERA_BOLD_FONT)) {
            mBoldFont = Typeface.createFromAsset(getAssets(), getIntent().getStringExtra(CAMERA_BOLD_FONT));
        }
        // regular font
        if (getIntent().hasExtra(CAMERA_REGULAR_FONT)) {
            mRegularFont = Typeface.createFromAsset(getAssets(), getIntent().getStringExtra(CAMERA_REGULAR_FONT));
        }
        // text color
        if (getIntent().hasExtra(CAMERA_TEXT_COLOR)) {
            mCameraTextColor = getIntent().getStringExtra(CAMERA_TEXT_COLOR);
        }
        if (getIntent().hasExtra(CAMERA_PROGRESS_COLOR)) {
            mCameraProgressColor = getIntent().getStringExtra(CAMERA_PROGRESS_COLOR);
        }

        if (!getIntent().hasExtra(CAMERA_EXTRA_REQUIRED_PHOTOSET_NAME))
            throw new RuntimeException("Missing Extra argument: CAMERA_EXTRA_REQUIRED_PHOTOSET_NAME");
        mPhotoSetName = getIntent().getStringExtra(CAMERA_EXTRA_REQUIRED_PHOTOSET_NAME);


        // Read before the overlay extras, because overlay mode decides whether those are required.
        mAdditionalPhotosMode = getIntent().getBooleanExtra(CAMERA_EXTRA_REQUIRED_ADDITIONAL_PHOTOS_MODE, false);
        if (!mAdditionalPhotosMode) {
            if (!getIntent().hasExtra(CAMERA_EXTRA_REQUIRED_INITIAL_OVERLAY_INDEX)) {
                throw new RuntimeException("Missing Extra argument: CAMERA_EXTRA_REQUIRED_INITIAL_OVERLAY_INDEX");
            }
            // The default 0 is never used, since the presence check above throws first.
            mCurrentOverlayIndex = getIntent().getIntExtra(CAMERA_EXTRA_REQUIRED_INITIAL_OVERLAY_INDEX, 0);
            if (!getIntent().hasExtra(CAMERA_EXTRA_REQUIRED_CAMERA_OVERLAYS))
                throw new RuntimeException("Missing Extra argument: CAMERA_EXTRA_REQUIRED_CAMERA_OVERLAYS");

            // Must be a list of Overlay parcelables; setupOverlayViews indexes it right away with
            // mCurrentOverlayIndex.
            mCameraOverlays = getIntent().getParcelableArrayListExtra(CAMERA_EXTRA_REQUIRED_CAMERA_OVERLAYS);
        }

        if (getIntent().hasExtra(CAMERA_EXTRA_USER_LOG_TAGS)) {
            // Replaces the default tag set created in the field initializer.
            this.mCameraUserLogTags = getIntent().getParcelableExtra(CAMERA_EXTRA_USER_LOG_TAGS);
        }
    }

    /**
     * Binds the main views and styles them from the extras. In additional-photos mode the
     * description and progress views are INVISIBLE, so they keep their space in the layout.
     */
    private void configureUI() {
        int visibility = mAdditionalPhotosMode ? View.INVISIBLE : View.VISIBLE;
        int currentOrientation = getResources().getConfiguration().orientation;
        boolean isPortrait = currentOrientation == Configuration.ORIENTATION_PORTRAIT;

        mReviewImageView = (ImageView) findViewById(R.id.reviewImageView);
        mReviewImageView.setVisibility(View.INVISIBLE);

        mCameraContainerLayout = (LinearLayout) findViewById(R.id.cameraContainterLayout);
        mCameraPreviewLayout = (RelativeLayout) findViewById(R.id.cameraPreviewLayout);
        mCameraAccessoryLayout = (LinearLayout) findViewById(R.id.cameraAccessoryLayout);
        mPreviewLayout = (FrameLayout) findViewById(R.id.cameraPreviewFrame);

        mDescriptionProgressLayout = (RelativeLayout) findViewById(R.id.cameraDescriptionAndProgressLayout);
        mDescriptionProgressLayout.setVisibility(visibility);

        mOverlaysLeftTextView = (TextView) findViewById(R.id.overlaysLeftTextView);
        mOverlaysLeftTextView.setTypeface(mBoldFont);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without the leading "#".
        mOverlaysLeftTextView.setTextColor(Color.parseColor(mCameraTextColor));

        mProgressBar = (ProgressBar) findViewById(R.id.cameraProgressBar);
        mProgressBar.setVisibility(visibility);

        mDescriptionTextView = (TextView) mDescriptionProgressLayout.findViewById(R.id.descriptionTextView);
        mDescriptionTextView.setText(isPortrait ? mPhotoSetName : "");
        mDescriptionTextView.setTypeface(mBoldFont);
        mDescriptionTextView.setTextColor(Color.parseColor(mCameraTextColor));
        mDescriptionTextView.setVisibility(visibility);


    }

    /**
     * Sets the help text to a fixed phrase in additional-photos mode or to the current overlay's
     * description, and wires the cancel button to emit the exit event, notify the adapter and
     * finish. onCreate and onRestoreInstanceState both call it.
     */
    private void setupOverlayViews() {
        mOverlayHelpText = (TextView) findViewById(R.id.overlayHelpText);
        String helpOverlayText;
        if (mAdditionalPhotosMode)
            helpOverlayText = "Take Additional Photos";
        else
            helpOverlayText = mCameraOverlays.get(mCurrentOverlayIndex).mDescription;
        mOverlayHelpText.setText(helpOverlayText);
        mOverlayHelpText.setTypeface(mHeavyFont);
        mOverlayCancelButton = (Button) findViewById(R.id.overlayCancelButton);
        enableOverlayCancelButton(true);

        mOverlayCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.onCameraEventEmitted(mCameraUserLogTags.mPhotoExited, getCurrentOverlayId());
                mAdapter.onCameraExit();
                finish();
            }
        });

    }

    /**
     * In additional-photos mode the button is disabled and hidden whatever the argument; otherwise
     * visibility follows the flag, and INVISIBLE keeps its space.
     */
    private void enableOverlayCancelButton(Boolean enabled) {
        if (!mAdditionalPhotosMode) {
            mOverlayCancelButton.setEnabled(enabled);
            mOverlayCancelButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        } else {
            mOverlayCancelButton.setEnabled(false);
            mOverlayCancelButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only FLASH_MODE_ON shows the flash as on; torch, off and any other string show it as off.
     */
    private void configureUIFlash() {
        //flash mode
        switch (mFlashMode) {
            case Camera.Parameters.FLASH_MODE_OFF:
                mCameraShutterFragment.setFlash(false);
                break;
            case Camera.Parameters.FLASH_MODE_TORCH:
                mCameraShutterFragment.setFlash(false);
                break;
            case Camera.Parameters.FLASH_MODE_ON:
                mCameraShutterFragment.setFlash(true);
                break;
            default:
                mCameraShutterFragment.setFlash(false);
                break;
        }
    }

    /**
     * Stores the fields onRestoreInstanceState reads; mLastPhoto is not among them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVED_CURRENT_OVERLAY, mCurrentOverlayIndex);
        outState.putString(SAVED_FLASH_MODE, mFlashMode);
        outState.putString(SAVED_PHOTO_SET_NAME, mPhotoSetName);
        outState.putBoolean(SAVED_ADDITIONAL_PHOTOS_MODE, mAdditionalPhotosMode);
        outState.putParcelableArrayList(SAVED_OVERLAYS, mCameraOverlays);
        outState.putParcelable(CAMERA_EXTRA_USER_LOG_TAGS, mCameraUserLogTags);
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the JPEG bytes to a fixed TempImage.jpg under TempSnapImages in the app's external
     * files directory, because ExifInterface is opened here from a file path, and returns the
     * orientation tag as a string. It returns "0" when the directory cannot be made, the write
     * fails, the tag is absent or reading throws.
     */
    private String getExifOrientationTag(byte[] data) {
        //create a file to write bitmap data
        File storageDir = getExternalFilesDir(null);
        File mediaStorageDir = new File(storageDir, "TempSnapImages");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d(TAG, "Can't create directory to save image.");
            return "0";
        }
        String tempFileName = "TempImage.jpg";
        String tempFilePath = mediaStorageDir.getPath() + File.separator + tempFileName;
        final File tempFile = new File(tempFilePath);
        try {
            FileOutputStream fosTempFile = new FileOutputStream(tempFile);
            try {
                fosTempFile.write(data);
            } finally {
                fosTempFile.close();
            }

        } catch (Exception e) {
            Log.d(TAG, "File " + tempFileName
                    + "not saved: " + e.getMessage());
            return "0";
        }
        try {
            ExifInterface exif = new ExifInterface(tempFilePath);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            return orientation != null ? orientation : "0";


        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            // The finally block runs even after the return in the try, so the temp file's deletion
            // is queued on mDeleteExecutor after each EXIF read attempt.
            new AsyncTask<File, Void, Void>() {
                @Override
                protected Void doInBackground(File... files) {
                    if (!files[0].delete()) {
                        Log.e(TAG, "Couldn't delete temp picture file");
                    }
                    return null;
                }
            }.executeOnExecutor(mDeleteExecutor, tempFile);
        }

        // Reached only after ExifInterface threw an IOException.
        return "0";
    }

    /**
     * Swaps the shutter bar in the accessory frame for the approval bar, creating the fragment
     * with the approve, retake and font settings on first use.
     */
    private void loadApprovalButtons() {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (mCameraApprovalFragment == null)
            mCameraApprovalFragment = CameraApprovalFragment.newInstance(
                    mCameraApproveImage,
                    mCameraRetakeImage,
                    mCameraApproveLandImage,
                    mCameraRetakeLandImage,
                    mHeavyFontPath,
                    mCameraTextColor);
        ft.replace(R.id.cameraAccessoryFrame, mCameraApprovalFragment);
        ft.commit();
    }

    private void loadShutterButtons() {
        // Creates the shutter fragment once, with the button, help and color settings. If that
        // fragment is already attached, the method returns before committing, so no transaction
        // runs. The commit allows state loss.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (mCameraShutterFragment == null)
            mCameraShutterFragment = CameraShutterFragment.newInstance(mCameraButtonImage, mCameraButtonColor, mCameraHelpImage, mCameraDoneTextColor, mAdditionalPhotosMode);
        else if (mCameraShutterFragment.isAdded())
            return;
        ft.replace(R.id.cameraAccessoryFrame, mCameraShutterFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Each call builds a new OverlayFragment for the current index and puts the shutter bar into
     * overlay mode; mCameraShutterFragment must already exist. The slide animations run only when
     * asked for.
     */
    private void showOverlay(boolean animate) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        mCameraOverlayFragment = OverlayFragment.newInstance(mCameraOverlays.get(mCurrentOverlayIndex), mHeavyFont, mRegularFont, mCameraTextColor);
        mCameraOverlayFragment.setCameraOverlay(mCameraOverlays.get(mCurrentOverlayIndex));
        mCameraShutterFragment.configureUI(true);
        if (animate)
            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_out_up);
        ft.replace(R.id.cameraOverlayFrame, mCameraOverlayFragment);
        ft.commit();

    }

    /**
     * Only an attached overlay is removed, and the shutter bar then returns to its normal mode
     * through configureUI(false).
     */
    private void dismissOverlay() {

        if (mCameraOverlayFragment.isAdded()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_out_down, R.anim.slide_out_up);
            ft.remove(mCameraOverlayFragment);
            ft.commit();

            mCameraShutterFragment.configureUI(false);
        }
    }


    /**
     * Holds the activity only through a WeakReference, so a queued save does not keep a finished
     * activity reachable; if the activity is gone, nothing is written and the result URI stays
     * null.
     */
    public static class SaveTask extends AsyncTask<SavePhotoAsyncArgs, Void, SavePhotoAsyncArgs> {
        WeakReference<CameraActivity> mCameraActivityWeakReference;

        private SaveTask(WeakReference<CameraActivity> cameraActivityWeakReference) {
            mCameraActivityWeakReference = cameraActivityWeakReference;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Started to save photo");
        }

        /**
         * Uses only the first argument, stores the outcome in that same object and returns it to
         * onPostExecute.
         */
        @Override
        protected SavePhotoAsyncArgs doInBackground(SavePhotoAsyncArgs... savePhotoAsyncArgsList) {
            SavePhotoAsyncArgs savePhotoAsyncArgs = savePhotoAsyncArgsList[0];
            Uri resultUri = null;
            CameraActivity activity = mCameraActivityWeakReference.get();
            if (savePhotoAsyncArgs.mBitmap != null && activity != null) {
                resultUri = savePhoto(savePhotoAsyncArgs.mBitmap, activity);
            }

            // Also drops the bitmap reference, so the object passed to onPostExecute holds only
            // the URI and overlay.
            savePhotoAsyncArgs.setUriResult(resultUri);

            return savePhotoAsyncArgs;
        }

        @Override
        protected void onPostExecute(SavePhotoAsyncArgs savePhotoAsyncArgs) {
            super.onPostExecute(savePhotoAsyncArgs);
            Uri photoUri = savePhotoAsyncArgs.mUri;
            if (photoUri != null) {
                mAdapter.onPhotoApproved(photoUri, savePhotoAsyncArgs.mCameraOverlay);
                Log.d(TAG, "Saved photo with uri" + photoUri.toString());
            } else {
                Log.d(TAG, "Failed to save photo!");
            }
        }

        /**
         * Compresses the bitmap as JPEG at quality 90 into a new file and returns its file URI, or
         * null when no file could be named or writing threw.
         */
        private Uri savePhoto(Bitmap bitmap, Context context) {
            File pictureFile = getOutputMediaFile(context);
            Uri photoUri = null;
            if (pictureFile == null) {
                Log.d(TAG, "Error creating media file, check storage permissions");
                return photoUri;
            }

            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                fos.close();
                photoUri = Uri.fromFile(pictureFile);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
            }
            return photoUri;
        }
    }

    /**
     * Places photos directly in the app's external files directory, not in TempSnapImages. The
     * yyyyMMdd_HHmmss.SSS stamp gives names with millisecond precision. The file itself is created
     * later by the FileOutputStream in savePhoto.
     */
    private static File getOutputMediaFile(Context c) {
        File storageDir = c.getExternalFilesDir(null);

        File mediaStorageDir = storageDir;

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Failed to create directory");
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");


        return mediaFile;
    }


    /**
     * Reports whether the device declares a camera feature.
     */
    private boolean checkForCameraHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Any denial, including an empty grantResults array from an interrupted request, calls
     * onCameraExit and finishes. A full grant opens the current overlay with animation in overlay
     * mode. For PERMISSION_REQUEST_BOTH, index 0 is camera and 1 is storage, matching the order
     * requestPermissions used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean quitApp = false;
        boolean cameraPermission = true;
        boolean storagePermission = true;

        switch (requestCode) {
            case PERMISSION_REQUEST_BOTH:
                cameraPermission = grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                storagePermission = grantResults.length == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (cameraPermission && storagePermission) {
                    if (!mAdditionalPhotosMode) showOverlay(true);
                    quitApp = false;
                } else {
                    quitApp = true;
                }
                break;
            case PERMISSION_REQUEST_CAMERA:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!mAdditionalPhotosMode) showOverlay(true);
                    quitApp = false;
                } else {
                    quitApp = true;
                }
                break;
            case PERMISSION_REQUEST_STORAGE:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!mAdditionalPhotosMode) showOverlay(true);
                    quitApp = false;
                } else {
                    quitApp = true;
                }
                break;
            default:
                break;
        }
        if (quitApp) {
            mAdapter.onCameraExit();
            finish();
        }
    }

    /**
     * An existing preview is restarted and the review image hidden. A new CameraPreview is not
     * attached here; cameraReady later adds it to the preview frame.
     */
    private void startCamera() {
        if (mPreview != null) {
            mPreview.restartCamera();
            mReviewImageView.setVisibility(View.INVISIBLE);
            mPreview.setBackground(null);
        } else {
            mPreview = new CameraPreview(this);
        }
        mCameraShutterFragment.enableControls(true);
        // While the approval bar is showing, the cancel button is left as it is, so it stays
        // hidden during review.
        if (!(mFragmentManager.findFragmentById(R.id.cameraAccessoryFrame) instanceof CameraApprovalFragment))
            enableOverlayCancelButton(true);
    }

    /**
     * Public callback that attaches the preview after a short delay on the main looper, 250 ms in
     * additional-photos mode and 300 ms otherwise. The null check covers a pause during the delay.
     * Inserting at index 0 puts the preview beneath the frame's other children, and the focus view
     * is added afterwards.
     */
    public void cameraReady() {
        Handler h = new Handler(getMainLooper());
        long delay = mAdditionalPhotosMode ? 250 : 300;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPreview == null)
                    return;
                mPreview.setFlashMode(mFlashMode);
                if (mPreview.getParent() != null)
                    ((ViewGroup) mPreview.getParent()).removeView(mPreview);
                mPreviewLayout.addView(mPreview, 0);
                setUpFocusView();
            }
        }, delay);
    }

    /**
     * Delegates to the focus view added by the latest cameraReady run.
     */
    public void drawFocusRect(int x, int y) {
        mFocusSquare.drawFocusRect(x, y);
    }

    /**
     * With on set to true, every flag the API level supports ends up set: a flag that was clear is
     * set by the XOR and then ORed in, and one already set survives through uiOptions. The other
     * bits are kept unchanged.
     */
    public static void toggleImmersiveMode(Window window, boolean on) {
        Log.d(TAG, "Toggled Immersive!");
        int uiOptions = window.getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        newUiOptions = on ? (uiOptions | newUiOptions) : (~newUiOptions & uiOptions);

        window.getDecorView().setSystemUiVisibility(newUiOptions);

    }

    /**
     * Interfaces for fragment interactions with activity.
     */
    @Override
    public void onShutterPressed() {

        // The shutter is ignored while overlay instructions are showing; the user must dismiss
        // them first.
        if (mCameraOverlayFragment != null && mCameraOverlayFragment.isAdded())
            return;

        // Hides cancel for the duration of the capture; mPicture re-enables it if the capture
        // fails.
        enableOverlayCancelButton(false);
        mPreview.takePhoto(mPicture);
    }

    @Override
    public void onFlashPressed(boolean isFlashOn) {
        Log.d(TAG, "Flash pressed: " + isFlashOn);
        if (isFlashOn) {
            mFlashMode = Camera.Parameters.FLASH_MODE_ON;
        } else {
            mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
        }
        // Applies the new mode to the live preview, then refreshes the flash button through
        // configureUIFlash.
        mPreview.setFlashMode(mFlashMode);

        configureUIFlash();
    }

    @Override
    public void onApproveButtonPressed() {
        // The save runs on mSaveExecutor with the captured bitmap and the overlay recorded in
        // mPicture.
        new SaveTask(new WeakReference<>(this))
                .executeOnExecutor(mSaveExecutor, new SavePhotoAsyncArgs(mLastPhoto, mLastCameraOverlay));

        // Emitted before the index moves on, so the id belongs to the photo just approved.
        mAdapter.onCameraEventEmitted(mCameraUserLogTags.mPhotoApproved, getCurrentOverlayId());

        if (mAdditionalPhotosMode)
            mOverlayHelpText.setText("Take Additional Photos");
        else {
            // With 3 overlays, approving at index 2 equals size minus 1, so the session ends as
            // finished while the save task still runs and reports through the static adapter.
            if (mCurrentOverlayIndex == mCameraOverlays.size() - 1) {
                mAdapter.onAllPhotoFinished();
                finish();
                return;
            } else {
                mCurrentOverlayIndex += 1;
                mOverlayHelpText.setText(mCameraOverlays.get(mCurrentOverlayIndex).mDescription);
            }
        }

        // Brings back the shutter bar and restarts the preview, then in overlay mode shows the
        // next overlay and updates the progress.
        loadShutterButtons();
        startCamera();

        if (!mAdditionalPhotosMode) {
            showOverlay(true);
            enableOverlayCancelButton(true);
            setProgressBar();
        }
    }

    @Override
    public void onHelpPressed(boolean isDone) {
        // A true flag ends the session as finished; otherwise the current overlay is shown again
        // and the tooltip event is logged.
        if (isDone) {
            mAdapter.onAllPhotoFinished();
            finish();
        } else {
            showOverlay(true);
            mAdapter.onCameraEventEmitted(mCameraUserLogTags.mPhotoTooltipPressed, getCurrentOverlayId());
        }
    }

    @Override
    public void onOverlayOkButtonPressed() {
        dismissOverlay();
    }

    @Override
    public void onRetakeButtonPress() {
        // Recycles the rejected bitmap before restarting the camera and bringing back the shutter
        // bar; cancel stays hidden in additional-photos mode.
        recycleCapturedPicture();
        startCamera();
        loadShutterButtons();
        enableOverlayCancelButton(!mAdditionalPhotosMode);
        mAdapter.onCameraEventEmitted(mCameraUserLogTags.mPhotoRetake, getCurrentOverlayId());
    }

    /**
     * In overlay mode it shows "N of total" and the share of shots done before the current one:
     * with 4 overlays at index 1 the text is "2 of 4" and 1/4 gives 25 percent, so the first shot
     * starts at 0. Additional-photos mode shows fixed text at 100 and skips the tint.
     */
    private void setProgressBar() {
        if (mAdditionalPhotosMode) {
            mOverlaysLeftTextView.setText(String.format("AdditionalPhotos"));
            mProgressBar.setProgress(100);
            return;
        }

        int totalCameraOverlays = mCameraOverlays.size();
        mOverlaysLeftTextView.setText(String.format("%d of " + totalCameraOverlays, mCurrentOverlayIndex + 1));

        float ratioComplete = (float) mCurrentOverlayIndex / (float) totalCameraOverlays;
        int percentage = (int) (ratioComplete * 100);

        Log.d(TAG, "OnApproveButtonPressed: Progress: " + Integer.toString(percentage));

        mProgressBar.setProgress(percentage);

        // setProgressTintList exists only from Lollipop on, so older devices keep the default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProgressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(mCameraProgressColor)));
        }
    }

    /**
     * Returns 0 in additional-photos mode, -1 when the index is past the list end, and otherwise
     * the current overlay's id.
     */
    private Long getCurrentOverlayId() {
        return mAdditionalPhotosMode ? 0 : mCurrentOverlayIndex < mCameraOverlays.size() ? mCameraOverlays.get(mCurrentOverlayIndex).id : (long) -1;
    }

    /**
     * Callbacks for the host: onPhotoApproved after each successful save, possibly after finish;
     * onAllPhotoFinished when the last overlay is approved or done is pressed; and onCameraExit on
     * cancel, back or a denied permission.
     */
    public interface CameraAdapter {
        void onPhotoApproved(Uri photo, Overlay cameraOverlay);

        void onCameraEventEmitted(String eventName, Long overlayId);

        void onAllPhotoFinished();

        void onCameraExit();
    }

    /**
     * Helper class to easily pass multiple arguments to
     * {@link AsyncTask}
     */
    private class SavePhotoAsyncArgs {

        private Bitmap mBitmap;
        private Uri mUri;
        private Overlay mCameraOverlay;

        /**
         * lastPhoto must not be null, since its width and height are read; createScaledBitmap is
         * asked for the same size with filtering off.
         */
        SavePhotoAsyncArgs(Bitmap lastPhoto, Overlay cameraOverlay) {
            mBitmap = Bitmap.createScaledBitmap(lastPhoto, lastPhoto.getWidth(), lastPhoto.getHeight(), false);
            mCameraOverlay = cameraOverlay;

        }

        /**
         * Clears the bitmap once the save has finished, keeping only the resulting URI, which is
         * null on failure.
         */
        private void setUriResult(Uri uri) {
            mBitmap = null;
            mUri = uri;
        }
    }
}
