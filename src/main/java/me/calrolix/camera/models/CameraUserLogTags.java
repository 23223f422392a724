/*
 * Holds four string tags for photo events: approved, retake, tooltip pressed and exited camera.
 * Each tag has a default value and can be overridden by the four-argument constructor. The tags
 * can be passed through a Parcel.
 */
package me.calrolix.camera.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple Model class for the user log tags
 */

public class CameraUserLogTags implements Parcelable {

    public String mPhotoApproved = "photo_approved";
    public String mPhotoRetake = "photo_retake";
    public String mPhotoTooltipPressed = "photo_tooltip_pressed";
    public String mPhotoExited = "photo_exited_camera";

    public CameraUserLogTags() {

    }
    /**
     * Reads the tags in the same order that writeToParcel writes them; changing either order alone
     * swaps the values.
     */
    protected CameraUserLogTags(Parcel in) {
        mPhotoApproved = in.readString();
        mPhotoRetake = in.readString();
        mPhotoTooltipPressed = in.readString();
        mPhotoExited = in.readString();
    }

    public CameraUserLogTags(String photoApproved, String photoRetake, String photoTooltipPressed, String photoExited) {
        mPhotoApproved = photoApproved;
        mPhotoRetake = photoRetake;
        mPhotoTooltipPressed = photoTooltipPressed;
        mPhotoExited = photoExited;
    }

    /**
     * Used by the Android framework to rebuild instances from a Parcel, through the protected
     * constructor.
     */
    public static final Creator<CameraUserLogTags> CREATOR = new Creator<CameraUserLogTags>() {
        @Override
        public CameraUserLogTags createFromParcel(Parcel in) {
            return new CameraUserLogTags(in);
        }

        @Override
        public CameraUserLogTags[] newArray(int size) {
            return new CameraUserLogTags[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhotoApproved);
        dest.writeString(mPhotoRetake);
        dest.writeString(mPhotoTooltipPressed);
        dest.writeString(mPhotoExited);
    }
}
