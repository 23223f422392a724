package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

import me.calrolix.mobile.sdk.model.DynamicString;
import me.calrolix.mobile.sdk.tools.ParcelableTools;

/**
 * Provider settings from the backend: contact numbers, photo limits and client strings.
 */
public class Provider implements Parcelable {

    public int id;

    public String name;

    public String phone;

    @SerializedName("code")
    public String providerCode;

    @SerializedName("client_application_strings")
    public ArrayList<DynamicString> clientApplicationString = new ArrayList<>();

    public int max_photos;

    public String carrier_phone;

    public int additional_photo_count;

    /**
     * Leaves every field at its Java default: 0 or null.
     */
    public Provider() {

    }

    /** Default Constructor
     *
     * @param id the provider ID
     * @param name the provider name
     * @param phone the supported provider phone number
     * @param providerCode the provider code used to identify the provider from the backend
     * @param max_photos the provider's max photos allowed for an assignment
     * @param carrier_phone the provider's human support phone number
     * @param additional_photo_count the provider's allowed additional photo count allowed for an assignment
     */
    public Provider(int id, String name, String phone, String providerCode, int max_photos, String carrier_phone, int additional_photo_count) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.providerCode = providerCode;
        this.max_photos = max_photos;
        this.carrier_phone = carrier_phone;
        this.additional_photo_count = additional_photo_count;
    }

    /**
     * Provider Parcelable Constructor
     *
     * @param in Parcel object passed from intent.
     */
    private Provider(Parcel in) {
        // The order matches writeToParcel, with the string list fifth, between providerCode and
        // max_photos.
        this.id = ParcelableTools.readInteger(in);
        this.name = ParcelableTools.readString(in);
        this.phone = ParcelableTools.readString(in);
        this.providerCode = ParcelableTools.readString(in);
        ParcelableTools.readTypedList(in, this.clientApplicationString, DynamicString.CREATOR);
        this.max_photos = ParcelableTools.readInteger(in);
        this.carrier_phone = ParcelableTools.readString(in);
        this.additional_photo_count = ParcelableTools.readInteger(in);
    }

    @SuppressWarnings("unused")
    public static final Creator<Provider> CREATOR = new Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableTools.writeInteger(out, this.id);
        ParcelableTools.writeString(out, this.name);
        ParcelableTools.writeString(out, this.phone);
        ParcelableTools.writeString(out, this.providerCode);
        ParcelableTools.writeTypedList(out, this.clientApplicationString);
        ParcelableTools.writeInteger(out, this.max_photos);
        ParcelableTools.writeString(out, this.carrier_phone);
        ParcelableTools.writeInteger(out, this.additional_photo_count);
    }

    /**
     * Multi-line text of the scalar fields. clientApplicationString is not included, and numbers
     * are formatted for the device's default locale.
     */
    public String printContents() {
        return String.format(
                Locale.getDefault(),
                "id: %d\nname: %s\nphone: %s\nproviderCode: %s\nmax photos: %d\ncarrier phone: %s\nadditional photos: %d\n",
                id,
                name,
                phone,
                providerCode,
                max_photos,
                carrier_phone,
                additional_photo_count);
    }

    /**
     * Gson wrapper for a response whose top-level key is "provider".
     */
    @SuppressWarnings("unused")
    class ProviderResponse {
        Provider provider;
    }
}
