/*
 * Runs PhotoService's upload steps against a StubServer started once for the class. A login yields
 * a token, a photo is queued through PhotoManager, the service handles the start intent on the
 * test thread, and the server's recorded state shows the status and bytes it received. The other
 * tests check that the server refuses a request signed with a wrong secret, and that the service's
 * single steps return false when the server refuses them. getConfig is read only after an API
 * object has been built in the same test.
 */
package me.calrolix.mobile.sdk.networking;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.calrolix.mobile.sdk.model.Photo;
import me.calrolix.stubserver.StubServer;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoServiceUploadTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the system pick a free port; baseUrl then reports it.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Response login(ApiConfig config, String phone, String password) throws Exception {
        // The phone and password are joined with a colon and Base64-encoded without line breaks.
        // They are sent under the header HTTP_AUTHORIZATION with a JSON body holding an empty
        // string literal.
        String credentials = Base64.encodeToString((phone + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Request request = new Request.Builder().url(config.getBaseUrl() + "customer_users/login")
                .header("HTTP_AUTHORIZATION", "Basic " + credentials)
                .post(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), "\"\""))
                .build();
        return config.getClient().newCall(request).execute();
    }

    @Test
    public void queuedPhotoIsCreatedUploadedAndConfirmed() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        CalrolixAPI api = new CalrolixAPI(context, server.baseUrl(), "calrolix-stub-key", "calrolix-stub-secret");
        String token;
        try (Response response = login(CalrolixAPI.getConfig(), "5551230001", "dana-pass1")) {
            token = CalrolixAPI.GSON.fromJson(response.body().string(), com.google.gson.JsonObject.class)
                    .getAsJsonObject("customer_user").get("authentication_token").getAsString();
        }
        File jpeg = new File(context.getFilesDir(), "front.jpg");
        // The same array is later compared with the bytes the server stored for the photo.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(jpeg.toPath(), bytes);
        PhotoManager.getInstance().addPhotoToBeUploaded(context, 201, 16, 1, "file://" + jpeg.getAbsolutePath());

        // Robolectric does not run started services; it records the intent, which
        // getNextStartedService hands back for running by hand.
        api.uploadPhotos(token, 201);
        Intent started = shadowOf(context).getNextStartedService();
        CountDownLatch stored = new CountDownLatch(1);
        // This query runs after the earlier add in the manager's queue, so its callback shows the
        // photo is stored before the service looks for it.
        PhotoManager.getInstance().getPhotosToBeUploaded(context, 201, new CalrolixAPI.Callback<ArrayList<Photo>>() {
            @Override public void onSuccess(ArrayList<Photo> result, int statusCode) { stored.countDown(); }
            @Override public void onFailure(int rcode, String message) { }
            @Override public void onError(String message) { }
        });
        assertTrue(stored.await(10, TimeUnit.SECONDS));
        // onHandleIntent runs on the test thread, so every upload step is over when the next line
        // reads the result.
        Robolectric.buildIntentService(PhotoService.class, started).create().get().onHandleIntent(started);

        // The test reads the first stored photo of claim 201; photo_id is filled in from the
        // server during the upload.
        Photo photo = PhotoManager.getInstance().getPhotosSync(context, 201).values().iterator().next();
        assertEquals(Photo.PhotoUploadStatus.FINISHED, photo.mStatus);
        assertEquals("confirmed", server.photoStates().get(photo.photo_id));
        assertArrayEquals(bytes, server.photoBytes().get(photo.photo_id));
    }

    @Test
    public void requestWithWrongSignatureIsRefused() throws Exception {
        // Same key, wrong secret: a 403 here and a 200 with the right secret show the refusal
        // comes from the signature alone.
        ApiConfig wrongSecret = new ApiConfig(server.baseUrl() + "/en/api/v4", "calrolix-stub-key", "not-the-secret", "", "");
        try (Response refused = login(wrongSecret, "5551230001", "dana-pass1")) {
            assertEquals(403, refused.code());
        }
        ApiConfig right = new ApiConfig(server.baseUrl() + "/en/api/v4", "calrolix-stub-key", "calrolix-stub-secret", "", "");
        try (Response accepted = login(right, "5551230001", "dana-pass1")) {
            assertEquals(200, accepted.code());
        }
    }

    @Test
    public void refusedUploadOrStatusUpdateIsAFailure() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        new CalrolixAPI(context, server.baseUrl(), "calrolix-stub-key", "calrolix-stub-secret");
        String token;
        try (Response response = login(CalrolixAPI.getConfig(), "5551230001", "dana-pass1")) {
            token = CalrolixAPI.GSON.fromJson(response.body().string(), com.google.gson.JsonObject.class)
                    .getAsJsonObject("customer_user").get("authentication_token").getAsString();
        }
        File jpeg = new File(context.getFilesDir(), "side.jpg");
        Files.write(jpeg.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 4, (byte) 0xFF, (byte) 0xD9});
        // This photo is never queued in PhotoManager. Each service step is called directly on it,
        // so the test controls the order of steps.
        Photo photo = new Photo(201, 16, 2, "file://" + jpeg.getAbsolutePath(), false);
        Intent intent = new Intent(context, PhotoService.class).putExtra(PhotoService.EXTRA_CONFIG, CalrolixAPI.getConfig());
        PhotoService service = Robolectric.buildIntentService(PhotoService.class, intent).create().get();
        // initApi reads the config passed under EXTRA_CONFIG; the step calls that follow need it
        // to succeed.
        assertTrue(service.initApi(intent));
        assertTrue(service.createBucket(photo, token));

        // Confirming before the upload: the backend answers 422.
        assertFalse(service.uploadStatus(photo, token));
        // A bucket key the storage host does not know: it answers 403.
        photo.fields.put("key", "photos/unknown.jpg");
        assertFalse(service.uploadToBucket(photo));
    }
}
