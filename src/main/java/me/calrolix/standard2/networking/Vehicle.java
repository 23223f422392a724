/*
 * Carries a VIN with its year, make, model and trim, and is Parcelable so it can travel inside
 * VINResponse or between components.
 */
package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

public class Vehicle implements Parcelable {

    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {

        @Override
        public Vehicle createFromParcel(Parcel parcel) {
            return new Vehicle(parcel);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }

    };

    public String vin;
    /**
     * Boxed so a parcel can carry a missing year, although the public constructor takes only a
     * primitive int.
     */
    public Integer year;
    public String make;
    public String model;
    public String trim;

    public Vehicle(String vin, int year, String make, String model, String trim) {
        this.vin = vin;
        this.year = year;
        this.make = make;
        this.model = model;
        this.trim = trim;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so adding a field means
     * changing both methods together.
     */
    private Vehicle(Parcel parcel) {
        vin = ParcelableTools.readString(parcel);
        year = ParcelableTools.readInteger(parcel);
        make = ParcelableTools.readString(parcel);
        model = ParcelableTools.readString(parcel);
        trim = ParcelableTools.readString(parcel);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        ParcelableTools.writeString(parcel, vin);
        ParcelableTools.writeInteger(parcel, year);
        ParcelableTools.writeString(parcel, make);
        ParcelableTools.writeString(parcel, model);
        ParcelableTools.writeString(parcel, trim);
    }
}
