/*
 * Robolectric tests drive CameraActivity the way a calling screen would, and check what it reports
 * to the host adapter and what it shows. start builds the intent, optionally grants camera and
 * storage permissions, and registers a recording Host as the static adapter before the activity is
 * built. With permissions granted, it waits for the preview to open its camera. Tests then click
 * views by id, complete auto focus through the shadow camera, and compare the Host's ordered call
 * list, view visibility and saved files. waitFor polls while idling the main looper, because the
 * camera thread and the save pool finish their work off the main thread. Private fields of the
 * activity and the preview are read by reflection, so the tests depend on those field names.
 */
package me.calrolix.camera;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.calrolix.camera.activities.CameraActivity;
import me.calrolix.camera.custom_views.CameraPreview;
import me.calrolix.camera.models.Overlay;
import me.calrolix.standard2.utilities.SnapCallbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** The host's side: what the camera reports, in order. */
    static class Host implements CameraActivity.CameraAdapter {
        /**
         * Each callback appends one entry in arrival order, so tests can assert the exact sequence
         * and count by comparing the whole list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Filled only by onPhotoApproved, together with overlays, so index i of both lists belongs
         * to the same approval.
         */
        final List<Uri> photos = new ArrayList<>();
        final List<Overlay> overlays = new ArrayList<>();

        public void onPhotoApproved(Uri photo, Overlay overlay) {
            calls.add("approved");
            photos.add(photo);
            overlays.add(overlay);
        }

        public void onCameraEventEmitted(String eventName, Long overlayId) {
            // Events are kept as "name:id", for example "photo_approved:1". In additional-photos
            // mode the tests see the id as 0.
            calls.add(eventName + ":" + overlayId);
        }

        public void onAllPhotoFinished() {
            calls.add("finished");
        }

        public void onCameraExit() {
            calls.add("exit");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Two overlays, with ids 1 and 2. The same instances are expected back in onPhotoApproved, and
     * one test edits the second overlay before starting.
     */
    private final ArrayList<Overlay> overlays = new ArrayList<>(Arrays.asList(overlay(1), overlay(2)));
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    /**
     * Every overlay gets the title "Front <id>" and set id 7. A test checks that the set id
     * survives the trip through the camera.
     */
    private static Overlay overlay(long id) {
        Overlay overlay = new Overlay();
        overlay.id = id;
        overlay.mTitle = "Front " + id;
        overlay.mDescription = "Stand in front of the car";
        overlay.mSetId = 7;
        return overlay;
    }

    /**
     * Registers one back-facing camera, mounted at 90 degrees, at index 0 of the shadow camera
     * list before each test. The tap-to-focus expectations depend on that rotation.
     */
    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Starts the camera the way PhotoSetActivity.pushToCamera does. */
    private void start(boolean additionalPhotos, boolean granted) throws Exception {
        // Without the grant, the activity has to ask for the permissions, which the
        // denied-permission test relies on.
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, CameraActivity.class);
        // Extras put after this call replace any with the same key.
        SnapCallbacks.loadCameraIntent(intent);
        // In additional-photos mode, no overlay list or start index is sent. The tests then expect
        // no overlay fragment and an overlay id of 0 in events.
        if (!additionalPhotos) {
            intent.putExtra("EXTRA_INITIAL_OVERLAY_INDEX_CAMERA_ACTIVITY", 0);
            intent.putExtra("EXTRA_CAMERA_OVERLAYS_CAMERA_ACTIVITY", overlays);
        }
        intent.putExtra("EXTRA_PHOTOSET_NAME_CAMERA_ACTIVITY", additionalPhotos ? "Additional Photos" : "Front");
        intent.putExtra("CAMERA_BUTTON_COLOR_EXTRA", R.color.shutter_button_color);
        intent.putExtra("EXTRA_ADDITIONAL_PHOTOS_MODE_CAMERA_ACTIVITY", additionalPhotos);
        // Set before the activity is built, so callbacks from its creation onward reach this
        // test's host.
        CameraActivity.setAdapter(host);
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        activity = controller.get();
        // Only with permissions is a camera expected to open. The extra 300 ms of looper time runs
        // main-thread work that was posted with a delay.
        if (granted) {
            waitFor(() -> camera() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** Pumps the main looper while the camera thread and the save pool do their part. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each round so
        // that work posted from background threads runs. The final assertion fails the test on
        // timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses. Reflection
     * failures become AssertionError so that they fail the test.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private CameraPreview preview() {
        return (CameraPreview) field(activity, "mPreview");
    }

    private Camera camera() {
        // Null until the activity has a preview, and also while the preview's mCamera is still
        // unset.
        return preview() == null ? null : (Camera) field(preview(), "mCamera");
    }

    private void click(int id) {
        // Idling after the click runs whatever the click handler posted to the main looper.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A view that is no longer in the hierarchy, such as one in a removed fragment, counts as not
     * shown.
     */
    private boolean shown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Shutter, then focus: the camera hands over the shot and the approval buttons come up. */
    private void shoot() throws Exception {
        // The shutter only asks for auto focus. The test completes the focus with success itself,
        // then waits for the approval button and review image that follow.
        click(R.id.shutterButton);
        waitFor(() -> shadowOf(camera()).hasRequestedAutoFocus());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        waitFor(() -> shown(R.id.shutterApproveButton));
        assertTrue(shown(R.id.reviewImageView));
    }

    /**
     * photos is the running total the host should have received, not how many to add, so loops
     * pass i + 1.
     */
    private void approve(int photos) throws Exception {
        click(R.id.shutterApproveButton);
        waitFor(() -> host.photos.size() == photos);
    }

    private static boolean isJpeg(Uri photo) throws Exception {
        try (FileInputStream in = new FileInputStream(photo.getPath())) {
            // Checks for the JPEG start-of-image marker, 0xFF then 0xD8. The second read happens
            // only if the first matches.
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    @Test
    public void guidedCaptureApprovesEachOverlayThenFinishes() throws Exception {
        start(false, true);
        // Starting at index 0 of two overlays shows "1 of 2".
        assertEquals("1 of 2", ((TextView) activity.findViewById(R.id.overlaysLeftTextView)).getText().toString());
        for (int i = 0; i < 2; i++) {
            // Each overlay's help is dismissed before its shot.
            click(R.id.overlayBottomButton);
            shoot();
            approve(i + 1);
        }
        // Each photo_approved event arrives before its own onPhotoApproved. For the last overlay,
        // "finished" comes before the final "approved".
        assertEquals(Arrays.asList("photo_approved:1", "approved", "photo_approved:2", "finished", "approved"), host.calls);
        assertTrue(activity.isFinishing());
        for (int i = 0; i < 2; i++) {
            assertSame(overlays.get(i), host.overlays.get(i));
            assertEquals(7, host.overlays.get(i).mSetId);
            File photo = new File(host.photos.get(i).getPath());
            // Photos are saved in the app's external files directory, with names of eight, six and
            // three digits.
            assertEquals(app.getExternalFilesDir(null), photo.getParentFile());
            assertTrue(photo.getName().matches("IMG_\\d{8}_\\d{6}\\.\\d{3}\\.jpg"));
            assertTrue(isJpeg(host.photos.get(i)));
        }
    }

    @Test
    public void retakeByButtonOrBackReturnsToTheShutter() throws Exception {
        start(false, true);
        click(R.id.overlayBottomButton);
        shoot();
        // Retake returns to the shutter and hides the review. The preview restarts asynchronously,
        // so the test waits for isPreviewing before shooting again.
        click(R.id.shutterRetakeButton);
        assertTrue(shown(R.id.shutterButton));
        assertFalse(shown(R.id.reviewImageView));
        waitFor(() -> shadowOf(camera()).isPreviewing());
        shoot();
        // Back during review acts like retake: it emits a second photo_retake and leaves the
        // activity running.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(R.id.shutterButton));
        assertEquals(Arrays.asList("photo_retake:1", "photo_retake:1"), host.calls);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void additionalPhotosTakesAnyNumberUntilDone() throws Exception {
        start(true, true);
        // Additional-photos mode shows no overlay fragment and no cancel button.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.cameraOverlayFrame));
        assertFalse(shown(R.id.overlayCancelButton));
        for (int i = 1; i <= 3; i++) {
            shoot();
            approve(i);
        }
        // After approvals, the help button reads "Done". Pressing it emits "finished" after the
        // last "approved", and the host receives a null overlay for every photo.
        assertEquals("Done", ((Button) activity.findViewById(R.id.cameraHelpButton)).getText().toString());
        click(R.id.cameraHelpButton);
        assertEquals(Arrays.asList("photo_approved:0", "approved", "photo_approved:0", "approved",
                "photo_approved:0", "approved", "finished"), host.calls);
        assertEquals(Arrays.asList(null, null, null), host.overlays);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayHelpShowsOnStartAndOnHelpAndIsDismissed() throws Exception {
        start(false, true);
        assertEquals("Front 1", ((TextView) activity.findViewById(R.id.overlayTitleText)).getText().toString());
        // The shutter stays hidden while the start-up help is up.
        assertFalse(shown(R.id.shutterContainerLayout));
        click(R.id.overlayBottomButton);
        // Dismissing the help is not immediate, so the test waits for its title view to leave the
        // hierarchy.
        waitFor(() -> activity.findViewById(R.id.overlayTitleText) == null);
        assertTrue(shown(R.id.shutterContainerLayout));

        // The help button reopens the overlay, this time with its main text.
        click(R.id.cameraHelpButton);
        assertTrue(shown(R.id.overlayMainText));
        // Rotating there and back leaves the description only with the portrait constraints, and
        // the image at its portrait ratio.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) activity.findViewById(R.id.overlayMainText).getLayoutParams();
        // After a landscape and back round trip, the description is constrained to the title's
        // left edge and not to its right. The image returns to a 334:251 ratio, within 0.01.
        assertEquals(R.id.overlayTitleText, params.leftToLeft);
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params.leftToRight);
        shadowOf(Looper.getMainLooper()).idle();
        View image = activity.findViewById(R.id.overlayImage);
        assertEquals(334.0 / 251, (double) image.getWidth() / image.getHeight(), 0.01);
        // The same activity instance survives both changes, so the rotation is handled without
        // recreation.
        assertSame(activity, controller.get());

        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.overlayMainText) == null);
        // The only call recorded over the whole test is a single tooltip event for overlay 1. Back
        // here dismisses the help and does not exit.
        assertEquals(Arrays.asList("photo_tooltip_pressed:1"), host.calls);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedByTheSystemTheCameraShowsItsOverlayAgain() throws Exception {
        // Gives the second overlay a distinct description, so the restored screen can be told
        // apart from the first overlay.
        overlays.get(1).mDescription = "Stand behind the car";
        start(false, true);
        click(R.id.overlayBottomButton);
        shoot();
        approve(1);
        // After one approval, recreate stands in for the system rebuilding the activity. The field
        // is reassigned because recreate produces a new instance, which should reopen on overlay 2
        // with its help.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Front 2", ((TextView) activity.findViewById(R.id.overlayTitleText)).getText().toString());
        assertEquals("Stand behind the car", ((TextView) activity.findViewById(R.id.overlayHelpText)).getText().toString());
        assertTrue(shown(R.id.overlayBottomButton));
        click(R.id.overlayBottomButton);
        waitFor(() -> activity.findViewById(R.id.overlayTitleText) == null);
        assertTrue(shown(R.id.shutterContainerLayout));
    }

    /** A camera whose auto focus fails to start, as a device's driver may. */
    @Implements(Camera.class)
    public static class FocusFailingCamera extends ShadowCamera {
        /**
         * Makes every autoFocus call on the shadow camera throw, for tests that use this shadow.
         */
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            throw new RuntimeException("autoFocus failed");
        }
    }

    @Test
    @Config(shadows = FocusFailingCamera.class)
    public void aShotWhoseFocusFailsGivesTheControlsBack() throws Exception {
        start(false, true);
        click(R.id.overlayBottomButton);
        click(R.id.shutterButton);
        // After the failed focus, the shutter is enabled again and the cancel button returns, with
        // no approval offered.
        waitFor(() -> activity.findViewById(R.id.shutterButton).isEnabled() && shown(R.id.overlayCancelButton));
        assertFalse(shown(R.id.shutterApproveButton));
    }

    /** Waits until the work given to the preview's camera thread so far has run, then runs the main looper. */
    private static void drain(CameraPreview preview) throws InterruptedException {
        // The latch counts down only when the camera executor runs this task. Waiting up to 5 s
        // for it, then idling the main looper, applies any results posted back to the UI thread.
        CountDownLatch done = new CountDownLatch(1);
        ((Executor) field(preview, "mCameraExecutor")).execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSurfaceGoneBeforeTheCameraIsReadyStillReleasesIt() throws Exception {
        start(false, true);
        // The stop is queued behind the opening, so it runs before the UI thread hears of the camera.
        CameraPreview preview = new CameraPreview(activity);
        preview.surfaceDestroyed(preview.getHolder());
        drain(preview);
        // The second drain also waits for camera-thread work queued while the first drain idled
        // the main looper.
        drain(preview);
        // Both null means the camera and the orientation listener were released even though the
        // surface went away first.
        assertNull(field(preview, "mCamera"));
        assertNull(field(preview, "mOrientationEventListener"));
    }

    @Test
    public void flashToggleReachesTheCamera() throws Exception {
        start(false, true);
        click(R.id.overlayBottomButton);
        // Flash parameters are applied off the main thread, so each toggle is awaited on the
        // camera's parameters.
        click(R.id.flashToggleButton);
        waitFor(() -> Camera.Parameters.FLASH_MODE_ON.equals(camera().getParameters().getFlashMode()));
        click(R.id.flashToggleButton);
        waitFor(() -> Camera.Parameters.FLASH_MODE_OFF.equals(camera().getParameters().getFlashMode()));
    }

    @Test
    public void tapFocusesOnAnAreaAroundTheTouchWithinRange() throws Exception {
        start(false, true);
        CameraPreview preview = preview();
        // Gives the preview a 1000 by 2000 size so the taps have known proportions.
        preview.layout(0, 0, 1000, 2000);
        tap(preview, 750, 500);
        // With the 90-degree camera, (750, 500) maps to the centre (-500, -500) of the -1000..1000
        // focus space, and the area is that centre plus or minus 50.
        waitFor(() -> new Rect(-550, -550, -450, -450).equals(focusArea()));
        tap(preview, 10, 1990);
        // (10, 1990) maps to the centre (990, 980). The area plus or minus 50 is clipped at 1000,
        // giving (940, 930, 1000, 1000).
        waitFor(() -> new Rect(940, 930, 1000, 1000).equals(focusArea()));
    }

    private void tap(View view, float x, float y) {
        // Only ACTION_DOWN is sent, so focusing does not wait for a finger-up event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private Rect focusArea() {
        List<Camera.Area> areas = camera().getParameters().getFocusAreas();
        // Only the first focus area is checked. The area is null while no focus area is set.
        return areas == null ? null : areas.get(0).rect;
    }

    @Test
    public void deniedPermissionEndsTheSessionAndAFullGrantDoesNot() throws Exception {
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        start(true, false);
        // The activity asked for permissions with request code 2. The test answers directly
        // instead of going through a permission dialog.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());

        // A second session in the same test. The first session added no calls, so the list holds
        // only this session's exit.
        start(false, false);
        // Denying either of the two permissions is enough to end the session.
        activity.onRequestPermissionsResult(2, both, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("exit"), host.calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheOverlayOrCancelExits() throws Exception {
        start(false, true);
        // The first back only dismisses the start-up help; the second leaves the camera.
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.overlayTitleText) == null);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        start(false, true);
        click(R.id.overlayCancelButton);
        assertTrue(activity.isFinishing());
        // Each way out emits photo_exited_camera for the current overlay, then exit.
        assertEquals(Arrays.asList("photo_exited_camera:1", "exit", "photo_exited_camera:1", "exit"), host.calls);
    }
}
