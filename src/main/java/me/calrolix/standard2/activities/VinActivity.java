package me.calrolix.standard2.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.rollbar.android.Rollbar;

import me.calrolix.camera.activities.CameraActivity;
import me.calrolix.camera.models.Overlay;
import me.calrolix.eventqueue.BaseEvent;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.R;
import me.calrolix.standard2.dialogs.UtilityDialog;
import me.calrolix.standard2.fragments.vin.RoadblockFragment;
import me.calrolix.standard2.fragments.vin.VinEntryFragment;
import me.calrolix.standard2.fragments.vin.VinPhotoIntroFragment;
import me.calrolix.standard2.fragments.vin.VinProcessOverviewFragment;
import me.calrolix.standard2.fragments.vin.VinTransitionFragment;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.Claim;
import me.calrolix.standard2.networking.PhotoSet;
import me.calrolix.standard2.networking.StandardEvent;
import me.calrolix.standard2.networking.VINResponse;
import me.calrolix.standard2.networking.Vehicle;
import me.calrolix.standard2.utilities.AbstractCompatActivity;
import me.calrolix.standard2.utilities.InputName;
import me.calrolix.standard2.utilities.SnapCallbacks;
import me.calrolix.standard2.utilities.CalrolixStandardApp;
import me.calrolix.standard2.utilities.UserFlow;

