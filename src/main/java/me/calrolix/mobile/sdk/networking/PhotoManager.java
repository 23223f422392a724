/*
 * Keeps a local record of each claim's photos as a JSON map from photo key to Photo in shared
 * preferences, stored under one preference key per claim. Public asynchronous methods wrap a
 * request in a PhotoOperationParam and queue a PhotoOperations task on one single-threaded
 * executor, so queued work runs one task at a time in submission order. Those tasks call the
 * private synchronized helpers that read, filter and rewrite the stored maps, then report results
 * through the callback with code 200 on the executor thread. updatePhoto, getPhotosSync and the
 * additional-photo counter work on the calling thread instead.
 */
package me.calrolix.mobile.sdk.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.calrolix.mobile.sdk.model.Photo;

public class PhotoManager {
    private static String TAG = PhotoManager.class.getSimpleName();

    /**
     * This is created lazily on the first getInstance call and then shared by every caller.
     */
    private static PhotoManager sInstance;
    private static final String PHOTOS_KEY = "CALROLIX_PHOTOS";

    /**
     * This prefix is followed by the claim id, so claim 12's counter is stored under
     * CALROLIX_ADDITIONAL_PHOTOS_COUNT12.
     */
    private static final String ADDITIONAL_PHOTOS_COUNT_KEY = "CALROLIX_ADDITIONAL_PHOTOS_COUNT";

