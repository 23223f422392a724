/*
 * Holds an estimate's id, amount, PDF link and settlement options, filled by Gson through the
 * SerializedName keys and passed between Android components as a Parcelable. The parcel carries
 * only id, amount and the PDF URL, in that order. The parcel constructor must read them in exactly
 * the order writeToParcel writes them. settlementOptions arrives only through JSON, and
 * SettlementOptions parcels its own three flags separately.
 */
package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

public class Estimate implements Parcelable {

    public int id = 0;
    /**
     * Boxed Double that starts at 0.0, so an estimate whose JSON has no amount key still reads as
     * zero instead of null.
     */
    public Double amount = 0.0;

    @SerializedName("pdf_raw_url")
    public String estimatePdfUrl;

    @SerializedName("settlement_options")
    public SettlementOptions settlementOptions;

    /**
     * Default Constructor
     */
    public Estimate() {
        // Do Nothing
    }

    /**
     * Estimate Parcelable Constructor
     *
     * @param in Parcel object passed from intent.
     */
    private Estimate(Parcel in) {
        // Reads id, amount and then the URL, the same sequence as writeToParcel. Adding or
        // reordering a field on one side only shifts every later read.
        this.id = ParcelableTools.readInteger(in);
        this.amount = ParcelableTools.readDouble(in);
        this.estimatePdfUrl = ParcelableTools.readString(in);
    }

    @SuppressWarnings("unused")
    public static final Creator<Estimate> CREATOR = new Creator<Estimate>() {
        @Override
        public Estimate createFromParcel(Parcel in) {
            return new Estimate(in);
        }

        @Override
        public Estimate[] newArray(int size) {
            return new Estimate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableTools.writeInteger(out, this.id);
        ParcelableTools.writeDouble(out, this.amount);
        ParcelableTools.writeString(out, this.estimatePdfUrl);
    }

    /**
     * Three flags taken from the JSON settlement_options object. The no-argument constructor lets
     * Gson start each flag at false, so an absent key stays false.
     */
    public static class SettlementOptions implements Parcelable {

        public boolean check = false;
        public boolean eft = false;
        public boolean shop = false;


        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SettlementOptions> CREATOR = new Parcelable.Creator<SettlementOptions>() {
            @Override
            public SettlementOptions createFromParcel(Parcel in) {
                return new SettlementOptions(in);
            }

            @Override
            public SettlementOptions[] newArray(int size) {
                return new SettlementOptions[size];
            }
        };

        /**
         * Default Constructor
         */
        public SettlementOptions() {
            // Do Nothing
        }

        /**
         * SettlementOptions Parcelable Constructor
         *
         * @param in Parcel object passed from intent.
         */
        private SettlementOptions(Parcel in) {
            // check, eft and shop must be read in the order writeToParcel writes them below, or
            // the flags swap values.
            this.check = ParcelableTools.readBoolean(in);
            this.eft = ParcelableTools.readBoolean(in);
            this.shop = ParcelableTools.readBoolean(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            ParcelableTools.writeBoolean(out, this.check);
            ParcelableTools.writeBoolean(out, this.eft);
            ParcelableTools.writeBoolean(out, this.shop);
        }
    }
}
