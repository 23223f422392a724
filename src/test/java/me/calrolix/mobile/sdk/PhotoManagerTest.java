/*
 * Exercises PhotoManager's per-claim photo queue. Photos are added, then read back either through
 * getReviewPhotoSets' callback or through the blocking getPhotosSync. The manager comes from
 * getInstance and is shared across tests, so each test works with claim ids the other does not
 * use. The second test runs additions and updates on two threads at once and counts what remains.
 */
package me.calrolix.mobile.sdk;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import me.calrolix.mobile.sdk.model.Photo;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.mobile.sdk.networking.PhotoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotoManagerTest {

    /**
     * Robolectric's application provides the files directory where the fake photo files are
     * written.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String photoFile(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return "file://" + file.getAbsolutePath();
    }

    /** Runs behind the queued operations, which the manager performs one at a time. */
    private LinkedHashMap<Integer, ArrayList<Photo>> reviewSets(int claimId, Integer... setIds) throws Exception {
        // The reference and the latch carry the callback's result back to the test thread.
        // onFailure and onError release the latch without setting a result, so the method then
        // returns null. No callback within 10 seconds fails the assertion.
        AtomicReference<LinkedHashMap<Integer, ArrayList<Photo>>> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        PhotoManager.getInstance().getReviewPhotoSets(context, claimId, new ArrayList<>(Arrays.asList(setIds)),
                new CalrolixAPI.Callback<LinkedHashMap<Integer, ArrayList<Photo>>>() {
                    @Override
                    public void onSuccess(LinkedHashMap<Integer, ArrayList<Photo>> photos, int code) {
                        result.set(photos);
                        done.countDown();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        done.countDown();
                    }

                    @Override
                    public void onError(String message) {
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void photosAreQueuedPerClaimAndSetThenRemoved() throws Exception {
        PhotoManager manager = PhotoManager.getInstance();
        // Claim 5 gets two photos in set 16 and one in set 9. Claim 6 gets one photo in set 16, so
        // the test can check that removing claim 5 leaves it alone.
        manager.addPhotoToBeUploaded(context, 5, 16, 1, photoFile("a.jpg"));
        manager.addPhotoToBeUploaded(context, 5, 16, 2, photoFile("b.jpg"));
        manager.addPhotoToBeUploaded(context, 5, 9, 3, photoFile("c.jpg"));
        manager.addPhotoToBeUploaded(context, 6, 16, 1, photoFile("d.jpg"));

        // Sets 9, 16 and 40 are asked for. Set 40 holds nothing and is absent, and the keys follow
        // the requested order 9 then 16, not the order of adding, 16 then 9.
        LinkedHashMap<Integer, ArrayList<Photo>> sets = reviewSets(5, 9, 16, 40);
        assertEquals(Arrays.asList(9, 16), new ArrayList<>(sets.keySet()));
        assertEquals(2, sets.get(16).size());
        assertEquals(1, sets.get(9).size());
        assertEquals(Photo.PhotoUploadStatus.NEW, sets.get(9).get(0).mStatus);

        // After this, the same query for claim 5 returns an empty map, not null.
        manager.removeAllPhotos(context, 5, true);
        assertTrue(reviewSets(5, 9, 16).isEmpty());
        assertFalse(manager.getPhotosSync(context, 6).isEmpty());
    }

    @Test
    public void photosAddedWhileAnotherThreadUpdatesOneAreKept() throws Exception {
        PhotoManager manager = PhotoManager.getInstance();
        manager.addPhotoToBeUploaded(context, 8, 16, 0, photoFile("e0.jpg"));
        // The first photo is read back before the sixty others are added, so the copy later passed
        // to updatePhoto reflects only one stored photo.
        Photo first = reviewSets(8, 16).get(16).get(0);
        for (int i = 1; i <= 60; i++) {
            manager.addPhotoToBeUploaded(context, 8, 16, i, photoFile("e" + i + ".jpg"));
        }
        // The upload service saves each step of the first photo from its own thread meanwhile.
        CountDownLatch added = new CountDownLatch(1);
        // getPhotos is queued behind the sixty additions, so its callback fires once they have all
        // been handled; until then the loop keeps saving the first photo.
        manager.getPhotos(context, 8, new CalrolixAPI.Callback<Map<String, Photo>>() {
            @Override public void onSuccess(Map<String, Photo> photos, int code) { added.countDown(); }
            @Override public void onFailure(int code, String message) { }
            @Override public void onError(String message) { }
        });
        while (added.getCount() > 0) {
            manager.updatePhoto(context, first);
        }
        // 61 is the first photo plus the sixty added. Any count below that means an update
        // replaced the stored photos with an older set.
        assertEquals(61, manager.getPhotosSync(context, 8).size());
    }
}
