/*
 * Wraps Parcel reads and writes in matching pairs, so a model such as Overlay writes its fields in
 * one order and reads them back in that same order. Boxed numbers and booleans go through
 * writeValue and readValue, which record a type tag before the value. Strings use Parcel's own
 * string encoding. A model's writeToParcel and its Parcel constructor must call matching helpers
 * in exactly the same sequence, or every later field is read from the wrong place.
 */
package me.calrolix.mobile.sdk.tools;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * Null-safe Parcel read/write pairs for the models. Each write is the exact inverse of its read:
 * boxed values carry Parcel's own type tag, so a null comes back as null.
 */
public final class ParcelableTools {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ParcelableTools() {
    }

    public static void writeString(Parcel dest, String value) {
        dest.writeString(value);
    }

    public static String readString(Parcel in) {
        return in.readString();
    }

    public static void writeInteger(Parcel dest, Integer value) {
        dest.writeValue(value);
    }

    public static Integer readInteger(Parcel in) {
        // If the value at this position was written by another helper, for example writeLong,
        // readValue returns that other type and this cast throws.
        return (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static void writeLong(Parcel dest, Long value) {
        dest.writeValue(value);
    }

    public static Long readLong(Parcel in) {
        return (Long) in.readValue(Long.class.getClassLoader());
    }

    public static void writeBoolean(Parcel dest, Boolean value) {
        dest.writeValue(value);
    }

    public static Boolean readBoolean(Parcel in) {
        return (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static void writeFloat(Parcel dest, Float value) {
        dest.writeValue(value);
    }

    public static Float readFloat(Parcel in) {
        return (Float) in.readValue(Float.class.getClassLoader());
    }

    public static void writeDouble(Parcel dest, Double value) {
        dest.writeValue(value);
    }

    public static Double readDouble(Parcel in) {
        return (Double) in.readValue(Double.class.getClassLoader());
    }

    public static void writeSerializable(Parcel dest, Serializable value) {
        dest.writeSerializable(value);
    }

    public static Serializable readSerializable(Parcel in) {
        return in.readSerializable();
    }

    public static void writeParcelable(Parcel dest, Parcelable value) {
        // Flags of 0 are passed, so the value is written with no special write flags.
        dest.writeParcelable(value, 0);
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, ClassLoader loader) {
        // The loader must be able to load the class that was written; the instance is built by
        // that class's CREATOR.
        return in.readParcelable(loader);
    }

    public static <T extends Parcelable> void writeTypedList(Parcel dest, List<T> list) {
        dest.writeTypedList(list);
    }

    public static <T> void readTypedList(Parcel in, List<T> list, Parcelable.Creator<T> creator) {
        // Entries come back through the creator in the order writeTypedList wrote them.
        in.readTypedList(list, creator);
    }
}
