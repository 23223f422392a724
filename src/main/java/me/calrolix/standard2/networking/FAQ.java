/*
 * Models an FAQ entry parsed by Gson, where the JSON "description" becomes answer, and parceled
 * between Android components, together with a local helpful-or-not rating the user sets.
 * FAQRatingInfo pairs an FAQ id with a nullable Boolean vote. Two FAQRatingInfo objects count as
 * equal when their faq_id values match, so a set or map key holds at most one vote per FAQ. The
 * rating enum travels in the parcel as a Serializable.
 */
package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;

@SuppressWarnings("unused")
public class FAQ implements Parcelable {

    private int id = 0;

    private String title = "";

    @SerializedName("description")
    private String answer = "";

    /**
     * Expose with serialize false keeps rating out of JSON output when Gson is configured to
     * honour Expose annotations.
     */
    @Expose(serialize = false)
    private FAQRating rating = FAQRating.NOT_YET_RATED;

    /**
     * FAQ Parcelable Constructor
     *
     * @param in Parcel object passed from intent.
     */
    private FAQ(Parcel in) {
        // Reads id, title, answer and rating in the same order writeToParcel writes them.
        this.id = ParcelableTools.readInteger(in);
        this.title = ParcelableTools.readString(in);
        this.answer = ParcelableTools.readString(in);
        // readSerializable yields a Serializable, so the result is cast back to the FAQRating enum
        // that writeToParcel stored.
        this.rating = (FAQRating) ParcelableTools.readSerializable(in);
    }

    public int getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAnswer() {
        return this.answer;
    }

    public FAQRating getRating() {
        return this.rating;
    }

    public void setRating(FAQRating rating) {
        this.rating = rating;
    }


    @SuppressWarnings("unused")
    public static final Creator<FAQ> CREATOR = new Creator<FAQ>() {
        @Override
        public FAQ createFromParcel(Parcel in) {
            return new FAQ(in);
        }

        @Override
        public FAQ[] newArray(int i) {
            return new FAQ[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableTools.writeInteger(out, this.id);
        ParcelableTools.writeString(out, this.title);
        ParcelableTools.writeString(out, this.answer);
        ParcelableTools.writeSerializable(out, this.rating);
    }

    public static class FAQRatingInfo implements Parcelable {

        /**
         * Nullable: null means no vote, TRUE helpful, FALSE not helpful.
         */
        Boolean rating;
        int faq_id;

        /**
         * FAQRatingInfo Parcelable Constructor
         *
         * @param in Parcel object passed from intent.
         */
        private FAQRatingInfo(Parcel in) {
            this.faq_id = ParcelableTools.readInteger(in);
            // The vote is parceled as the text "true", "false" or null, so a missing vote survives
            // the round trip. For example, FALSE is written as "false" and Boolean.valueOf turns
            // it back into FALSE. A null string skips the assignment and leaves rating null.
            String tmpRating = ParcelableTools.readString(in);
            if (tmpRating != null) {
                rating = Boolean.valueOf(tmpRating);
            }
        }

        public FAQRatingInfo(int pFaqId, Boolean pRating) {
            this.faq_id = pFaqId;
            this.rating = pRating;
        }

        public int getFaqId() {
            return this.faq_id;
        }

        public Boolean isRating() {
            return this.rating;
        }


        @SuppressWarnings("unused")
        public static final Creator<FAQRatingInfo> CREATOR = new Creator<FAQRatingInfo>() {
            @Override
            public FAQRatingInfo createFromParcel(Parcel in) {
                return new FAQRatingInfo(in);
            }

            @Override
            public FAQRatingInfo[] newArray(int i) {
                return new FAQRatingInfo[i];
            }
        };

        /**
         * Returns faq_id, consistent with equals, which also compares only faq_id. So
         * FAQRatingInfo(3, true) and FAQRatingInfo(3, false) are equal, and a HashSet keeps only
         * the first one added.
         */
        @Override
        public int hashCode() {
            return this.faq_id;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FAQRatingInfo) {
                return this.faq_id == ((FAQRatingInfo) obj).faq_id;
            }
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            ParcelableTools.writeInteger(out, this.faq_id);
            if (this.rating != null) {
                ParcelableTools.writeString(out, String.valueOf(rating));
            } else {
                ParcelableTools.writeString(out, null);
            }
        }
    }

    public enum FAQRating {
        HELPFUL, NOT_HELPFUL, NOT_YET_RATED
    }
}
