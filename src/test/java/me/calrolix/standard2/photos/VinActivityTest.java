/*
 * Drives the VIN step through Robolectric against the stub server. After logging in, each test
 * links an activation code, opens the activity and moves from the overview to the entry screen.
 * From there it goes on to the vehicle screen, the VIN photo camera or the roadblock. Typing
 * appends to the field's editable one character at a time so input rules see every key, while a
 * paste appends a whole string in one edit. The vin controller is shared by the helpers and
 * replaced on each start, and clicks idle the main looper so the next fragment is in place before
 * it is checked.
 */
package me.calrolix.standard2.photos;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import me.calrolix.camera.activities.CameraActivity;
import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.activities.PhotoSetActivity;
import me.calrolix.standard2.activities.VinActivity;
import me.calrolix.standard2.dialogs.UtilityDialog;
import me.calrolix.standard2.fragments.vin.RoadblockFragment;
import me.calrolix.standard2.fragments.vin.VinEntryFragment;
import me.calrolix.standard2.fragments.vin.VinPhotoIntroFragment;
import me.calrolix.standard2.fragments.vin.VinProcessOverviewFragment;
import me.calrolix.standard2.fragments.vin.VinTransitionFragment;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VinActivityTest {

    /** Well formed, from a maker the server does not know: it asks for a photo of the VIN. */
    private static final String UNDECODED_VIN = "9BWZZZ372VT004251";
    /**
     * Seventeen characters that the stub decodes into a make and year. The entry test also reaches
     * it from a longer mixed string.
     */
    private static final String HONDA_VIN = "1HGCM82633A004352";

    private StubServer server;
    private ActivityController<VinActivity> vin;

    @Before
    public void loggedIn() {
        server = AppHarness.server();
        PhotoJobs.login("5551230001", "dana-pass1");
    }

    /** The VIN step for the code's assignment, started as MainActivity starts it. */
    private void start(String activationCode) {
        // The linked code decides which assignment the activity works on, so it is linked before
        // the activity is built.
        PhotoJobs.link(activationCode);
        // The home flag is false here, unlike the photo screen's launch from home.
        Intent intent = new Intent(app(), VinActivity.class).putExtra("EXTRA_HOME_ACTIVATION_FLAG", false);
        vin = Robolectric.buildActivity(VinActivity.class, intent).setup();
    }

    private Fragment top() {
        return vin.get().getSupportFragmentManager().findFragmentById(R.id.vinFragment);
    }

    private void click(int id) {
        vin.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) vin.get().findViewById(id)).getText().toString();
    }

    /** From the overview to the entry, the VIN typed key by key. */
    private EditText type(String keys) {
        click(R.id.processOverviewGoButton);
        EditText field = vin.get().findViewById(R.id.VinEntryEditText);
        // Each append is a separate edit, so input rules run once per key, as with a keyboard.
        for (char key : keys.toCharArray()) {
            field.getText().append(key);
        }
        return field;
    }

    private void submit(String vinNumber) {
        // IME_ACTION_DONE submits the entry as the keyboard's done key would.
        type(vinNumber).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** An undecoded VIN, then the photo it asks for: the camera opens. */
    private CameraActivity vinPhoto() {
        start("K7MQ2X");
        submit(UNDECODED_VIN);
        waitFor(() -> top() instanceof VinPhotoIntroFragment);
        click(R.id.takePhotoButton);
        return PhotoJobs.openCamera(vin);
    }

    @Test
    public void overviewThenEntryRefusingIoqAndPast17ThenBackToOverviewThenHome() {
        start("K7MQ2X");
        assertTrue(top() instanceof VinProcessOverviewFragment);

        // Removing i, o and Q leaves 18 characters. The 18th, the trailing 7, is refused, which
        // leaves exactly the 17-character VIN.
        assertEquals(HONDA_VIN, type("1HGiCM82o633A00Q43527").getText().toString());
        assertTrue(top() instanceof VinEntryFragment);

        // The first back pops entry to the overview. The second leaves the step for home with the
        // login-launch flag set and no current assignment.
        vin.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof VinProcessOverviewFragment);
        vin.get().onBackPressed();
        Intent home = PhotoJobs.started(vin);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("EXTRA_HOME_LOGIN_LAUNCH", false));
        assertNull(app().getCurrentAssignment());
    }

    @Test
    public void pastedVinLosesOnlyItsLettersIOQ() {
        start("K7MQ2X");
        EditText field = type("");
        // Appended in one edit, this 17-character string loses its o and Q and keeps the other 15.
        field.getText().append("1HGCM8o2633A0Q435");
        assertEquals("1HGCM82633A0435", field.getText().toString());
    }

    @Test
    public void validVinShowsTheVehicleAndContinueCreatesTheClaimAndOpensPhotos() {
        start("K7MQ2X");
        submit(HONDA_VIN);
        waitFor(() -> top() instanceof VinTransitionFragment);
        // The transition screen shows the make, year and VIN that the stub decoded.
        assertEquals("Honda", text(R.id.makeText));
        assertEquals("2003", text(R.id.yearText));
        assertEquals(HONDA_VIN, text(R.id.vinText));

        click(R.id.vinTransitionContinueButton);
        // Continue starts the photo screen with the new claim's assignment and finishes the VIN
        // step.
        Intent photos = PhotoJobs.started(vin);
        assertEquals(PhotoSetActivity.class.getName(), photos.getComponent().getClassName());
        Assignment assignment = photos.getParcelableExtra("photo_set_activity_assignment");
        assertEquals(HONDA_VIN, assignment.claim.vehicle.vin);
        // The app's current assignment moves to that same claim.
        assertEquals(assignment.claim.id, app().getCurrentAssignment().claim.id);
        assertTrue(vin.get().isFinishing());
        assertEquals("submit_photos", server.assignmentStatus(101));
        waitFor(() -> PhotoJobs.logged(server, "submitted_vin_successfully", "clicked_vin_confirmation_dialog"));
    }

    @Test
    public void vinNotRequiredGoesOnWithThePlaceholderVehicle() {
        // With the second code, submitting a decodable VIN shows the success label and leaves the
        // make field invisible.
        start("T4RZ9B");
        submit(HONDA_VIN);
        waitFor(() -> top() instanceof VinTransitionFragment);
        assertEquals(app().getString(R.string.vin_success_label_main), text(R.id.mainTransitionText));
        assertEquals(View.INVISIBLE, vin.get().findViewById(R.id.makeText).getVisibility());

        click(R.id.vinTransitionContinueButton);
        Assignment assignment = PhotoJobs.started(vin).getParcelableExtra("photo_set_activity_assignment");
        // The claim carries the placeholder vehicle, VIN "VIN" and year 2017, not the typed VIN.
        assertEquals("VIN", assignment.claim.vehicle.vin);
        assertEquals("2017", String.valueOf(assignment.claim.vehicle.year));
        assertEquals("submit_photos", server.assignmentStatus(102));
    }

    @Test
    public void rotationKeepsTheEntryScreen() {
        start("K7MQ2X");
        type("1HG");

        // Recreating keeps both the entry fragment and the overview beneath it in the back stack,
        // so back still returns to the overview.
        vin.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof VinEntryFragment);
        vin.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof VinProcessOverviewFragment);
    }

    @Test
    public void takePhotoStartsTheCameraWithTheLoadingDialogGone() {
        PhotoJobs.cameraReady(true);
        start("K7MQ2X");
        submit(UNDECODED_VIN);
        waitFor(() -> top() instanceof VinPhotoIntroFragment);
        click(R.id.takePhotoButton);

        assertEquals(CameraActivity.class.getName(), PhotoJobs.started(vin).getComponent().getClassName());
        // The latest dialog is no longer showing once the camera has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void invalidVinShowsTheNotFoundDialog() {
        start("K7MQ2X");
        // Five characters are not a VIN the stub can find. The app's own UtilityDialog, not the
        // SDK one, appears, and the entry screen stays on top.
        submit("12345");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UtilityDialog);
        Dialog notFound = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.vinNotFound_alert_label_header),
                ((TextView) notFound.findViewById(R.id.phoneDialogTopText)).getText().toString());
        assertTrue(notFound.isShowing());
        assertTrue(top() instanceof VinEntryFragment);
    }

    @Test
    public void undecodedVinTakesTheVinPhotoThenCreatesTheClaimAndUploadsThePhoto() {
        PhotoJobs.cameraReady(true);
        CameraActivity camera = vinPhoto();
        // The camera opens on the VIN plate overlay, and a single shot completes it.
        assertEquals("VIN plate", ((TextView) camera.findViewById(R.id.overlayTitleText)).getText().toString());
        PhotoJobs.takePhotos(vin, camera, 1, true);
        waitFor(() -> top() instanceof VinTransitionFragment);
        assertEquals(app().getString(R.string.vin_success_label_main), text(R.id.mainTransitionText));

        click(R.id.vinTransitionContinueButton);
        Intent photos = PhotoJobs.started(vin);
        // As with a VIN that needs no decoding, the claim goes on with the placeholder VIN.
        assertEquals("VIN", ((Assignment) photos.getParcelableExtra("photo_set_activity_assignment")).claim.vehicle.vin);
        // Building the photo screen from that intent leads to the VIN photo being confirmed on the
        // stub.
        Robolectric.buildActivity(PhotoSetActivity.class, photos).setup();
        waitFor(() -> server.photoStates().containsValue("confirmed"));
    }

    @Test
    public void refusedCameraShowsTheRoadblockAndAGrantFromItGoesOnToThePhoto() {
        PhotoJobs.cameraReady(false);
        CameraActivity camera = vinPhoto();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        // Denying both requested permissions finishes the camera and returns the VIN step on its
        // roadblock.
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(camera.isFinishing());
        PhotoJobs.backTo(vin);
        assertTrue(top() instanceof RoadblockFragment);

        // The roadblock button asks for permissions again, this time on the VIN activity itself.
        click(R.id.roadblock_button);
        asked = shadowOf(vin.get()).getLastRequestedPermission();
        // Only camera and storage are granted in the shadow app. The third result is reported
        // denied, and the camera still starts.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        vin.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(CameraActivity.class.getName(), PhotoJobs.started(vin).getComponent().getClassName());
    }
}
