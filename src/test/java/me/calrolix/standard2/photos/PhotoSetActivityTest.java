/*
 * Drives the photo-set screen through Robolectric against a stub server. Each test logs in, builds
 * the activity from an intent that carries assignment 103, then taps through the intro, camera,
 * completion and review fragments. It checks both the views and what the server recorded. The
 * helpers all act on the shared controller in photos, so start() or an explicit buildActivity must
 * run before top(), view() or click() are used. Server-side results are polled with waitFor rather
 * than read once, and every click idles the main looper so posted fragment work lands before the
 * next assertion.
 */
package me.calrolix.standard2.photos;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import me.calrolix.camera.activities.CameraActivity;
import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.activities.PhotoSetActivity;
import me.calrolix.standard2.fragments.photos.AdditionalPhotosFragment;
import me.calrolix.standard2.fragments.photos.PhotoCompletionFragment;
import me.calrolix.standard2.fragments.photos.PhotoReviewFragment;
import me.calrolix.standard2.fragments.preferences.PreferencesFragment;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.PhotoSet;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoSetActivityTest {

    /**
     * Stub backend for this test. Many assertions read its photo states, photo bytes, assignment
     * statuses, ratings, users and event log.
     */
    private StubServer server;
    private Assignment assignment;
    /**
     * Controller of the activity under test. It is reassigned by start() and by tests that build
     * or rebuild the activity themselves, so the helpers always act on the latest one.
     */
    private ActivityController<PhotoSetActivity> photos;

    /** Dana, with assignment 103 asking for sets 16 and 9 and the requested set 40 of claim 201. */
    @Before
    public void loggedIn() {
        server = AppHarness.server();
        PhotoJobs.login("5551230001", "dana-pass1");
        // Fetched after login. Tests put this same object into the intent, and one test changes
        // its photo sets in place.
        assignment = PhotoJobs.assignment(103);
    }

    /** Started as home starts it for an assignment that needs photos. */
    private void start() {
        // Both extras are keyed by plain strings that must match what the activity reads.
        Intent intent = new Intent(app(), PhotoSetActivity.class)
                .putExtra("photo_set_activity_assignment", assignment)
                .putExtra("EXTRA_HOME_ACTIVATION_FLAG", true);
        // setup() runs create, start, resume and makes the activity visible, so the first fragment
        // is in place when this returns.
        photos = Robolectric.buildActivity(PhotoSetActivity.class, intent).setup();
    }

    private Fragment top() {
        // Returns whatever fragment currently fills the photoFragment container. Tests poll it to
        // see the screen change.
        return photos.get().getSupportFragmentManager().findFragmentById(R.id.photoFragment);
    }

    private View view(int id) {
        return photos.get().findViewById(id);
    }

    private static String text(View parent, int id) {
        // The id must name a TextView under parent. Any other view fails with a
        // ClassCastException, and a missing one with a NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Idling the main looper runs the work the click posted, such as fragment commits, so the
        // caller sees the resulting screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intro's action opens the camera over the set's overlays. */
    private CameraActivity camera() {
        click(R.id.introActionButton);
        return PhotoJobs.openCamera(photos);
    }

    private long confirmed() {
        // Counts only the values equal to "confirmed". Other states are not counted, and neither
        // is a null value, since equals is called on the literal.
        return server.photoStates().values().stream().filter("confirmed"::equals).count();
    }

    /** Each review entry's title and count, the trailing spacer left out. */
    private List<String> review() {
        ViewGroup sets = (ViewGroup) view(R.id.reviewScrollLayout);
        List<String> shown = new ArrayList<>();
        // Stops one short of the child count to skip the spacer. With no children the bound is -1
        // and the list comes back empty.
        for (int i = 0; i < sets.getChildCount() - 1; i++) {
            View set = sets.getChildAt(i);
            shown.add(text(set, R.id.reviewPhotoSetLabel) + ": " + text(set, R.id.reviewPhotoSetCount));
        }
        return shown;
    }

    @Test
    public void eachSetIntroThenCameraThenUploadsThenReviewAndTheClaimHasItsPhotos() {
        PhotoJobs.cameraReady(true);
        start();
        assertEquals("Vehicle exterior", text(view(R.id.photoFragment), R.id.introPhotosetLabel));
        assertEquals("2 Photos", text(view(R.id.photoFragment), R.id.introPhotosetCount));
        ViewGroup grid = (ViewGroup) view(R.id.introGridView);
        // Waits until both thumbnails are in the grid and the second one has a drawable, not just
        // until the views exist.
        waitFor(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1)).getDrawable() != null);

        CameraActivity camera = camera();
        assertEquals("Front", text(camera.getWindow().getDecorView(), R.id.overlayTitleText));
        // Two shots finish the exterior set. The completion screen that follows already shows the
        // next set's instruction.
        PhotoJobs.takePhotos(photos, camera, 2, true);
        assertEquals("Show the damaged area.", text(view(R.id.photoFragment), R.id.completionMainLabel));
        PhotoJobs.takePhotos(photos, camera(), 2, true);
        assertEquals("Requested photo", text(view(R.id.photoFragment), R.id.introPhotosetLabel));
        PhotoJobs.takePhotos(photos, camera(), 1, true);

        // The shots were 2 + 2 + 1 across the three sets, so review lists those three entries and
        // five photos are expected confirmed.
        waitFor(() -> top() instanceof PhotoReviewFragment);
        assertEquals(List.of("Vehicle exterior: 2 Photos", "Damage: 2 Photos", "Requested photo: 1 Photos"), review());
        // The assignment status and the event log are waited for rather than asserted at once.
        waitFor(() -> "photos_received".equals(server.assignmentStatus(103)));
        assertEquals(5, confirmed());
        waitFor(() -> PhotoJobs.logged(server, "starting_photos", "photo_approved", "photos_taken_successfully"));
    }

    @Test
    public void rotationKeepsTheSetAndSendsTheVinPhotoOnce() throws Exception {
        PhotoJobs.cameraReady(true);
        File vinPhoto = new File(app().getExternalFilesDir(null), "vin.jpg");
        // A small real JPEG is written so the activity gets a decodable file at the VIN photo URI.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", vinPhoto);
        photos = Robolectric.buildActivity(PhotoSetActivity.class, new Intent(app(), PhotoSetActivity.class)
                .putExtra("photo_set_activity_assignment", assignment)
                .putExtra("photo_set_activity_vin_photo_data", Uri.fromFile(vinPhoto).toString())).setup();
        // The VIN photo goes up as soon as the activity starts. Waiting for it to be confirmed
        // here means the rotation comes after that upload.
        waitFor(() -> confirmed() == 1);

        // recreate() destroys and rebuilds the activity with its saved state, as a rotation does.
        photos.recreate();
        assertEquals("Vehicle exterior", text(view(R.id.photoFragment), R.id.introPhotosetLabel));
        PhotoJobs.takePhotos(photos, camera(), 2, true);
        waitFor(() -> confirmed() >= 3);
        // Exactly three states means the VIN photo plus the two exterior shots, so the rebuilt
        // activity did not send the VIN photo a second time.
        assertEquals(3, server.photoStates().size());
    }

    @Test
    public void photosReceivedWithOneStillMissingNeedsPhotosAndKeepsTheWholeSets() {
        // The claim and the photo-set list are shared with assignment by reference, so the URL set
        // below also changes assignment's first overlay.
        Assignment received = new Assignment(103, "CLM-1003", null, null, "photos_received");
        received.claim = assignment.claim;
        received.initialPhotoSets = assignment.initialPhotoSets;
        // Only the first of the exterior set's two overlays gets an uploaded URL; the second is
        // left as it was.
        received.initialPhotoSets.get(0).overlays.get(0).mCloudFrontUrl = server.baseUrl() + "/uploads/front.jpg";

        // The status string says photos_received, yet one overlay without a URL makes the action
        // status PHOTO_NEEDED. The set still keeps both overlays, not just the missing one.
        assertEquals(Assignment.AssignmentActionStatus.PHOTO_NEEDED, received.getActionStatus());
        assertEquals(2, received.initialPhotoSets.get(0).overlays.size());
    }

    @Test
    public void photoApprovedOnceALocationIsKnownIsUploadedWithIt() throws Exception {
        PhotoJobs.cameraReady(true);
        // The location permission is granted so the activity can register for location updates.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        CameraActivity camera = camera();
        // This shot is taken before any location fix exists.
        PhotoJobs.shoot(camera, 1, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.33);
        fix.setLongitude(-83.05);
        // The simulated fix arrives between the two shots, so only the second photo can carry it.
        shadowOf(photos.get().getSystemService(LocationManager.class)).simulateLocation(fix);
        PhotoJobs.shoot(camera, 1, true);
        PhotoJobs.backTo(photos);

        waitFor(() -> confirmed() == 2);
        // Entries 0 and 1 are read as the shots before and after the fix, in the map's iteration
        // order.
        List<byte[]> uploaded = new ArrayList<>(server.photoBytes().values());
        assertNull(new ExifInterface(new ByteArrayInputStream(uploaded.get(0))).getLatLong());
        // getLatLong returns a two-element array of latitude and longitude. The 1e-6 tolerance
        // absorbs rounding from the EXIF rational encoding.
        assertArrayEquals(new double[]{42.33, -83.05},
                new ExifInterface(new ByteArrayInputStream(uploaded.get(1))).getLatLong(), 1e-6);
    }

    @Test
    public void closedBeforeAnyLocationFixItStopsAskingForOne() {
        PhotoJobs.cameraReady(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        PhotoJobs.shoot(camera(), 1, true);
        LocationManager location = photos.get().getSystemService(LocationManager.class);
        // With no fix yet, exactly one location listener is registered after the first shot.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners().size());
        PhotoJobs.backTo(photos);
        // Tearing the activity down must remove that listener, so none are left afterwards.
        photos.pause().stop().destroy();
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void additionalPhotosFromReviewAreUploadedAndReviewed() throws Exception {
        PhotoJobs.cameraReady(true);
        // With every set's photos already taken, the activity opens straight on review.
        PhotoJobs.photosTakenEarlier(assignment);
        start();
        waitFor(() -> top() instanceof PhotoReviewFragment);

        // Answering no on review leads to the additional-photos screen. Its OK button opens the
        // camera without a set intro.
        click(R.id.reviewNoButton);
        assertTrue(top() instanceof AdditionalPhotosFragment);
        click(R.id.additionalOkButton);
        PhotoJobs.takePhotos(photos, PhotoJobs.openCamera(photos), 2, false);

        waitFor(() -> top() instanceof PhotoReviewFragment);
        // The additional entry comes fourth, after the three set entries.
        assertEquals("Additional Photos: 2 Photos", review().get(3));
        // Seven confirmed is the five photos of the three sets plus the two additional ones.
        waitFor(() -> confirmed() == 7);
    }

    @Test
    public void completionSendsThePhotoRatingOnceThenPreferencesNotYetSetThenHome() throws Exception {
        PhotoJobs.photosTakenEarlier(assignment);
        start();
        waitFor(() -> top() instanceof PhotoReviewFragment);
        click(R.id.reviewYesButton);
        assertTrue(top() instanceof PhotoCompletionFragment);
        // Before any rating is chosen, the next button is invisible.
        assertEquals(View.INVISIBLE, view(R.id.completionNextButton).getVisibility());

        click(R.id.feedbackGoodRating);
        click(R.id.feedbackNextButton);
        waitFor(() -> top() instanceof PreferencesFragment);
        // The good rating is stored on claim 201 as photos_rating 3.
        assertEquals(3, server.claimRating(201).get("photos_rating"));

        // Toggling the email switch and saving turns send_email off for this user, and the
        // activity then finishes toward home.
        click(R.id.emailSwitch);
        click(R.id.saveButton);
        waitFor(() -> photos.get().isFinishing());
        assertEquals(HomeActivity.class.getName(), PhotoJobs.started(photos).getComponent().getClassName());
        assertEquals(false, server.user("5551230001").get("send_email"));

        // Rated, every photo taken: a new start offers nothing and goes home.
        start();
        // PhotoJobs.started reads the intent launched by the new controller that start() just
        // built.
        Intent home = PhotoJobs.started(photos);
        assertTrue(home.getBooleanExtra("EXTRA_HOME_WRONG_BEHAVIOR", false));
    }

    @Test
    public void reviewRestoredAfterTheProcessEndedShowsItsSets() throws Exception {
        PhotoJobs.photosTakenEarlier(assignment);
        start();
        waitFor(() -> top() instanceof PhotoReviewFragment);
        Bundle state = new Bundle();
        // Pausing, saving and stopping follow the order in which Android backgrounds an activity.
        photos.pause().saveInstanceState(state).stop();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Writing the bundle to a Parcel and reading it back from position 0 keeps only what
        // survives parcelling, as after the process ended.
        parcel.setDataPosition(0);

        // The original intent is reused so the rebuilt activity sees the same extras alongside the
        // restored state.
        photos = Robolectric.buildActivity(PhotoSetActivity.class, photos.getIntent())
                .setup(Bundle.CREATOR.createFromParcel(parcel));
        waitFor(() -> top() instanceof PhotoReviewFragment);
        assertEquals(3, review().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reviewOpensWhenATurnedPhotoCannotBeDecoded() throws Exception {
        PhotoJobs.photosTakenEarlier(assignment);
        PhotoSet exterior = assignment.initialPhotoSets.get(0);
        // The exterior set's first saved photo is found by its set id and overlay id.
        File jpeg = new File(app().getExternalFilesDir(null), exterior.id + "_" + exterior.overlays.get(0).id + ".jpg");
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        // A 90-degree orientation makes the screen take its turned-image path for this photo.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // Scans for the first FF C0 marker, the baseline start-of-frame. The bound i + 9 < length
        // keeps every byte up to i + 8 in range.
        for (int i = 0; i + 9 < bytes.length; i++) {
            if (bytes[i] == (byte) 0xFF && bytes[i + 1] == (byte) 0xC0) {
                // After the marker come two length bytes and one precision byte, so offsets 5 to 8
                // are the height and width.
                Arrays.fill(bytes, i + 5, i + 9, (byte) 0); // a frame of no width or height
                break;
            }
        }
        Files.write(jpeg.toPath(), bytes);

        start();
        waitFor(() -> top() instanceof PhotoReviewFragment);
        // Review still opens and counts both exterior photos even though one of them cannot be
        // decoded.
        assertEquals("Vehicle exterior: 2 Photos", review().get(0));
    }

    @Test
    public void failedUploadShowsRetryOnTheBarAndRetryUploads() {
        PhotoJobs.cameraReady(true);
        start();
        AppHarness.server();
        PhotoJobs.takePhotos(photos, camera(), 2, true);
        // The failed upload shows first as an alert titled with the upload alert string.
        PhotoJobs.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.upload_alert_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Then the progress bar switches to its failed text, with a visible retry button.
        waitFor(() -> view(R.id.upload_retry_button).getVisibility() == View.VISIBLE);
        assertEquals(app().getString(R.string.upload_progress_failed), text(view(R.id.uploadProgressView), R.id.upload_progress_text));
        assertEquals(View.VISIBLE, view(R.id.uploadProgressView).getVisibility());

        // Logging in again comes before the retry. After the retry both photos are confirmed and
        // the bar is hidden.
        PhotoJobs.login("5551230001", "dana-pass1");
        click(R.id.upload_retry_button);
        waitFor(() -> confirmed() == 2);
        waitFor(() -> view(R.id.uploadProgressView).getVisibility() == View.GONE);
    }
}
