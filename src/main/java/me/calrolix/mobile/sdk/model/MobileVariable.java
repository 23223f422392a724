/*
 * Holds a key and value pair that Gson fills from JSON and that Android can pass between
 * components as a Parcelable. ParcelableTools writes and reads both strings in one fixed order.
 */
package me.calrolix.mobile.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

public class MobileVariable implements Parcelable {
    /**
     * Gson fills key from the JSON member named datatype, not from one named key.
     */
    @SerializedName("datatype")
    public String key;
    @SerializedName("value")
    public String value;

    public MobileVariable() {

    }

    /**
     * Reads key then value, matching the order writeToParcel writes them.
     */
    protected MobileVariable(Parcel in) {
        key = ParcelableTools.readString(in);
        value = ParcelableTools.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableTools.writeString(dest, key);
        ParcelableTools.writeString(dest, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MobileVariable> CREATOR = new Creator<MobileVariable>() {
        @Override
        public MobileVariable createFromParcel(Parcel in) {
            return new MobileVariable(in);
        }

        @Override
        public MobileVariable[] newArray(int size) {
            return new MobileVariable[size];
        }
    };

}
