/*
 * Bundles the inputs of one photo operation into a value built through a nested builder. The
 * builder takes the operation type and Context up front; each optional setter stores one value and
 * returns the same builder, so calls can be chained before build(). build() copies every builder
 * field into a new PhotoOperationParam. Fields never set keep Java defaults (null references,
 * false). The param holds the same array and list references the builder received, so later
 * changes to those collections show through it.
 */
package me.calrolix.mobile.sdk.networking;

import android.content.Context;

import java.util.ArrayList;

import me.calrolix.mobile.sdk.model.Photo;

/**
 * Holds the parameters of a photo operation, assembled through {@link PhotoOperationParamBuilder}.
 */
class PhotoOperationParam {
  Context mContext;
  PhotoOperationType mType;
  CalrolixAPI.Callback mCallback;

  ArrayList<Integer> mPhotoSetIds;
  /**
   * Filled from the varargs setter: calling setClaimIds() with no arguments stores an empty array,
   * while never calling it leaves null.
   */
  int[] mClaimIds;
  String mPhotoKey;
  Photo mPhoto;
  /**
   * Stays false unless setDeletePhotoFile(true) is called on the builder.
   */
  boolean mDeletePhotoFile;
  ArrayList<Long> mOverlayIds;

  PhotoOperationParam(PhotoOperationParamBuilder builder) {
    mType = builder.type;
    mContext = builder.context;
    mClaimIds = builder.claimIds;
    mCallback = builder.callback;
    mPhotoSetIds = builder.photoSetIds;
    mPhotoKey = builder.photoKey;
    mDeletePhotoFile = builder.deletePhotoFile;
    mPhoto = builder.photo;
    mOverlayIds = builder.overlayIds;
  }

  static class PhotoOperationParamBuilder {
    Context context;
    int[] claimIds;
    CalrolixAPI.Callback callback;
    PhotoOperationType type;

    ArrayList<Integer> photoSetIds;
    ArrayList<Long> overlayIds;

    String photoKey;
    boolean deletePhotoFile;
    Photo photo;

    /**
     * Type and context are the only values required up front; every other field is optional.
     */
    public PhotoOperationParamBuilder(PhotoOperationType type, Context context) {
      this.type = type;
      this.context = context;
    }

    public PhotoOperationParamBuilder setClaimIds(int... claimIds) {
      this.claimIds = claimIds;
      return this;
    }

    public PhotoOperationParamBuilder setCallback(CalrolixAPI.Callback callback) {
      this.callback = callback;
      return this;
    }

    public PhotoOperationParamBuilder setPhotoSetIds(ArrayList<Integer> photoSetIds) {
      this.photoSetIds = photoSetIds;
      return this;
    }

    public PhotoOperationParamBuilder setPhotoKey(String photoKey) {
      this.photoKey = photoKey;
      return this;
    }

    public PhotoOperationParamBuilder setDeletePhotoFile(boolean deletePhotoFile) {
      this.deletePhotoFile = deletePhotoFile;
      return this;
    }

    public PhotoOperationParamBuilder setPhoto(Photo photo) {
      this.photo = photo;
      return this;
    }

    public PhotoOperationParamBuilder setOverlayList(ArrayList<Long> overlayIds) {
      this.overlayIds = overlayIds;
      return this;
    }

    /**
     * May be called more than once; each call makes a new param sharing the builder's current
     * references.
     */
    public PhotoOperationParam build() {
      return new PhotoOperationParam(this);
    }
  }

  enum PhotoOperationType {
    GetPhotos,
    GetPhotosToBeUploaded,
    GetReviewPhotoSets,
    GetPhotoStateMap,
    RemovePhoto,
    RemoveAllPhotos,
    AddPhoto,
    GetOverlayLeftToShow
  }
}
