/*
 * Robolectric tests that take photos from a claim screen through the camera module and follow them
 * to the server. `openCamera`, `takePhoto` and `closeCamera` must run in that order. `openCamera`
 * stops Home and builds CameraActivity from the intent Home started; `takePhoto` drives shutter,
 * autofocus and approve; `closeCamera` finishes the camera and brings Home back. The camera device
 * is read by reflection through the preview view, and waiting only idles the main looper, so the
 * app's background work proceeds on its own threads.
 */
package me.calrolix.standard2.home;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.calrolix.camera.activities.CameraActivity;
import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.fragments.home.ClaimFragment;
import me.calrolix.standard2.fragments.home.FAQFragment;
import me.calrolix.standard2.fragments.home.HomeInProgressFragment;
import me.calrolix.standard2.fragments.home.PendingLiabilityFragment;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePhotosTest extends HomeTestBase {

    /**
     * Set by `openCamera`; `takePhoto` and `closeCamera` act on it and fail with a null before it
     * is set.
     */
    private CameraActivity camera;

    @Before
    public void backCamera() {
        // Registers one back-facing camera at id 0, so CameraActivity has a device to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Granting both permissions up front keeps the camera from showing a permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Home goes behind the camera Home started, as it does on a device. */
    private void openCamera(int photoButton) {
        click(photoButton);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Home must start the camera in additional-photos mode with this set name, or the test
        // fails before building the camera.
        assertTrue(intent.getBooleanExtra(CameraActivity.CAMERA_EXTRA_REQUIRED_ADDITIONAL_PHOTOS_MODE, false));
        assertEquals("Additional Photos", intent.getStringExtra(CameraActivity.CAMERA_EXTRA_REQUIRED_PHOTOSET_NAME));
        // Home goes through pause and stop as it would behind another activity.
        controller.pause().stop();
        camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Waits until the preview has opened the device, which happens off the click.
        looperUntil(() -> cameraDevice() != null);
        // Moves the looper clock 300 ms ahead so work posted with a delay up to that length also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private Camera cameraDevice() {
        try {
            // Reads the private `mPreview` field, then `mCamera` from whatever class the preview
            // is; a null preview means nothing is opened yet.
            Field preview = CameraActivity.class.getDeclaredField("mPreview");
            preview.setAccessible(true);
            Object view = preview.get(camera);
            if (view == null) {
                return null;
            }
            Field device = view.getClass().getDeclaredField("mCamera");
            device.setAccessible(true);
            return (Camera) device.get(view);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field turns into a test failure instead of a null camera.
            throw new AssertionError(e);
        }
    }

    private boolean shown(int cameraViewId) {
        View view = camera.findViewById(cameraViewId);
        // A view that is absent counts as not shown.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Shutter, focus, approve: the camera hands the photo to Home's adapter. */
    private void takePhoto() {
        camera.findViewById(me.calrolix.camera.R.id.shutterButton).performClick();
        // The shutter requests autofocus; the shadow camera never answers by itself, so the test
        // invokes the callback with success.
        looperUntil(() -> shadowOf(cameraDevice()).hasRequestedAutoFocus());
        shadowOf(cameraDevice()).invokeAutoFocusCallback(true, cameraDevice());
        // The approve button appears only after focus succeeds and the picture is taken.
        looperUntil(() -> shown(me.calrolix.camera.R.id.shutterApproveButton));
        camera.findViewById(me.calrolix.camera.R.id.shutterApproveButton).performClick();
        // The shutter button returning means the photo was handed over and the camera can take
        // another.
        looperUntil(() -> shown(me.calrolix.camera.R.id.shutterButton));
    }

    /** Done in the camera; Home comes back. */
    private void closeCamera() {
        // The help button serves as Done here; the test waits for the camera to finish before
        // resuming Home.
        camera.findViewById(me.calrolix.camera.R.id.cameraHelpButton).performClick();
        looperUntil(camera::isFinishing);
        // `restart().resume()` walks Home back to the front after the camera finishes.
        controller.restart().resume();
    }

    /** The main looper alone, no started services: uploads wait. */
    private static void looperUntil(BooleanSupplier condition) {
        // At most 500 rounds of idle plus a 10 ms sleep, about five seconds, before the final
        // assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private View bar() {
        return home.findViewById(R.id.uploadProgressView);
    }

    private String barText() {
        return ((TextView) home.findViewById(R.id.upload_progress_text)).getText().toString();
    }

    @Test
    public void additionalPhotosFromAClaimAreQueuedAndUploaded() {
        login("5551230001", "dana-pass1");
        open("CLM-1004");
        waitFor(() -> top() instanceof HomeInProgressFragment);
        openCamera(R.id.homePhotoButton);
        takePhoto();
        takePhoto();
        closeCamera();
        // Exactly two photos must exist on the server, with none left in the "created" or
        // "uploaded" state.
        waitFor(() -> server.photoStates().size() == 2 && !server.photoStates().containsValue("created")
                && !server.photoStates().containsValue("uploaded"));
        for (byte[] jpeg : server.photoBytes().values()) {
            // Each stored body must start with 0xFF 0xD8, the JPEG start marker, showing real
            // image bytes reached the server.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
    }

    @Test
    public void uploadBarShowsProgressThenFailureWithRetryAndHidesWhenDoneOrOffScreen() {
        login("5551230002", "sam-pass2");
        open("CLM-1006");
        waitFor(() -> top() instanceof PendingLiabilityFragment);
        openCamera(R.id.pendingPhotoButton);
        takePhoto();
        closeCamera();
        looperUntil(() -> bar().getVisibility() == View.VISIBLE);
        assertEquals("Uploading photos\u2026", barText());
        // While uploading, the bar shows the progress text and ignores taps.
        assertFalse(bar().isClickable());

        server.reset();
        // After `server.reset()` the bar is expected to switch to the failure text with a visible
        // retry button.
        waitFor(() -> "Upload failed. Tap to retry.".equals(barText()));
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.upload_retry_button).getVisibility());
        click(R.id.pendingFaqButton);
        waitFor(() -> top() instanceof FAQFragment);
        // The bar hides on the FAQ screen even while a failed upload is pending.
        assertEquals(View.GONE, bar().getVisibility());

        home.onBackPressed();
        // Back on the claims list, the bar shows again.
        waitFor(() -> top() instanceof ClaimFragment && bar().getVisibility() == View.VISIBLE);
        AppHarness.logIn("5551230002", "sam-pass2");
        click(R.id.upload_retry_button);
        // A retry must bring at least one photo to "confirmed" and hide the bar.
        waitFor(() -> server.photoStates().containsValue("confirmed") && bar().getVisibility() == View.GONE);
    }
}
