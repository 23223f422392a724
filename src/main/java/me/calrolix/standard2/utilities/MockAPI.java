/*
 * Stands in for StandardAPI by answering each request at once through its callback with canned
 * objects, with no network. Tests set the queued activation response and user with
 * loadActivationCode and loadUser before calling checkActivationCode, createUser or loginUser;
 * otherwise those calls pass null to onSuccess. Specific inputs trigger the error paths: "BBBBBB",
 * "1112223333" and the VIN "1". createAssignment builds the shared sample assignment returned by
 * loadUser, fetchAssignments and fetchAssignment.
 */
package me.calrolix.standard2.utilities;

import android.content.Context;

import java.util.ArrayList;

import me.calrolix.camera.models.Overlay;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.networking.ActivationCodeResponse;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.Claim;
import me.calrolix.standard2.networking.CustomerUser;
import me.calrolix.standard2.networking.PhotoSet;
import me.calrolix.standard2.networking.Provider;
import me.calrolix.standard2.networking.StandardAPI;
import me.calrolix.standard2.networking.VINResponse;
import me.calrolix.standard2.networking.Vehicle;

public class MockAPI extends StandardAPI {

    /**
     * Returned for any activation code other than the two special ones; it stays null until
     * loadActivationCode is called.
     */
    ActivationCodeResponse mQueuedActivationResponse;
    /**
     * Returned by createUser and by loginUser; it stays null until loadUser is called.
     */
    CustomerUser mQueuedUser;

    public MockAPI(Context context) {
        super(context);
        // Overwrites the inherited context with the application context, not the one passed in,
        // such as an Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void getStandardProvider(CalrolixAPI.Callback<Provider> callback) {
        int responseCode = 200;
        String carrierPhone = "4445556666";
        String name = "mockprovider";
        String customerServiceNumber = "3134453343";
        String providerCode = "mockprovidercode";
        int id = 1;
        int maxPhotos = 10;
        Provider mockStandardProvider = new Provider(id, name, customerServiceNumber, providerCode, maxPhotos, carrierPhone, 3);
        callback.onSuccess(mockStandardProvider, responseCode);
    }

    public void loadActivationCode(ActivationCodeResponse activationCodeResponse) {
        mQueuedActivationResponse = activationCodeResponse;
    }

    @Override
    public void checkActivationCode(String activationCode, CalrolixAPI.Callback<ActivationCodeResponse> callback) {

        // The comparison ignores case, so "bbbbbb" also errors and "cccccc" gets the fixed
        // response.
        if (activationCode.compareToIgnoreCase("BBBBBB") == 0) {
            callback.onError("Invalid code");
        } else if (activationCode.compareToIgnoreCase("CCCCCC") == 0) {
            ActivationCodeResponse mockActivationResponse =
                    new ActivationCodeResponse("Jordan", "5554446666", true);
            callback.onSuccess(mockActivationResponse, 200);
        } else {
            callback.onSuccess(mQueuedActivationResponse, 200);
        }
    }

    public void loadUser(CustomerUser user) {
        // This mutates the caller's object, replacing its assignment with a new sample one, and
        // stores it by reference, so later changes to the user show up in responses.
        user.assignment = createAssignment();
        mQueuedUser = user;
    }

    @Override
    public void createUser(String phone, String password, String passwordConfirmation, String activationCode, CalrolixAPI.Callback<CustomerUser> callback) {
       // Every argument is ignored.
       callback.onSuccess(mQueuedUser, 200);
    }

    @Override
    public void loginUser(String userId, String password, CalrolixAPI.Callback<CustomerUser> callback) {
        // Only this exact string fails, and the password is never checked.
        if (userId.equals("1112223333")) {
            callback.onError("Wrong login");
        } else {
            callback.onSuccess(mQueuedUser, 200);
        }
    }

    @Override
    public void linkAssignment(String userToken, String activationCode, CalrolixAPI.Callback<Assignment> callback) {
        // Returns an empty Assignment, not the sample built by createAssignment.
        callback.onSuccess(new Assignment(), 200);
    }

    @Override
    public void requestResetPassword(String phone_number, CalrolixAPI.Callback callback) {
        // Fails for the same number as loginUser; any other number succeeds with a null body.
        if (phone_number.equals("1112223333")) {
            callback.onError("reset has not been enabled for this user");
        } else {
            callback.onSuccess(null, 200);
        }
    }

    /**
     * assignmentId is ignored. The all-ones VIN gets "valid_vin", "1" gets an error, and any other
     * VIN gets "allow_photo"; the vehicle's VIN is the all-ones string in both success cases,
     * whatever was sent.
     */
    public void checkVin(int assignmentId, String vin, CalrolixAPI.Callback<VINResponse> callback) {
        if (vin.equals("11111111111111111")) {
            Vehicle vehicle = new Vehicle("11111111111111111", 2017, "Nissan", "Altima", "SE");
            callback.onSuccess(new VINResponse("valid_vin", vehicle), 200);
        } else if (vin.equals("1")){
            callback.onError("Car could not be found");
        } else {
            Vehicle vehicle = new Vehicle("11111111111111111", 2017, "Nissan", "Altima", "SE");
            callback.onSuccess(new VINResponse("allow_photo", vehicle), 200);
        }
    }

