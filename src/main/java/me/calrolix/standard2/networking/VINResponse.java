/*
 * Holds the server's answer to a VIN check, a status string and an optional Vehicle, and is
 * Parcelable so Android components can pass it between them. getVinConfig maps the status to the
 * VinConfig enum and falls back to InvalidVin for unknown values.
 */
package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

public class VINResponse implements Parcelable {

    public static final Parcelable.Creator<VINResponse> CREATOR = new Parcelable.Creator<VINResponse>() {

        @Override
        public VINResponse createFromParcel(Parcel parcel) {
            return new VINResponse(parcel);
        }

        @Override
        public VINResponse[] newArray(int size) {
            return new VINResponse[size];
        }

    };

    public enum VinConfig {
        ValidVin,
        InvalidVin,
        AllowPhoto,
        VinNotRequired,
    }

    /**
     * Gson fills this from the JSON status key.
     */
    @SerializedName("status")
    private String vinConfigurationStatus;

    public Vehicle vehicle;

    public VINResponse(String vinConfigurationStatus, Vehicle vehicle) {
        this.vinConfigurationStatus = vinConfigurationStatus;
        this.vehicle = vehicle;
    }

    /**
     * Reads in the same order writeToParcel writes: the presence flag, the vehicle if flagged,
     * then the status.
     */
    private VINResponse(Parcel parcel) {

        if (ParcelableTools.readBoolean(parcel)) {
            vehicle = ParcelableTools.readParcelable(parcel, Vehicle.class.getClassLoader());
        } else {
            vehicle = null;
        }

        vinConfigurationStatus = ParcelableTools.readString(parcel);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {

        // A boolean flag goes before the vehicle so a null vehicle survives the round trip;
        // changing this order breaks reading.
        if (vehicle != null) {

            ParcelableTools.writeBoolean(parcel, true);
            ParcelableTools.writeParcelable(parcel, vehicle);
        } else {
            ParcelableTools.writeBoolean(parcel, false);
        }

        ParcelableTools.writeString(parcel, vinConfigurationStatus);
    }

    public VinConfig getVinConfig() {

        VinConfig vinConfig;

        // Switching on a String requires a non-null status. Any unlisted value, e.g. "VALID_VIN"
        // with different case, falls to default and reads as InvalidVin.
        switch (vinConfigurationStatus) {

            case "valid_vin":
                vinConfig = VinConfig.ValidVin;
                break;

            case "invalid_vin":
                vinConfig = VinConfig.InvalidVin;
                break;

            case "vin_not_required":
                vinConfig = VinConfig.VinNotRequired;
                break;

            case "allow_photo":
                vinConfig = VinConfig.AllowPhoto;
                break;

            default:
                vinConfig = VinConfig.InvalidVin;
                break;
        }

        return vinConfig;
    }
}
