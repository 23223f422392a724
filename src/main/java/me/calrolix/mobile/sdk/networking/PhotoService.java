package me.calrolix.mobile.sdk.networking;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import me.calrolix.mobile.sdk.model.Photo;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Long-running service for uploading photos in the background.
 */
public class PhotoService extends IntentService {
  public static final String NAME = PhotoService.class.getCanonicalName();
  public static final String EXTRA_CONFIG = NAME.concat(".CONFIG");
  public static final String EXTRA_CLAIM_ID = NAME.concat(".CLAIM_ID");
  public static final String EXTRA_TOKEN = NAME.concat(".TOKEN");

  private static String TAG = PhotoService.class.getSimpleName();

  /**
   * This is to keep track of the intents that are waiting to be processed in the queue. It is
   * used in the case that one intent which is currently running fails, this count is used to
   * cancel the rest of the intents in the queue.
   */
  private static int mWaitingIntentsCount;

  /**
   * {@link me.calrolix.mobile.sdk.networking.PhotoService.AmazonApi} is not created initially but
   * is created according to the photo's destination URL once the bucket is created. It is memoized
   * here and reused afterwards.
   */
  private AmazonApi mAmazonApi;
  private Api mCalrolixApi;
  private boolean mAllowUploading = true;

  protected ApiConfig mConfig;

  public PhotoService() throws PackageManager.NameNotFoundException {
    super(NAME);
  }

  public static int getWaitingIntentsCount() {
    return mWaitingIntentsCount;
  }

