/*
 * Models a claim record deserialized from JSON with Gson: annotated fields take snake_case keys
 * and the rest use their own names. The record moves between Android components as a Parcelable.
 * Scalar fields default to 0, false or an empty string, while vehicle, estimate and rating stay
 * null until filled. writeToParcel and the private Parcel constructor, reached through CREATOR,
 * form one format. Both must list the fields in identical order with matching types.
 */
package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

public class Claim implements Parcelable {
    public int     id                = 0;
    public String  type              = "";

    @SerializedName("claim_number")
    public String  claimNumber       = "";
    
    @SerializedName("platform_type")
    public String  platformType      = "";

    @SerializedName("platform_version")
    public String  platformVersion   = "";

    public String  status            = "";
    public String  comments          = "";
    
    @SerializedName("prepayment_amount")
    public String  prePaymentAmount  = "";

    public Vehicle vehicle;
    public Estimate estimate;
    @SerializedName("rating")
    public Rating rating;
    
    @SerializedName("zip_code")
    public int     zipCode           = 0;

    public boolean lien              = false;
    
    @SerializedName("provider_id")
    public int     providerId        = 0;
    
    /**
     * contactPhone is a long, so it is written and read with the long helpers; using an int helper
     * for it on one side would shift every later field.
     */
    @SerializedName("contact_phone")
    public long    contactPhone      = 0;
    
    @SerializedName("created_at")
    public String  createdAt         = "";
    
    @SerializedName("updated_at")
    public String  updatedAt         = "";
    
    @SerializedName("vehicle_type_id")
    public int     vehicleTypeId     = 0;
    
    @SerializedName("can_view_estimate")
    public boolean canViewEstimate   = false;

    /**
     * Gson uses this no-argument constructor when one exists, so the field initializers still
     * apply to keys absent from the JSON.
     */
    public Claim() {

    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel in, int flag) {
        // The order is four ints and a long, nine strings, two booleans, then three nested
        // objects. A new field has to go in at the same position in Claim(Parcel).
        ParcelableTools.writeInteger(in, id);
        ParcelableTools.writeInteger(in, zipCode);
        ParcelableTools.writeInteger(in, providerId);
        ParcelableTools.writeLong(in, contactPhone);
        ParcelableTools.writeInteger(in, vehicleTypeId);

        ParcelableTools.writeString(in, type);
        ParcelableTools.writeString(in, claimNumber);
        ParcelableTools.writeString(in, status);
        ParcelableTools.writeString(in, comments);
        ParcelableTools.writeString(in, platformType);
        ParcelableTools.writeString(in, platformVersion);
        ParcelableTools.writeString(in, prePaymentAmount);
        ParcelableTools.writeString(in, createdAt);
        ParcelableTools.writeString(in, updatedAt);

        ParcelableTools.writeBoolean(in, lien);
        ParcelableTools.writeBoolean(in, canViewEstimate);

        ParcelableTools.writeParcelable(in, vehicle);
        ParcelableTools.writeParcelable(in, estimate);
        ParcelableTools.writeParcelable(in, rating);
    }

    /**
     * Each read consumes the next value the writer put down, so reordering a line here without the
     * same change in writeToParcel assigns values to the wrong fields.
     */
    private Claim(Parcel in) {
        id = ParcelableTools.readInteger(in);
        zipCode = ParcelableTools.readInteger(in);
        providerId = ParcelableTools.readInteger(in);
        contactPhone = ParcelableTools.readLong(in);
        vehicleTypeId = ParcelableTools.readInteger(in);

        type = ParcelableTools.readString(in);
        claimNumber = ParcelableTools.readString(in);
        status = ParcelableTools.readString(in);
        comments = ParcelableTools.readString(in);
        platformType = ParcelableTools.readString(in);
        platformVersion = ParcelableTools.readString(in);
        prePaymentAmount = ParcelableTools.readString(in);
        createdAt = ParcelableTools.readString(in);
        updatedAt = ParcelableTools.readString(in);

        lien = ParcelableTools.readBoolean(in);
        canViewEstimate = ParcelableTools.readBoolean(in);

        // Each nested type's own class loader is passed so the reader can locate that class when
        // rebuilding it.
        vehicle = ParcelableTools.readParcelable(in, Vehicle.class.getClassLoader());
        estimate = ParcelableTools.readParcelable(in, Estimate.class.getClassLoader());
        rating = ParcelableTools.readParcelable(in, Rating.class.getClassLoader());
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild a Claim from a Parcel.
     */
    public static final Parcelable.Creator<Claim> CREATOR = new Parcelable.Creator<Claim>() {
        public Claim createFromParcel(Parcel in) {
            return new Claim(in);
        }

        // newArray only allocates; every slot starts null.
        public Claim[] newArray(int size) {
            return new Claim[size];
        }
    };
}
