/*
 * Holds a code and its string and carries the pair between Android components as a Parcelable,
 * writing and reading both fields through ParcelableTools in one fixed order.
 */
package me.calrolix.mobile.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

public class DynamicString implements Parcelable {
    public String code;
    public String string;

    public DynamicString() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them, code then string; changing one
     * order without the other would swap the two values.
     */
    protected DynamicString(Parcel in) {
        code = ParcelableTools.readString(in);
        string = ParcelableTools.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableTools.writeString(dest, code);
        ParcelableTools.writeString(dest, string);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DynamicString> CREATOR = new Creator<DynamicString>() {
        @Override
        public DynamicString createFromParcel(Parcel in) {
            return new DynamicString(in);
        }

        @Override
        public DynamicString[] newArray(int size) {
            return new DynamicString[size];
        }
    };

}