  @Override
  public int onStartCommand(@Nullable final Intent intent, int flags, int startId) {
    // Counted before the intent is queued. onHandleIntent decrements it once per intent, so it
    // reaches 0 when the last queued intent is handled.
    synchronized (PhotoService.class) {
      mWaitingIntentsCount++;
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // Keeps the count from going below 0. The count is changed under the class lock, because
    // onStartCommand runs on the main thread and this on the worker thread.
    synchronized (PhotoService.class) {
      if (mWaitingIntentsCount > 0) {
        mWaitingIntentsCount--;
      }
    }

    // if upload is not allowed, in case there are more than one intent in the queue, simply
    // don't allow anything to run until all intents are resolved, namely when
    // mWaitingIntentsCount is 0.
    if (!mAllowUploading) {
      // Example: three intents are queued and the first fails. Handling the first leaves the count
      // at 2. The second drops it to 1 and returns. The third drops it to 0, turns uploading back
      // on and still returns without uploading. Intents started after that run normally.
      if (mWaitingIntentsCount == 0) {
        mAllowUploading = true;
      }

      return;
    }

    if (!initApi(intent)) { return; }

    final String token = intent.getStringExtra(EXTRA_TOKEN);
    // 0 is the default when the extra is missing, so it also serves as the "no claim" value
    // checked below.
    final int claimId = intent.getIntExtra(EXTRA_CLAIM_ID, 0);

    if (claimId == 0) {
      Log.w(TAG, "Need claim ID to start Photo Service Intent!");
      return;
    }

    for (final Photo photo : PhotoManager.getInstance().photosToBeUploaded(this, claimId)) {
      Log.d(TAG, "onHandleIntent: Uploading Photo: " + photo);
      uploadPhoto(photo, token);

      // If uploading a photo failed, then the flag mAllowUploading is set to false.
      // So there is no use to continue the loop like this; simply break it out.
      if (!mAllowUploading) { break; }
    }
  }

  private void uploadPhoto(Photo photo, String token) {
    if (!photoExists(photo)) {
      return;
    }

    // The status is reset on every attempt, so a photo left READY, UPLOADED or FAILED by an
    // earlier run starts again from bucket creation.
    photo.mStatus = Photo.PhotoUploadStatus.NEW;

    uploadPhotoToAmazon(photo, token);
  }

  /**
   * Recursively upload a photo
   *
   * @param photo: photo to upload.
   * @param token: user token sent to the Calrolix backend.
   */
  private void uploadPhotoToAmazon(Photo photo, String token) {
    // Each successful step saves the new status and recurses once, so the chain runs NEW, READY,
    // UPLOADED, FINISHED with a depth of at most three. FINISHED and FAILED match no case and end
    // it. Any failing step stops at FAILED.
    switch(photo.mStatus) {
      case NEW:
        if (createBucket(photo, token)) {
          photo.mStatus = Photo.PhotoUploadStatus.READY;
          PhotoManager.getInstance().updatePhoto(this, photo);
          uploadPhotoToAmazon(photo, token);
        } else {
          transitionPhotoToFail(photo);
        }
        break;
      case READY:
        if (uploadToBucket(photo)) {
          photo.mStatus = Photo.PhotoUploadStatus.UPLOADED;
          PhotoManager.getInstance().updatePhoto(this, photo);
          uploadPhotoToAmazon(photo, token);
        } else {
          transitionPhotoToFail(photo);
        }
        break;
      case UPLOADED:
        if (uploadStatus(photo, token)) {
          photo.mStatus = Photo.PhotoUploadStatus.FINISHED;
          PhotoManager.getInstance().updatePhoto(this, photo);
          EventBus.getDefault().post(new UploadPhotoEvent());
        } else {
          transitionPhotoToFail(photo);
        }
        break;
    }
  }

  /**
   * Fail helper method called in case there are failures in the uploading process.
   *
   * @param photo: photo to transition to FAILED.
   */
  private void transitionPhotoToFail(Photo photo) {
    // Saved and posted before uploading is switched off, so listeners see the FAILED state even
    // though the rest of the queue is then skipped.
    photo.mStatus = Photo.PhotoUploadStatus.FAILED;
    PhotoManager.getInstance().updatePhoto(this, photo);
    EventBus.getDefault().post(new UploadPhotoEvent());

    // Don't allow further photo upload events
    mAllowUploading = false;

    Log.d(TAG, "Upload failed! Canceling upload intents");
  }

  /**
   * Make a call to Calrolix's backend to create a new bucket. The returned photo's upload URL,
   * fields and id are copied onto the passed photo.
   *
   * @param photo: photo to be uploaded.
   * @param token: user token sent to the Calrolix backend.
   * @return: boolean indicating result of bucket creation.
   */
  protected boolean createBucket(Photo photo, String token) {
    Log.d(TAG, String.format("bucket_creation_attempt: claim:%d overlay_id:%d",
        photo.mClaimId, photo.mOverlayId));

    boolean success = false;

    try {
      // the overlay id is only sent for photos that belong to a photo set
      int overlayId = photo.mOverlayId;
      if (photo.mPhotoSetId == 0) { overlayId = 0; }
      final Photo created =
          getCalrolixApi().createNewPhoto(photo.mClaimId,
                                           token,
                                           photo.mPhotoSetId,
                                           overlayId)
              .execute().body();
      // A null body throws here. The exception is caught and the method reports false, leaving the
      // photo's upload URL, fields and id unchanged.
      photo.aws_photo_url = created.aws_photo_url;
      photo.fields = created.fields;
      photo.photo_id = created.photo_id;
      success = true;
    } catch (Exception e) {
      Log.d(TAG, String.format("bucket_creation_fail: claim:%d overlay_id:%d",
          photo.mClaimId, photo.mOverlayId));

      Log.e(TAG, String.format("Could not get bucket for Photo: %s", photo));
    }

    return success;
  }


  /**
   * Upload a Photo to Amazon using the cached bucket
   *
   * @param photo: Photo to upload
   * @return true if photo is uploaded successfully.
   */
  protected boolean uploadToBucket(Photo photo) {
    Log.d(TAG, String.format("bucket_upload_attempt: claim:%d overlay_id:%d",
        photo.mClaimId, photo.mOverlayId));

    Log.d(TAG, "Uploading photo to Amazon...");

    boolean success = false;

    try {
      // Returning inside the try bypasses the catch, so this path logs no bucket_upload_fail line.
      if (photo.getBytes() == null) {
        Log.e(TAG, "Failed to get photo bytes!");
        return false;
      }

      // Create RequestBody instance from file
      final RequestBody requestFile =
          RequestBody.create(MediaType.parse("image/jpeg"), photo.getLocalFile());

      // MultipartBody.Part is used to send also the actual file name
      final MultipartBody.Part body =
          MultipartBody.Part.createFormData("file", photo.getLocalFile().getName(), requestFile);

      final Call<ResponseBody> call =
          getAmazonApi(photo).uploadPhotoBucket(photo.getRequestAWSFields(), body);
      success = call.execute().isSuccessful();
    } catch (Exception e) {
      Log.d(TAG, String.format("bucket_upload_fail: claim:%d overlay_id:%d",
          photo.mClaimId, photo.mOverlayId));
      Log.e(TAG, "Failed to upload Photo to Amazon!");
    }

    return success;
  }

  /**
   * Update photo upload status on Calrolix's backend.
   * @param photo: photo whose status to update.
   * @param token: user token sent to the Calrolix backend.
   * @return: true if status is updated successfully.
   */
  protected boolean uploadStatus(Photo photo, String token) {
    final Call<Void> call;
    boolean success = false;

    Log.d(TAG, String.format("upload_status_attempt: claim:%d overlay_id:%d",
        photo.mClaimId, photo.mOverlayId));

    try {
      Log.d(TAG, String.format("Updating photo success status... %s", photo));
      Api api = getCalrolixApi();

      call = api.updatePhotoUploadStatus(photo.photo_id, token, "success");
      success = call.execute().isSuccessful();
    } catch (Exception e) {
      Log.d(TAG, String.format("upload_status_fail: claim:%d overlay_id:%d",
          photo.mClaimId, photo.mOverlayId));

      Log.e(TAG, "Failed to update Photo upload status!");
    }

    return success;
  }

  /**
   * Get all the required parameters from the passed Intent.
   *
   * @param intent to use to start this Service.
   * @return true on success, false on failure.
   */
  protected boolean initApi(final Intent intent) {
    if (!intent.hasExtra(EXTRA_CONFIG)) {
      Log.w(TAG, "Cannot start PhotoService w/o ApiConfig!");
      return false;
    }

    // Replaced by each intent's config. The cached Retrofit clients below keep the config they
    // were first built with.
    mConfig = intent.getParcelableExtra(EXTRA_CONFIG);

    if (mConfig == null) {
      Log.w(TAG, "Cannot start PhotoService w/o ApiConfig!");
      return false;
    }

    return true;
  }

  /**
   * @param photo
   * @return Instantiated Retrofit interface for the passed-in photo.
   */
  protected AmazonApi getAmazonApi(final Photo photo) {
    // Built from the aws_photo_url of the first photo that reaches this point, then reused for
    // every later photo handled by this service instance.
    if (mAmazonApi == null) {
      mAmazonApi = new Retrofit.Builder()
          .baseUrl(photo.aws_photo_url)
          .client(mConfig.getClient())
          .build()
          .create(AmazonApi.class);
    }

    return mAmazonApi;
  }

  private Api getCalrolixApi() {
    // Reads mConfig, so initApi must have succeeded before the first call.
    if (mCalrolixApi == null) {
      mCalrolixApi = new Retrofit.Builder()
          .baseUrl(mConfig.getBaseUrl())
          .client(mConfig.getClient())
          .addConverterFactory(GsonConverterFactory.create())
          .build()
          .create(Api.class);
    }

    return mCalrolixApi;
  }

  /**
   * Check if a Photo has a local path and data.
   *
   * @param photo
   * @return if the photo exists or not
   */
  protected boolean photoExists(Photo photo) {
    // A null photo is logged as "null" and counted as missing.
    if (photo == null || TextUtils.isEmpty(photo.mLocalUri) || !photo.hasData()) {
      Log.w(TAG, String.format("Photo is null or local path is empty!\n  %s", photo));
      return false;
    }

    return true;
  }

  /**
   * Retrofit interface into the Amazon API.
   */
  protected interface AmazonApi {
    /**
     * The form fields and the file go in one multipart POST to the root of the bucket URL.
     */
    @POST("/")
    @Multipart
    Call<ResponseBody> uploadPhotoBucket(
        @PartMap Map<String, RequestBody> map,
        @Part MultipartBody.Part file);
  }

  /** Posted on the EventBus when a photo upload finishes or fails */
  public static class UploadPhotoEvent {
    public UploadPhotoEvent() {}
  }
}