public class VinActivity extends AbstractCompatActivity implements VinEntryFragment.OnFragmentInteractionListener,
        VinTransitionFragment.OnFragmentInteractionListener,
        VinProcessOverviewFragment.OnFragmentInteractionListener,
        VinPhotoIntroFragment.OnFragmentInteractionListener,
        RoadblockFragment.OnFragmentInteractionListener {

    private boolean mActivationFromHome = false;

    private ActivityResultTransition mActivityResultTransition;
    private VINResponse mVINResponse;
    private String mVinSubmission;
    private Uri mVinPhotoData = null;

    /**
     * The navigation transitions that are applied in onResume after returning from another
     * activity.
     */
    private enum ActivityResultTransition {
        none, roadblock, vinTransition
    }

    //region Activity Preamble
    //**************************************************************
    // ACTIVITY PREAMBLE
    //**************************************************************

    /**
     * Saved instance state key
     */
    private static final String VIN_BUNDLE_VINRESPONSE = "VIN_BUNDLE_VINRESPONSE";

    /**
     * Called when the activity starts. Inflates the activity's UI, reads the home activation
     * flag from the intent and shows the process overview, unless recreated screens are restored.
     *
     * @param savedInstanceState If the activity has been previously killed, this contains its
     *                           saved state. Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Setup the basic essentials
        setContentView(R.layout.activity_vin); // Set the content
        mActivityResultTransition = ActivityResultTransition.none;
        TAG = "VinActivity"; // Set the name
        mContainerID = R.id.vinFragment; // Set the fragment container ID

        if (getIntent().hasExtra("EXTRA_HOME_ACTIVATION_FLAG")) {
            mActivationFromHome = getIntent().getBooleanExtra("EXTRA_HOME_ACTIVATION_FLAG", false);
        }

        if (savedInstanceState == null) {
            startNewFragment(VinProcessOverviewFragment.newInstance());
        }
    }
    //endregion

    //region Overloaded Methods (onResume, onBackPressed)
    //**************************************************************
    //OVERLOADED METHODS (onResume, onBackPressed)
    //**************************************************************

    /**
     * Called when the activity is set to resume. Use this method to handle any major
     * transitions in the application that need to occur.
     */
    @Override
    protected void onResume() {
        super.onResume();

        switch (mActivityResultTransition) {
            case roadblock:
                pushToRoadblock();
                break;
            case vinTransition:
                startNewFragment(mVINResponse != null ? VinTransitionFragment.newInstance(mVINResponse) : VinEntryFragment.newInstance());
                break;
        }

        // Reset the activity value
        mActivityResultTransition = ActivityResultTransition.none;
    }

    /**
     * Saves the VIN response into the instance state.
     *
     * @param outState This is the bundle for saved data
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(VIN_BUNDLE_VINRESPONSE, mVINResponse);
    }

    /**
     * Restores the VIN response from the saved instance state.
     *
     * @param savedInstanceState Stored data for the activity. Some may or may not be there
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mVINResponse = savedInstanceState.getParcelable(VIN_BUNDLE_VINRESPONSE);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the user presses the back button
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getTopFragment();
        if (fragment instanceof VinEntryFragment) {
            super.onBackPressed();
        } else if (fragment instanceof VinProcessOverviewFragment) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("EXTRA_HOME_LOGIN_LAUNCH", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            sharedApp().setCurrentAssignment(null);
            startActivity(intent);
        } else {
            startActivity(CalrolixStandardApp.moveAppToBackgroundIntent());
        }
    }
    //endregion

    //region Fragment Interaction Methods (topButtonPressed)
    //**************************************************************
    // FRAGMENT INTERACTION METHODS
    //**************************************************************

    /**
     * Pushes the user to the permissions roadblock.
     */
    private void pushToRoadblock() {
        startNewFragment(RoadblockFragment.newInstance());
    }

    /**
     * This starts a fragment for the user in this VinActivity's container.
     *
     * @param fragment This is the fragment we need to display for the user. The flag passed on
     *                 is set only for the VinEntryFragment.
     */
    private void startNewFragment(Fragment fragment) {
        startNewFragment(fragment, fragment instanceof VinEntryFragment);
    }
    //endregion

    //region Process Overview Listener Methods
    //**************************************************************
    // PROCESS OVERVIEW LISTENER METHODS
    //**************************************************************

    @Override
    public void processOverviewHelpPressed() {
        showPhoneModal();
    }

    @Override
    public void processOverviewPressedContinue() {
        startNewFragment(VinEntryFragment.newInstance());
    }
    //endregion

    //region Vin Entry Listener Methods
    //**************************************************************
    // VIN ENTRY LISTENER METHODS
    //**************************************************************

    /**
     * This occurs when the user submits a vin number from the VinEntryFragment. The vin is
     * checked with the API and the next step is chosen from the response.
     *
     * @param vinSubmission String of the Vin Submission
     */
    @Override
    public void vinEntrySubmission(String vinSubmission) {
        hideKeyboard();

        Assignment assignment = sharedApp().getCurrentAssignment();
        if (assignment == null) {
            Rollbar.reportMessage("Null Current Assignment when user entered his VIN number", "warning");
            pushUserToHomeBecauseOfWrongBehavior(this);
            return;
        }

        // Display the loading dialog
        showLoadingDialog();

        // Set the Vin Number
        mVinSubmission = vinSubmission;
        sharedApp().getAPI().checkVin(assignment.id, mVinSubmission, new CalrolixAPI.Callback<VINResponse>() {
            @Override
            public void onSuccess(VINResponse response, int statusCode) {
                // Set the VIN Response
                mVINResponse = response;

                // Switch over the step and push the appropriate steps
                switch (mVINResponse.getVinConfig()) {
                    // CASE: VIN IS VALID
                    case ValidVin:
                        // Log Event: User Valid VIN
                        sharedApp().snapInfo(StandardEvent.StandardLogTag.SUBMITTED_VIN_SUCCESSFUL, UserFlow.VIN);
                        // Start and push transition fragment
                        VinTransitionFragment transitionFragment = VinTransitionFragment.newInstance(mVINResponse);
                        startNewFragment(transitionFragment);
                        break;
                    // CASE: INVALID VIN
                    case InvalidVin:
                        // Pop up dialog
                        showVinDialog();
                        // Log Event: Error
                        sharedApp().snapInfo(BaseEvent.DefaultLogTag.VALIDATION_WARNING, InputName.VIN);
                        break;
                    // CASE: ALLOW PHOTO
                    case AllowPhoto:
                        // Start and push VIN photo fragment
                        VinPhotoIntroFragment vinPhotoIntroFragment = VinPhotoIntroFragment.newInstance();
                        startNewFragment(vinPhotoIntroFragment);
                        // Log Event: Error
                        sharedApp().snapInfo(BaseEvent.DefaultLogTag.VALIDATION_WARNING, InputName.VIN);
                        break;
                    // CASE: VIN IS NOT NEEDED TO OBTAIN ASSIGNMENT
                    case VinNotRequired:
                        // Start and push transition fragment
                        VinTransitionFragment vinTransitionFragment = VinTransitionFragment.newInstance(mVINResponse);
                        startNewFragment(vinTransitionFragment);
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                // Pop up the dialog
                showVinDialog();
                // Log Event: Error
                sharedApp().snapInfo(BaseEvent.DefaultLogTag.VALIDATION_WARNING, InputName.VIN);
            }

            @Override
            public void onError(String errorMessage) {
                // The alert's retry (topButtonPressed) submits the VIN again.
                showNetworkAlert();
            }
        });
    }

    /**
     * This method shows the VIN not found dialog, so that the user can resubmit their vehicle
     * number.
     */
    private void showVinDialog() {
        // Dismiss dialog
        dismissLoadingDialog();

        // Create Dialog
        UtilityDialog dialog = new UtilityDialog(this, R.style.OverlayDialogStyle, getApplication(), false);
        dialog.setContent(getString(R.string.vinNotFound_alert_label_header), getString(R.string.vinNotFound_alert_label_content),
                getString(R.string.vinNotFound_alert_button_top), getString(R.string.network_alert_button_bottom), R.drawable.vin_not_found, true);
        dialog.setDialogListener(this);
        dialog.show();
    }
    //endregion

    //region Claim Methods
    //**************************************************************
    // CLAIM METHODS
    //**************************************************************

    /**
     * This method makes an API call and creates a claim, then continues to the photo sets.
     *
     * @param assignment         This is the current Assignment.
     * @param authenticationCode This is the authentication token of the logged in user.
     */
    private void createClaimAndPushToPhotos(Assignment assignment, String authenticationCode) {

        // We are pushing a placeholder Vehicle to allow the process to continue.
        if (mVinPhotoData != null || mVINResponse.getVinConfig() == VINResponse.VinConfig.VinNotRequired) {
            mVINResponse.vehicle = new Vehicle("VIN", 2017, "make", "model", "trim");
        }

        sharedApp().getAPI().createClaim(authenticationCode, mVINResponse.vehicle, assignment, new CalrolixAPI.Callback<Claim>() {
            @Override
            public void onSuccess(Claim response, int statusCode) {
                // Start the photo activity
                startPhotoActivity(response);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // Pop up a network alert
                showNetworkAlert();
            }

            @Override
            public void onError(String message) {
                // Pop up a network alert
                showNetworkAlert();
            }
        });
    }

    /**
     * This method starts the Photo Set Activity with the current assignment and the claim, and
     * finishes this activity.
     *
     * @param claim This is the claim that was created
     */
    private void startPhotoActivity(Claim claim) {
        Intent intent = new Intent(this, PhotoSetActivity.class);
        Assignment assignment = sharedApp().getCurrentAssignment();
        assignment.claim = claim;
        sharedApp().setCurrentAssignment(assignment);

        intent.putExtra("photo_set_activity_assignment", assignment);

        if (mVinPhotoData != null) {
            intent.putExtra("photo_set_activity_vin_photo_data", mVinPhotoData.toString());
        }
        intent.putExtra("EXTRA_HOME_ACTIVATION_FLAG", mActivationFromHome);
        startActivity(intent);
        finish();
    }
    //endregion

    //region VIN Entry or Not Found Listener Methods
    //**************************************************************
    // VIN ENTRY OR NOTFOUND LISTENER METHODS
    //**************************************************************

    /**
     * This a call from the fragment VinEntry when the user presses Need Help. This simply
     * displays a phone modal for the user to call customer service.
     */
    @Override
    public void callFromVinEntry() {
        showPhoneModal();
    }

    /**
     * This a call from the fragment VinNotFound when the user presses Need Help. This simply
     * displays a phone modal for the user to call customer service.
     */
    @Override
    public void callFromVinNotFound() {
        showPhoneModal();
    }

    //endregion

    //region VIN Photo Intro Listener Methods
    //**************************************************************
    // VIN PHOTO INTRO LISTENER METHODS
    //**************************************************************

    /**
     * This is the call when the user presses the take photo button. It fetches the assignment
     * and then starts the VIN photo capture.
     */
    @Override
    public void takePhotoPressed() {
        this.fetchAssignmentAndAct(true);
    }

    /**
     * This method starts capturing a VIN photo. It sets the camera adapter and gives the
     * camera the information it needs to operate.
     */
    private void startVinPhoto() {

        // Load the assignment
        Assignment assignment = sharedApp().getCurrentAssignment();

        // Find the VIN Photoset
        PhotoSet vinPhotoSet = null;
        if (assignment.specialPhotoSets != null && assignment.specialPhotoSets.size() > 0) {
            for (PhotoSet photoset : assignment.specialPhotoSets) {
                if (photoset.category.equals("vin")) {
                    vinPhotoSet = photoset;
                    break;
                }
            }
        }

        if (vinPhotoSet != null) {
            // Get the activity for the Camera Activity
            Intent intent = new Intent(this, CameraActivity.class);

            SnapCallbacks.loadCameraIntent(intent);

            // Tag the overlays with the photo set id
            for (Overlay overlay : vinPhotoSet.overlays) {
                overlay.mSetId = vinPhotoSet.id;
            }

            // Set extras
            intent.putExtra("EXTRA_PHOTOSET_NAME_CAMERA_ACTIVITY", vinPhotoSet.title);
            intent.putExtra("EXTRA_INITIAL_OVERLAY_INDEX_CAMERA_ACTIVITY", 0);
            intent.putExtra("EXTRA_ADDITIONAL_PHOTOS_MODE_CAMERA_ACTIVITY", false);
            intent.putExtra("EXTRA_INITIAL_OVERLAY_INDEX_CAMERA_ACTIVITY", 0);
            intent.putExtra("EXTRA_CAMERA_OVERLAYS_CAMERA_ACTIVITY", vinPhotoSet.overlays);


            CameraActivity.setAdapter(new CameraActivity.CameraAdapter() {

                /**
                 * Keeps the approved VIN photo.
                 * @param fileUrl      Location of the approved photo
                 * @param imageOverlay Overlay the photo was taken with
                 */
                @Override
                public void onPhotoApproved(Uri fileUrl, Overlay imageOverlay) {
                    mVinPhotoData = fileUrl;
                }

                /**
                 * This occurs when the camera is leaving the screen. Without the camera
                 * permission the roadblock is shown in onResume.
                 */
                @Override
                public void onCameraExit() {
                    if (!checkPermissions()) {
                        mActivityResultTransition = ActivityResultTransition.roadblock;
                    }
                }

                /**
                 * This occurs when the photo-process is complete. The transition itself is
                 * performed in onResume.
                 */
                @Override
                public void onAllPhotoFinished() {
                    mActivityResultTransition = ActivityResultTransition.vinTransition;
                }

                /**
                 * This is when the camera has completed a major camera task. This allows the
                 * app to track important camera events
                 *
                 * @param eventName This is the name of the event. This is a String value
                 * @param amount    This is the amount associated with the event
                 */
                @Override
                public void onCameraEventEmitted(String eventName, Long amount) {
                    sharedApp().snapInfo(eventName, amount);
                }
            });

            // Navigate to camera activity
            startActivity(intent);
        }
    }

    /**
     * This method fetches an assignment from the API, then acts upon it. It will either start
     * a claim, or be used to capture a VIN
     *
     * @param shouldStartVinPhoto true to capture a VIN photo, false to create the claim
     */
    private void fetchAssignmentAndAct(boolean shouldStartVinPhoto) {
        showLoadingDialog();
        final String authenticationCode = sharedApp().getLoggedInUser().authentication_token;
        sharedApp().getAPI().fetchAssignment(authenticationCode, sharedApp().getCurrentAssignmentId(), new CalrolixAPI.Callback<Assignment>() {
            @Override
            public void onSuccess(Assignment assignment, int statusCode) {
                if (assignment != null) {
                    // Update assignment in the App
                    sharedApp().setCurrentAssignment(assignment);
                    if (shouldStartVinPhoto) {
                        // Start the VIN photo process
                        dismissLoadingDialog();
                        startVinPhoto();
                    } else {
                        sharedApp().snapInfo(StandardEvent.StandardLogTag.CLICKED_VIN_CONFIRM_DIALOG, UserFlow.VIN);
                        // Start the claim and push to PhotoSetActivity
                        createClaimAndPushToPhotos(assignment, authenticationCode);
                    }
                } else {
                    dismissLoadingDialog();
                    Log.w(TAG, "Could not find assignment!");
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                if(statusCode == 440) // authentication token expired
                {
                    Log.d(TAG, "Authentication Token expired, log out user");
                    sharedApp().logOutUser(); // log out the user
                    Intent mainActivity = new Intent(VinActivity.this, MainActivity.class);
                    startActivity(mainActivity);
                    finish();
                }
                else
                {
                    showNetworkAlert();
                }
            }

            @Override
            public void onError(String message) {
                showNetworkAlert();
            }
        });
    }

    @Override
    public void pushToPhotos() {
        this.fetchAssignmentAndAct(false);
    }
    //endregion

    //region VIN Transition Listener Methods
    //**************************************************************
    // VIN TRANSITION LISTNER METHODS
    //**************************************************************

    /**
     * This method simply calls and brings up the call modal when the action button is pressed.
     */
    @Override
    public void callFromVinTransition() {
        showPhoneModal();
    }

    //endregion

    //region Roadblock Listener Methods
    //**************************************************************
    // ROADBLOCK LISTNER METHODS
    //**************************************************************

    /**
     * This method allows the user to call from within Roadblock. This allows the call modal
     * to show.
     */
    @Override
    public void callFromRoadblock() {
        showPhoneModal();
    }

    /**
     * This method allows the user to request permissions from within the roadblock.
     */
    @Override
    public void requestCameraPermissions() {
        requestPermissions();
    }

    //endregion

    //region Permissions
    //**************************************************************
    // PERMISSIONS
    //**************************************************************

    /**
     * This method is called to parse if the permissions are accepted. This allows this activity to auto transition
     * the user back to the photos.
     */
    @Override
    public void onRequestPermissionsResult(int permissionsCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(permissionsCode, permissions, grantResults);

        switch (permissionsCode) {
            case PERMISSION_REQUEST_CAMERA:
            case PERMISSION_REQUEST_STORAGE:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhotoPressed();
                }
                break;
            case REQUEST_CODE_MULTIPLE_PERMISSIONS:
                if (checkPermissions()) {
                    takePhotoPressed();
                }
                break;
            case PERMISSION_REQUEST_BOTH:
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    takePhotoPressed();
                }
                break;
        }

    }

    //endregion

    //region Dialog Listener Methods
    //**************************************************************
    // DIALOG LIST METHOD
    //**************************************************************

    /**
     * This method handles the dialog top button. This simply allows a resubmission
     * or to start the VIN photo-taking process.
     */
    @Override
    public void topButtonPressed() {

        if (getTopFragment() instanceof VinEntryFragment) {
            vinEntrySubmission(mVinSubmission);
        } else if (getTopFragment() instanceof VinPhotoIntroFragment) {
            this.fetchAssignmentAndAct(true);
        } else if (getTopFragment() instanceof VinTransitionFragment) {
            this.fetchAssignmentAndAct(false);
        }
    }
    //endregion
}