    /**
     * Synchronizing on the class means concurrent first calls still create only one instance, and
     * with it only one executor.
     */
    public synchronized static PhotoManager getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new PhotoManager();
        }
        return sInstance;
    }

    private PhotoManager()
    {
        createExecutor();
    }

    /**
     * A single worker thread makes every queued operation run in order. An add queued before a get
     * is therefore already saved when the get reads the preferences.
     */
    private void createExecutor() {
        mPhotoManagerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // setThreadPriority affects the thread that calls it, so it is done inside
                        // the new thread before the queued task runs.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        r.run();
                    }
                }, "Calrolix-PhotoManager-Executor");
            }
        });
    }

    Executor mPhotoManagerExecutor;

    /**
     * The key is returned as soon as the add is queued. The stored record only appears once the
     * executor has run the add.
     */
    public String addPhotoToBeUploaded(Context context, int claimId, int photoSetId, int overlayId, String photoPath)
    {
        // The photo needs to be saved locally for later use
        Photo newPhoto = new Photo(claimId, photoSetId, overlayId, photoPath, false);

        addPhoto(context, newPhoto);

        return newPhoto.getKey();
    }

    /**
     * User-driven photos use photo set id 0 and take their overlay id from the per-claim counter.
     */
    public String addUserDrivenPhotoToBeUploaded(Context context, int claimId, String photoPath) {
        return addAdditionalPhoto(context, claimId, 0, photoPath);
    }

    public String addPhotoForAdditional(Context context, int claimId, int photoSetId, String photoPath) {
        return addAdditionalPhoto(context, claimId, photoSetId, photoPath);
    }

    /**
     * The overlay id comes from a per-claim counter starting at 0. The first additional photo for
     * claim 12 gets overlay 0, and the stored counter becomes 1. Returns the new photo's key.
     */
    private String addAdditionalPhoto(Context context, int claimId, int photoSetId, String photoPath) {
        // The photo needs to be saved locally for later use
        int overlayId;
        SharedPreferences sharedPreferences = Tools.getPreferences(context);
        // Additional photos get their overlay id from a per-claim counter
        String key = ADDITIONAL_PHOTOS_COUNT_KEY + Integer.toString(claimId);
        // The counter defaults to 0 for a claim that has no additional photos yet.
        overlayId = sharedPreferences.getInt(key, 0);
        Photo newPhoto = new Photo(claimId, photoSetId, overlayId, photoPath, true);

        addPhoto(context, newPhoto);
        // The counter is written on the calling thread, whatever the outcome of the queued save.
        sharedPreferences.edit().putInt(key, overlayId + 1).apply();
        return newPhoto.getKey();
    }

    /**
     * Returns all the photos
     * @param callback list of photos
     */
    public void getPhotos(Context context, int claimId, final CalrolixAPI.Callback<Map<String,Photo>> callback)
    {
        // The callback receives a merged map of the claim's stored photos. It runs on the executor
        // thread, not the caller's thread.
        PhotoOperationParam getParam = new PhotoOperationParam.PhotoOperationParamBuilder(PhotoOperationParam.PhotoOperationType.GetPhotos, context)
                .setCallback(callback)
                .setClaimIds(claimId)
                .build();
        PhotoOperations taskDriverForGet = new PhotoOperations();
        taskDriverForGet.executeOnExecutor(mPhotoManagerExecutor, getParam);
    }

    /**
     * This reads the preferences directly on the calling thread without going through the
     * executor. A photo whose add is still queued is therefore missing from the result.
     */
    public Map<String, Photo> getPhotosSync(Context context, int claimId) {
        return getPhotos(context, claimId);
    }

    /**
     * Returns a list of photos which need to be uploaded or are being uploaded
     * @param callback list of photos
     */
    public void getPhotosToBeUploaded(Context context, int claimId, final CalrolixAPI.Callback<ArrayList<Photo>> callback) {
        // The list holds every stored photo of the claim whose status is not FINISHED, so FAILED
        // photos are included.
        PhotoOperationParam photosToBeUploadedParam = new PhotoOperationParam.PhotoOperationParamBuilder(PhotoOperationParam.PhotoOperationType.GetPhotosToBeUploaded, context)
                .setClaimIds(claimId)
                .setCallback(callback)
                .build();
        PhotoOperations taskDriverForGetPhotosToBeUploaded = new PhotoOperations();
        taskDriverForGetPhotosToBeUploaded.executeOnExecutor(mPhotoManagerExecutor, photosToBeUploadedParam);
    }

    /**
     *
     * @param context appContext
     * @param claimId claim id associated with
     * @param photoSetIds photo sets needed for review
     * @param callback returns photos coupled with setIds
     */
    public void getReviewPhotoSets(Context context, int claimId, ArrayList<Integer> photoSetIds, final CalrolixAPI.Callback<LinkedHashMap<Integer,ArrayList<Photo>>> callback) {
        // The callback gets only the requested sets that have at least one photo, keyed and
        // ordered as in photoSetIds.
        PhotoOperationParam getPhotoSetParam = new PhotoOperationParam.PhotoOperationParamBuilder(PhotoOperationParam.PhotoOperationType.GetReviewPhotoSets, context)
                .setCallback(callback)
                .setClaimIds(claimId)
                .setPhotoSetIds(photoSetIds)
                .build();
        PhotoOperations taskDriverForGetPhotoSet = new PhotoOperations();
        taskDriverForGetPhotoSet.executeOnExecutor(mPhotoManagerExecutor, getPhotoSetParam);
    }

    /**
     * Removes the photo with photoKey from the list
     */
    public void removePhoto(Context context, int claimId, String photoKey, boolean deletePhotoFile)
    {
        // The removal is queued. If the key is not stored, nothing changes and no error is
        // reported.
        PhotoOperationParam removePhotoParam = new PhotoOperationParam.PhotoOperationParamBuilder(PhotoOperationParam.PhotoOperationType.RemovePhoto, context)
                .setClaimIds(claimId)
                .setPhotoKey(photoKey)
                .setDeletePhotoFile(deletePhotoFile)
                .build();
        PhotoOperations taskDriverForRemovePhoto = new PhotoOperations();
        taskDriverForRemovePhoto.executeOnExecutor(mPhotoManagerExecutor, removePhotoParam);
    }

    /**
     * clear the photos list
     */
    public void removeAllPhotos(Context context, int claimId, boolean deletePhotoFiles)
    {
        PhotoOperationParam removeAllPhotoParam = new PhotoOperationParam.PhotoOperationParamBuilder(PhotoOperationParam.PhotoOperationType.RemoveAllPhotos, context)
                .setClaimIds(claimId)
                .setDeletePhotoFile(deletePhotoFiles)
                .build();
        PhotoOperations taskDriverForRemoveAllPhotos = new PhotoOperations();
        taskDriverForRemoveAllPhotos.executeOnExecutor(mPhotoManagerExecutor, removeAllPhotoParam);
    }

    /**
     * The single set id is wrapped in a list because determineOverlayNeedingPhotos reads the set
     * id from element 0.
     */
    public void getOverlayLeftToShow(Context context, int claimId, int photoSetId, ArrayList<Long> overlayIds, final CalrolixAPI.Callback<ArrayList<Long>> callback) {
        PhotoOperationParam getOverlayLeftToShowParam = new PhotoOperationParam.PhotoOperationParamBuilder(PhotoOperationParam.PhotoOperationType.GetOverlayLeftToShow, context)
                .setClaimIds(claimId)
                .setPhotoSetIds(new ArrayList<Integer>(Arrays.asList(photoSetId)))
                .setOverlayList(overlayIds)
                .setCallback(callback)
                .build();
        PhotoOperations taskDriverForExtractingSets = new PhotoOperations();
        taskDriverForExtractingSets.executeOnExecutor(mPhotoManagerExecutor, getOverlayLeftToShowParam);
    }


    /**
     * This runs on the calling thread under the same lock as the executor's add. The stored map is
     * only changed if the key already exists; otherwise it is saved back unchanged. The method
     * returns false, without writing, when the claim has no stored photos.
     */
    synchronized public boolean updatePhoto(Context context, Photo photo)
    {
        Map<String, Photo> photos = getPhotos(context, photo.mClaimId);
        if(photos.containsKey(photo.getKey()))
        {
            photos.put(photo.getKey(), photo);
        }

        boolean result = savePhotos(context, photos);

        Log.d(TAG, String.format("Successfully updated photo w/ key: %s", photo.getKey() ));

        return result;
    }

    /**
     * Gets photos which need to be uploaded or are in a state of uploading
     * @param claimIds for which we want the photos
     * @return ArrayList of photos with status != FINISHED
     */
    synchronized public ArrayList<Photo> photosToBeUploaded(Context context, int... claimIds)
    {
        ArrayList<Photo> toBeUploadedPhotos = new ArrayList<>();
        Map<String,Photo> photos = getPhotos(context, claimIds);
        for(Map.Entry<String, Photo> photoEntry: photos.entrySet())
        {
            Photo photo = photoEntry.getValue();
            if(photo.mStatus != Photo.PhotoUploadStatus.FINISHED) {
                toBeUploadedPhotos.add(photo);
            }
        }
        return toBeUploadedPhotos;
    }

    /**
     * The callback receives counts for FAILED, UPLOADING and UPLOADED, taken across all the given
     * claims.
     */
    public void getUploadProgressMap(Context context, CalrolixAPI.Callback<Map<Photo.ProgressState, Integer>> callback, int... claimIds)
    {
        PhotoOperationParam getUploadProgressParam = new PhotoOperationParam.PhotoOperationParamBuilder(PhotoOperationParam.PhotoOperationType.GetPhotoStateMap, context)
                .setCallback(callback)
                .setClaimIds(claimIds)
                .build();
        PhotoOperations photoStateOperation = new PhotoOperations();
        photoStateOperation.executeOnExecutor(mPhotoManagerExecutor, getUploadProgressParam);
    }

    /**
     * For claim 42, the key is "CALROLIX_PHOTOS42".
     */
    private static String constructPhotosKey(int claimId)
    {
        return PHOTOS_KEY + Integer.toString(claimId);
    }

    /**
     * Returns true only when the key was found and the stored state was updated.
     */
    synchronized private boolean removePhotoInternal(Context context, String photoKey, boolean deletePhotoFile, int... claimIds)
    {
        boolean result = false;

        Map<String,Photo> photos = getPhotos(context, claimIds);
        if(photos.containsKey(photoKey))
        {
            Photo photo = photos.get(photoKey);
            if (deletePhotoFile) {
                deletePhotoFile(photo.getLocalFile().getPath());
            }

            photos.remove(photoKey);

            // savePhotos writes nothing for an empty map, so without this removal the stored JSON
            // would keep the photo that was just removed.
            if (photos.isEmpty()) {
                // nothing left to save, drop the stored list of this claim
                Tools.getPreferences(context).edit().remove(constructPhotosKey(photo.mClaimId)).apply();
                result = true;
            } else {
                result = savePhotos(context, photos);
            }
        }

        return result;
    }

    /**
     * Files are deleted first, then each claim's stored map is removed. The stored maps are
     * removed even if some files could not be deleted.
     */
    synchronized private void destroyAllPhotos(Context context, boolean deletePhotoFiles, int... claimIds) {
        Map<String, Photo> photos = getPhotos(context, claimIds);
        if(deletePhotoFiles) {
            for(Map.Entry<String,Photo>photoEntry : photos.entrySet()) {
                //remove files from phone
                deletePhotoFile(photoEntry.getValue().getLocalFile().getPath());
            }
        }
        SharedPreferences sharedPreferences = Tools.getPreferences(context);

        for(int claimId : claimIds) {
            sharedPreferences.edit().remove(constructPhotosKey(claimId)).apply();
        }
    }

    /**
     * Missing files and failed deletions are only logged, never thrown, so removal of the records
     * continues.
     */
    private void deletePhotoFile(String filePath) {
        File file = new File(filePath);
        if(file.exists()){
            if(file.delete()){
                Log.d(TAG, "Deleted file: " + filePath);
            } else {
                Log.d(TAG, "Could not delete file: " + filePath);
            }
        } else {
            Log.w(TAG, "File doesn't exist at given URI: " + filePath);
        }
    }

    private void addPhoto(Context context, Photo newPhoto)
    {
        PhotoOperationParam addParam = new PhotoOperationParam.PhotoOperationParamBuilder(PhotoOperationParam.PhotoOperationType.AddPhoto, context)
                .setPhoto(newPhoto)
                .build();

        PhotoOperations taskDriverForAdd = new PhotoOperations();
        taskDriverForAdd.executeOnExecutor(mPhotoManagerExecutor, addParam);
    }

    /**
     * Returns a new mutable HashMap on each call, which callers may change and save. A claim with
     * no entry, or with JSON that fails to parse, adds nothing, so corrupt data looks like no
     * photos. If two claims share a key, the later claim in claimIds wins.
     */
    private Map<String, Photo> getPhotos(Context context, int... claimIds)
    {
        Log.d("tag", "getting the photos");
        Map<String, Photo> photos;
        Gson gson = CalrolixAPI.GSON;
        SharedPreferences sharedPreferences = Tools.getPreferences(context);

        photos = new HashMap<>();
        for(int claimId : claimIds) {
            String claimPhotos = sharedPreferences.getString(constructPhotosKey(claimId), null);
            if (claimPhotos != null) {
                try {
                    // The TypeToken carries the generic map type that Gson needs at runtime.
                    photos.putAll(gson.fromJson(claimPhotos, new TypeToken<Map<String, Photo>>() {
                    }.getType()));
                } catch (Throwable e) {
                    Log.e(TAG, "Failed to parse stored getPhotos json");
                }
            }
        }

        return photos;
    }

    /**
     * NEW, READY and UPLOADED all count as uploading. All three keys are always present, even with
     * a count of zero. For example, statuses FAILED, NEW, READY and FINISHED give FAILED 1,
     * UPLOADING 2 and UPLOADED 1.
     */
    private Map<Photo.ProgressState, Integer> getPhotoProgressMap(Context context, int... claimIds) {
        Map<Photo.ProgressState, Integer> progressMap = new HashMap<>();
        int failedCount = 0;
        int uploadingCount = 0;
        int uploadedCount = 0;
        Map<String, Photo> photoMap = getPhotos(context, claimIds);
        for(Map.Entry<String, Photo> entry : photoMap.entrySet()) {
            Photo photo = entry.getValue();
            switch (photo.mStatus) {
                case FAILED:
                    failedCount++;
                    break;
                case UPLOADED:
                case READY:
                case NEW:
                    uploadingCount++;
                    break;
                case FINISHED:
                    uploadedCount++;
                    break;
            }
        }
        progressMap.put(Photo.ProgressState.FAILED, failedCount);
        progressMap.put(Photo.ProgressState.UPLOADING, uploadingCount);
        progressMap.put(Photo.ProgressState.UPLOADED, uploadedCount);
        return progressMap;
    }

    /**
     * An empty map returns false without writing anything.
     */
    private boolean savePhotos(Context context, final Map<String, Photo> photos)
    {
        if (photos.isEmpty()) {
            return false;
        }
        Gson gson = CalrolixAPI.GSON;
        // The preference key comes from whichever entry the map yields first, so the map is
        // expected to hold the photos of a single claim.
        int claimId = photos.entrySet().iterator().next().getValue().mClaimId;
        SharedPreferences sharedPreferences = Tools.getPreferences(context);

        try {
            String photosJson = gson.toJson(photos);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so true does not confirm that the disk write finished.
            sharedPreferences.edit().putString(constructPhotosKey(claimId), photosJson).apply();

            Log.d(TAG, String.format("Successfully saved photos with length %d" , photos.size()));

            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to jsonify photo list");
        }

        return false;
    }

    /**
     * Runs on the manager's own executor instead of the default AsyncTask one, so operations keep
     * their queue order. It returns nothing, and results travel only through the callbacks.
     */
    private class PhotoOperations extends AsyncTask<PhotoOperationParam, Void, Void>
    {

        @Override
        protected Void doInBackground(PhotoOperationParam... params) {
            // Each task is started with exactly one parameter, so only the first is read.
            PhotoOperationParam photoOperationParam = params[0];
            switch (photoOperationParam.mType)
            {
                case GetPhotos:
                    getPhotosOp(photoOperationParam);
                    break;
                case GetPhotosToBeUploaded:
                    photosToBeUploadedOp(photoOperationParam);
                    break;
                case GetReviewPhotoSets:
                    getReviewPhotoSetsOp(photoOperationParam);
                    break;
                case GetPhotoStateMap:
                    getProgressOp(photoOperationParam);
                    break;
                case GetOverlayLeftToShow:
                    determineOverlayNeedingPhotos(photoOperationParam);
                    break;
                case RemovePhoto:
                    removePhotoOp(photoOperationParam);
                    break;
                case RemoveAllPhotos:
                    removeAllPhotosOp(photoOperationParam);
                    break;
                case AddPhoto:
                    addPhotoOp(photoOperationParam);
                    break;
            }
            return null;
        }

        private void getPhotosOp(PhotoOperationParam photoOperationParam) {
            Map<String, Photo> photos = getPhotos(photoOperationParam.mContext, photoOperationParam.mClaimIds);
            photoOperationParam.mCallback.onSuccess(photos, 200);
        }

        private void photosToBeUploadedOp(PhotoOperationParam photoOperationParam) {
            ArrayList<Photo> photosToBeUploaded = photosToBeUploaded(photoOperationParam.mContext, photoOperationParam.mClaimIds);
            photoOperationParam.mCallback.onSuccess(photosToBeUploaded, 200);
        }

        /**
         * A LinkedHashMap keeps the requested set order. With sets [3, 5] and photos only in set
         * 5, the result is {5: [those photos]}. The order of photos within a set follows the
         * HashMap iteration order.
         */
        private void getReviewPhotoSetsOp(PhotoOperationParam photoOperationParam) {
            LinkedHashMap<Integer, ArrayList<Photo>> photoMap = new LinkedHashMap<>();
            Map<String,Photo> photos = getPhotos(photoOperationParam.mContext, photoOperationParam.mClaimIds);
            for(Integer id:photoOperationParam.mPhotoSetIds) {
                photoMap.put(id, new ArrayList<Photo>());
            }
            for(String key : photos.keySet()) {
                // Photos in sets that were not requested are ignored.
                if(photoMap.containsKey(photos.get(key).mPhotoSetId)) {
                    photoMap.get(photos.get(key).mPhotoSetId).add(photos.get(key));
                }
            }
            //remove photo sets that were empty
            for(Integer id : photoOperationParam.mPhotoSetIds) {
                if(photoMap.get(id).isEmpty()) {
                    photoMap.remove(id);
                }
            }
            photoOperationParam.mCallback.onSuccess(photoMap, 200);
        }

        private void removePhotoOp(PhotoOperationParam photoOperationParam) {
            removePhotoInternal(photoOperationParam.mContext, photoOperationParam.mPhotoKey, photoOperationParam.mDeletePhotoFile, photoOperationParam.mClaimIds);
        }

        private void removeAllPhotosOp(PhotoOperationParam photoOperationParam) {
            destroyAllPhotos(photoOperationParam.mContext, photoOperationParam.mDeletePhotoFile, photoOperationParam.mClaimIds);
        }

        private void addPhotoOp(PhotoOperationParam photoOperationParam) {
            Photo newPhoto = photoOperationParam.mPhoto;
            // This read-modify-write runs on the executor, under the same lock as updatePhoto; a
            // photo with an existing key replaces the stored one.
            synchronized (PhotoManager.this) {
                Map<String, Photo> photos = getPhotos(photoOperationParam.mContext, newPhoto.mClaimId);
                photos.put(newPhoto.getKey(), newPhoto);
                // A failed save is only logged inside savePhotos; the caller that queued the add
                // is not told.
                savePhotos(photoOperationParam.mContext, photos);
            }
        }

        private void getProgressOp(PhotoOperationParam photoOperationParam) {
            Map<Photo.ProgressState, Integer> progressMap = getPhotoProgressMap(photoOperationParam.mContext, photoOperationParam.mClaimIds);
            photoOperationParam.mCallback.onSuccess(progressMap, 200);
        }

        /**
         * Compares a list of needed overlays with those already taken in the photo set
         * @param photoOperationParam contains photoSet needed for comparison and OverlaysIds needed
         */
        private void determineOverlayNeedingPhotos(PhotoOperationParam photoOperationParam) {
            // The result lists the needed overlays still missing a photo in the set. For example,
            // if overlays [1, 2, 3] are needed and the set has photos for overlays 2 and 3, the
            // result is [1].
            Map<String,Photo> photos = getPhotos(photoOperationParam.mContext, photoOperationParam.mClaimIds);
            ArrayList<Long> overlayIds = photoOperationParam.mOverlayIds;
            int photoSetId = photoOperationParam.mPhotoSetIds.get(0);
            for(Photo photo : photos.values()) {
                if(photo.mPhotoSetId == photoSetId) {
                    for(Long overlayId : overlayIds) {
                        if(overlayId == photo.mOverlayId) {
                            // The loop breaks right after the removal, so the list's iterator is
                            // not advanced again after the change. Each photo removes at most one
                            // matching id.
                            overlayIds.remove(overlayId);
                            break;
                        }
                    }
                }
            }
            // The callback receives the same list object the operation held, with the matched ids
            // removed.
            photoOperationParam.mCallback.onSuccess(overlayIds, 200);
        }
    }
}
