/*
 * Holds an activation-code reply whose JSON keys owner_name, owner_phone and account_exists map
 * through Gson onto firstName, phoneNumber and accountExists. It travels between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * three fields in the same order.
 */
package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

public class ActivationCodeResponse implements Parcelable {
    /**
     * Values passed here replace the field defaults of empty strings and false.
     */
    public ActivationCodeResponse(String firstName, String phoneNumber, boolean accountExists) {
        this.firstName = firstName;
        this.phoneNumber = phoneNumber;
        this.accountExists = accountExists;
    }

    @SerializedName("owner_name")
    public String firstName = "";

    @SerializedName("owner_phone")
    public String phoneNumber = "";

    @SerializedName("account_exists")
    public boolean accountExists = false;

    /**
     * Reads back in exactly the order writeToParcel writes: name, phone, then the flag.
     */
    private ActivationCodeResponse(Parcel parcel) {
        firstName = ParcelableTools.readString(parcel);
        phoneNumber = ParcelableTools.readString(parcel);
        accountExists = ParcelableTools.readBoolean(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelableTools.writeString(parcel, firstName);
        ParcelableTools.writeString(parcel, phoneNumber);
        ParcelableTools.writeBoolean(parcel, accountExists);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ActivationCodeResponse> CREATOR = new Parcelable.Creator<ActivationCodeResponse>() {
        public ActivationCodeResponse createFromParcel(Parcel in) {
            return new ActivationCodeResponse(in);
        }

        public ActivationCodeResponse[] newArray(int size) {
            return new ActivationCodeResponse[size];
        }
    };
}
