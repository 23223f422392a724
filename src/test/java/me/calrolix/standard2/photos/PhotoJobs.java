package me.calrolix.standard2.photos;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import me.calrolix.camera.activities.CameraActivity;
import me.calrolix.camera.models.Overlay;
import me.calrolix.mobile.sdk.model.Photo;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.mobile.sdk.networking.PhotoManager;
import me.calrolix.standard2.R;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.CustomerUser;
import me.calrolix.standard2.networking.PhotoSet;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the VIN and photo jobs find around them: the app's state after a login, and a person at
 * the camera the app starts.
 */
final class PhotoJobs {

    private static final AtomicInteger sApproved = new AtomicInteger();

    /** Logs in through StandardAPI and keeps the user, as MainActivity does. */
    static void login(String phone, String password) {
        CustomerUser user = call(cb -> app().getAPI().loginUser(phone, password, cb));
        app().setCustomerUser(user);
    }

    /** Links the code's assignment to the user and makes it current, as MainActivity does. */
    static void link(String code) {
        app().setCurrentAssignment(call(cb -> app().getAPI().linkAssignment(token(), code, cb)));
    }

    /** The user's assignments as home fetches them; the one with this id made current. */
    static Assignment assignment(long id) {
        ArrayList<Assignment> all = call(cb -> app().getAPI().fetchAssignments(token(), cb));
        app().setAllAssignments(all);
        for (Assignment assignment : all) {
            if (assignment.id == id) {
                app().setCurrentAssignment(assignment);
                return assignment;
            }
        }
        throw new AssertionError("no assignment " + id);
    }

    private static String token() {
        return app().getLoggedInUser().authentication_token;
    }

    private static <T> T call(Consumer<CalrolixAPI.Callback<T>> request) {
        AtomicReference<T> result = new AtomicReference<>();
        request.accept(onSuccess(result::set));
        settle(() -> result.get() != null);
        return result.get();
    }

    private static <T> CalrolixAPI.Callback<T> onSuccess(Consumer<T> then) {
        return new CalrolixAPI.Callback<T>() {
            @Override
            public void onSuccess(T body, int statusCode) {
                then.accept(body);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                fail(statusCode + " " + message);
            }

            @Override
            public void onError(String message) {
                fail(message);
            }
        };
    }

    /** The device's back camera, and the permissions the camera asks for already given. */
    static void cameraReady(boolean granted) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        if (granted) {
            shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Opens the camera the host started (host stopped behind it); its adapter counts the photos handed over. */
    static CameraActivity openCamera(ActivityController<?> host) {
        Intent intent = started(host);
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        Object adapter = field(CameraActivity.class, null, "mAdapter");
        sApproved.set(0);
        CameraActivity.setAdapter((CameraActivity.CameraAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(),
                new Class<?>[]{CameraActivity.CameraAdapter.class}, (proxy, method, args) -> {
                    Object result = method.invoke(adapter, args);
                    if (method.getName().equals("onPhotoApproved")) {
                        sApproved.incrementAndGet();
                    }
                    return result;
                }));
        host.pause().stop();
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    /** Takes the photos; over an overlay its help is dismissed first. */
    static void shoot(CameraActivity camera, int photos, boolean overlays) {
        settle(() -> camera(camera) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < photos; i++) {
            if (overlays) {
                click(camera, R.id.overlayBottomButton);
            }
            click(camera, R.id.shutterButton);
            settle(() -> shadowOf(camera(camera)).hasRequestedAutoFocus());
            shadowOf(camera(camera)).invokeAutoFocusCallback(true, camera(camera));
            settle(() -> shown(camera, R.id.shutterApproveButton));
            int approved = sApproved.get() + 1;
            click(camera, R.id.shutterApproveButton);
            settle(() -> sApproved.get() == approved);
        }
    }

    /** Takes the photos, ends the camera (by Done without overlays) and brings the host back. */
    static void takePhotos(ActivityController<?> host, CameraActivity camera, int photos, boolean overlays) {
        shoot(camera, photos, overlays);
        if (!overlays) {
            click(camera, R.id.cameraHelpButton);
        }
        assertTrue(camera.isFinishing());
        backTo(host);
    }

    /** Photos taken in an earlier run for every overlay, stored as the camera and the app store them. */
    static void photosTakenEarlier(Assignment assignment) throws IOException {
        ArrayList<PhotoSet> sets = new ArrayList<>(assignment.initialPhotoSets);
        sets.addAll(assignment.requestedPhotoSets);
        for (PhotoSet set : sets) {
            for (Overlay overlay : set.overlays) {
                File jpeg = new File(app().getExternalFilesDir(null), set.id + "_" + overlay.id + ".jpg");
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
                PhotoManager.getInstance().addPhotoToBeUploaded(app(), assignment.claim.id, set.id,
                        overlay.id.intValue(), Uri.fromFile(jpeg).toString());
            }
        }
        photosStored();
    }

    /** The host in front again, once PhotoManager has stored what the camera handed over. */
    static void backTo(ActivityController<?> host) {
        photosStored();
        host.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for PhotoManager's queue (one thread, in order) to reach this point. */
    private static void photosStored() {
        PhotoJobs.<ArrayList<Photo>>call(cb -> PhotoManager.getInstance().getPhotosToBeUploaded(app(), 0, cb));
    }

    /** The next screen the host starts; the system's permission prompts are passed over. */
    static Intent started(ActivityController<?> host) {
        settle(() -> {
            Intent next = shadowOf(host.get()).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadowOf(host.get()).getNextStartedActivity();
            }
            return next != null && next.getComponent() != null;
        });
        return shadowOf(host.get()).getNextStartedActivity();
    }

    static boolean logged(StubServer server, String... tags) {
        return Arrays.stream(tags).allMatch(tag -> server.userLogs().stream()
                .anyMatch(log -> tag.equals(log.get("user_log[log_tag]"))));
    }

    private static void click(CameraActivity camera, int id) {
        camera.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(CameraActivity camera, int id) {
        View view = camera.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper only, while the network and the camera's threads do their part. */
    static void settle(BooleanSupplier done) {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Camera camera(CameraActivity activity) {
        Object preview = field(CameraActivity.class, activity, "mPreview");
        return preview == null ? null : (Camera) field(preview.getClass(), preview, "mCamera");
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
