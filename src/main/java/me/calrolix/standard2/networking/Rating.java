package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

@SuppressWarnings("unused")
public class Rating implements Parcelable {

    /**
     * The JSON "rating" is the carrier rating and "calrolix_rating" is a separate score. Both are
     * Integer, so a missing value stays null.
     */
    @SerializedName("rating")
    public Integer carrierRating;

    @SerializedName("calrolix_rating")
    public Integer calrolixRating;

    /**
     * Kept as the raw "updated_at" string and never parsed.
     */
    @SerializedName("updated_at")
    public String ratedAt;

    /**
     * Default Constructor
     */
    public Rating() {
        // Do Nothing
    }

    /**
     * Rating Parcelable Constructor
     *
     * @param in Parcel object passed from intent.
     */
    protected Rating(Parcel in) {
        // Read in the same order writeToParcel writes: carrier, calrolix, then the date.
        this.carrierRating = ParcelableTools.readInteger(in);
        this.calrolixRating = ParcelableTools.readInteger(in);
        this.ratedAt = ParcelableTools.readString(in);
    }

    @SuppressWarnings("unused")
    public static final Creator<Rating> CREATOR = new Creator<Rating>() {
        @Override
        public Rating createFromParcel(Parcel in) {
            return new Rating(in);
        }

        @Override
        public Rating[] newArray(int size) {
            return new Rating[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelableTools.writeInteger(parcel, this.carrierRating);
        ParcelableTools.writeInteger(parcel, this.calrolixRating);
        ParcelableTools.writeString(parcel, this.ratedAt);
    }
}
