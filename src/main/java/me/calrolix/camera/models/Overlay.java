package me.calrolix.camera.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

/**
 * One guided shot of a photo set: what to photograph and the image that shows it. mSetId is
 * stamped by the app before the camera starts and travels in the parcel, so the copy the camera
 * hands back still names its set.
 */
public class Overlay implements Parcelable {

    public Long id;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("description")
    public String mDescription;
    @SerializedName("remote_image_url")
    public String mImageUrl = "";
    @SerializedName("cloudfront_url")
    public String mCloudFrontUrl;
    public transient int mSetId;

    public Overlay() {
    }

    protected Overlay(Parcel in) {
        id = ParcelableTools.readLong(in);
        mTitle = ParcelableTools.readString(in);
        mDescription = ParcelableTools.readString(in);
        mImageUrl = ParcelableTools.readString(in);
        mCloudFrontUrl = ParcelableTools.readString(in);
        mSetId = ParcelableTools.readInteger(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableTools.writeLong(dest, id);
        ParcelableTools.writeString(dest, mTitle);
        ParcelableTools.writeString(dest, mDescription);
        ParcelableTools.writeString(dest, mImageUrl);
        ParcelableTools.writeString(dest, mCloudFrontUrl);
        ParcelableTools.writeInteger(dest, mSetId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Overlay> CREATOR = new Creator<Overlay>() {
        @Override
        public Overlay createFromParcel(Parcel in) {
            return new Overlay(in);
        }

        @Override
        public Overlay[] newArray(int size) {
            return new Overlay[size];
        }
    };
}