    @Override
    public void fetchAssignments(String phoneNumber, CalrolixAPI.Callback<ArrayList<Assignment>> callback) {
        ArrayList<Assignment> assignmentArrayList = new ArrayList<>();
        // Each call builds a new single-element list, so results from different calls are never
        // the same objects.
        assignmentArrayList.add(createAssignment());
        callback.onSuccess(assignmentArrayList, 200);
    }

    public void fetchAssignment(String identifier, int id, CalrolixAPI.Callback<Assignment> callback) {
        Assignment assignment = createAssignment();
        assignment.allowPhotoRating = true;
        callback.onSuccess(assignment, 200);
    }

    /**
     * Builds fresh objects each call: assignment 3 with claim 5, two initial sets (16 and 9) with
     * overlays 1–2 and 3–4, requested set 40 with overlay 5, and special set 7, category "vin",
     * with overlay 6.
     */
    public Assignment createAssignment() {
        Assignment assignment = new Assignment();
        assignment.id = 3L;
        Claim claim = new Claim();
        claim.id = 5;
        assignment.claim = claim;
        assignment.allowPhotoRating = true;

        Overlay overlay1 = new Overlay();
        overlay1.mTitle = "PhotoSet 1 Overlay 1";
        overlay1.mDescription = "This is the first overlay";
        overlay1.id = (long) 1;
        Overlay overlay2 = new Overlay();
        overlay2.mTitle = "PhotoSet 1 Overlay 2";
        overlay2.mDescription = "Second overlay for photo set 1";
        overlay2.id = (long) 2;
        Overlay overlay3 = new Overlay();
        overlay3.mTitle = "PhotoSet 2 Overlay 1";
        overlay3.mDescription = "First Overlay for photo set 2";
        overlay3.id = (long) 3;
        Overlay overlay4 = new Overlay();
        overlay4.mTitle = "PhotoSet2 Overlay 2";
        overlay4.mDescription = "Second overlay for photo set 2";
        overlay4.id = (long) 4;
        Overlay overlay5 = new Overlay();
        overlay5.mTitle = "Additional Overlay";
        overlay5.mDescription = "An additional overlay";
        overlay5.id = (long) 5;
        PhotoSet photoSet1 = new PhotoSet();
        photoSet1.id = 16;
        photoSet1.title = "First Photo Set";
        photoSet1.description = "This is the first photo set";
        PhotoSet photoSet2 = new PhotoSet();
        photoSet2.id = 9;
        photoSet2.title = "Second Photo Set";
        photoSet2.description = "This is the second photo set";
        PhotoSet additionalPhotoSet = new PhotoSet();
        additionalPhotoSet.id = 40;
        additionalPhotoSet.title = "Additional phtoo set";
        additionalPhotoSet.description = "This is an additional photo set";
        additionalPhotoSet.overlays.add(overlay5);
        Overlay vinOverlay = new Overlay();
        vinOverlay.mTitle = "VIN Photo";
        vinOverlay.mDescription = "Take a photo of the VIN";
        vinOverlay.id = (long) 6;
        PhotoSet vinPhotoSet = new PhotoSet();
        vinPhotoSet.id = 7;
        vinPhotoSet.title = "Vin Photo set";
        vinPhotoSet.description = "PHoto set for VINs";
        vinPhotoSet.overlays.add(vinOverlay);
        vinPhotoSet.category = "vin";

        photoSet1.overlays.add(overlay1);
        photoSet1.overlays.add(overlay2);
        photoSet2.overlays.add(overlay3);
        photoSet2.overlays.add(overlay4);

        assignment.initialPhotoSets.add(photoSet1);
        assignment.initialPhotoSets.add(photoSet2);
        assignment.requestedPhotoSets.add(additionalPhotoSet);
        assignment.specialPhotoSets.add(vinPhotoSet);
        return assignment;
    }

    @Override
    public void createClaim(String userId, Vehicle vehicle, Assignment assignment, CalrolixAPI.Callback<Claim> callback) {
        Claim claim = new Claim();
        // Claim id 4, unlike the claim id 5 inside createAssignment; all inputs are ignored.
        claim.id = 4;
        callback.onSuccess(claim, 200);
    }

    @Override
    public void submitPhotoRating(String identifier, int claimId, int rating, CalrolixAPI.Callback<Void> callback) {
        callback.onSuccess(null, 200);
    }

    @Override
    public void submitNonPhotoRating(String identifier, int claimId, int rating, int calrolixRating, String comment, CalrolixAPI.Callback<Void> callback) {
        callback.onSuccess(null, 200);
    }

    @Override
    public void updateUserNotificationPreferences(String userToken, String email, boolean textEnabled, boolean pushEnabled, boolean emailEnabled, CalrolixAPI.Callback<CustomerUser> callback) {
        // The success body is null, not the updated user, so callers reading it get null.
        callback.onSuccess(null, 200);
    }
}
