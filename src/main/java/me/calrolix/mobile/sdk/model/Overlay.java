/*
 * Describes one overlay step with its text, image references, sequence number, cancel options,
 * type and numeric bounds. Gson fills it from JSON, and Android passes it between components as a
 * Parcelable. The Parcel constructor and writeToParcel move the parcelled fields through
 * ParcelableTools in one shared order, so each must change along with the other. toString gives a
 * short label built only from title, description and detail text.
 */
package me.calrolix.mobile.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

public class Overlay implements Parcelable{

    public static final String OVERLAY_PHOTO_OVERLAYTYPE = "photo";
    public static final String OVERLAY_INTEGER_OVERLAYTYPE = "integer";

    public Long id;
    public String title;
    public String description;
    @SerializedName("image_key")
    public String imageKey;
    @SerializedName("remote_image_url")
    public String remoteImageUrl;
    public Integer sequence;
    /**
     * Stays false when the JSON omits it, because Gson builds the object with the no-arg
     * constructor and keeps this initial value.
     */
    public boolean isCancellable = false;
    public String cancelString;
    @SerializedName("detail_text")
    public String detailText;
    @SerializedName("is_mileage_photo")
    public boolean isMileagePhoto;
    @SerializedName("overlay_type")
    public String overlayType;
    /**
     * The JSON members min_value and max_value land in these two Float fields.
     */
    @SerializedName("min_value")
    public Float minInt;
    @SerializedName("max_value")
    public Float maxInt;

    public Overlay () {

    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must go in at the same position
     * in both methods, or every later value is read into the wrong field.
     */
    protected Overlay(Parcel in) {
        id = ParcelableTools.readLong(in);
        title = ParcelableTools.readString(in);
        description = ParcelableTools.readString(in);
        imageKey = ParcelableTools.readString(in);
        remoteImageUrl = ParcelableTools.readString(in);
        sequence = ParcelableTools.readInteger(in);
        isCancellable = ParcelableTools.readBoolean(in);
        cancelString = ParcelableTools.readString(in);
        detailText = ParcelableTools.readString(in);
        overlayType = ParcelableTools.readString(in);
        minInt = ParcelableTools.readFloat(in);
        maxInt = ParcelableTools.readFloat(in);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableTools.writeLong(dest, id);
        ParcelableTools.writeString(dest, title);
        ParcelableTools.writeString(dest, description);
        ParcelableTools.writeString(dest, imageKey);
        ParcelableTools.writeString(dest, remoteImageUrl);
        ParcelableTools.writeInteger(dest, sequence);
        ParcelableTools.writeBoolean(dest, isCancellable);
        ParcelableTools.writeString(dest, cancelString);
        ParcelableTools.writeString(dest, detailText);
        ParcelableTools.writeString(dest, overlayType);
        ParcelableTools.writeFloat(dest, minInt);
        ParcelableTools.writeFloat(dest, maxInt);
    }

    @Override
    public String toString() {
        return "Overlay: [Title:" + title + "] [Description:" + description + "] [Details:" + detailText + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild an Overlay from a Parcel, or allocate a typed array of them, when
     * unparcelling.
     */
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
