package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.calrolix.camera.models.Overlay;
import me.calrolix.mobile.sdk.model.Photo;
import me.calrolix.mobile.sdk.networking.PhotoManager;
import me.calrolix.mobile.sdk.tools.ParcelableTools;
import me.calrolix.standard2.utilities.ConfigurableResources;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

/**
 * The parceled fields follow writeToParcel's order, and Assignment(Parcel) mirrors it one for one.
 * dateRange is not parceled.
 */
public class Assignment implements Parcelable {
    public static String ASSIGNMENT_STATUS_TITLE_KEY = "title";
    public static String ASSIGNMENT_STATUS_DESCRIPTION_KEY = "description";
    public static String ASSIGNMENT_STATUS_CODE_KEY = "code";

    public enum AssignmentActionStatus {
        PHOTO_NEEDED,
        IN_PROGRESS,
        READY,
        COMPLETED
    }

    /**
     * Each constant's name is the string compared against current_status_code in getStatusCode.
     */
    public enum AssignmentStatusCode {
        SUBMIT_VIN("submit_vin"),
        SUBMIT_PHOTOS("submit_photos"),
        PHOTOS_RECEIVED("photos_received"),
        APPRAISER_ASSIGNED("appraiser_assigned"),
        WRITING_ESTIMATE("writing_estimate"),
        ESTIMATE_COMPLETE("estimate_complete"),
        CANCELED("canceled"),
        ADJUSTER_WILL_CONTACT("adjuster_will_contact");

        private String mName;

        AssignmentStatusCode(String title) {
            mName = title;
        }

        public String getName() {
            return mName;
        }
    }

    public long                       id            = 0;

    @SerializedName("created_at")
    public String                     createdAt;

    @SerializedName("full_vehicle")
    public String                     fullVehicle;

    @SerializedName("current_status_code")
    private String                    statusCode;

    public ArrayList<Map<String, String>> statuses = new ArrayList<Map<String, String>>();

    public Claim                      claim;

    @SerializedName("photos_rating")
    public boolean                    allowPhotoRating;

    @SerializedName("claim_number")
    public String                     claimNumber;

    @SerializedName("initial_photo_sets")
    public ArrayList<PhotoSet>        initialPhotoSets        = new ArrayList<PhotoSet>();

    @SerializedName("requested_photo_sets")
    public ArrayList<PhotoSet>        requestedPhotoSets      = new ArrayList<PhotoSet>();

    @SerializedName("special_photo_sets")
    public ArrayList<PhotoSet>        specialPhotoSets        = new ArrayList<PhotoSet>();

    public ArrayList<FAQ>             faqs                    = new ArrayList<FAQ>();
    @SerializedName("faq_ratings")
    public ArrayList<FAQ.FAQRatingInfo> faqRatings = new ArrayList<>();

    private String                    dateRange;

    /**
     * Gson uses this constructor, so list fields missing from the JSON stay as empty lists instead
     * of null.
     */
    public Assignment() {

    }

    public Assignment(int assignmentID, String claimNumber, String createdAt, String fullVehicle,
            String statusCode) {
        this.id = assignmentID;
        this.claimNumber = claimNumber;
        this.createdAt = createdAt;
        this.fullVehicle = fullVehicle;
        this.statusCode = statusCode;
    }

    /**
     * Maps the raw status code string to its AssignmentStatusCode, falling
     * back to SUBMIT_VIN for unknown codes.
     */
    public AssignmentStatusCode getStatusCode() {
        // statusCode must be non-null here, because it is the receiver of equals.
        if (statusCode.equals(AssignmentStatusCode.SUBMIT_VIN.getName())) {
            return AssignmentStatusCode.SUBMIT_VIN;
        } else if (statusCode.equals(AssignmentStatusCode.SUBMIT_PHOTOS.getName())) {
            return AssignmentStatusCode.SUBMIT_PHOTOS;
        } else if (statusCode.equals(AssignmentStatusCode.PHOTOS_RECEIVED.getName())) {
            return AssignmentStatusCode.PHOTOS_RECEIVED;
        } else if (statusCode.equals(AssignmentStatusCode.APPRAISER_ASSIGNED.getName())) {
            return AssignmentStatusCode.APPRAISER_ASSIGNED;
        } else if (statusCode.equals(AssignmentStatusCode.WRITING_ESTIMATE.getName())) {
            return AssignmentStatusCode.WRITING_ESTIMATE;
        } else if (statusCode.equals(AssignmentStatusCode.ESTIMATE_COMPLETE.getName())) {
            return AssignmentStatusCode.ESTIMATE_COMPLETE;
        } else if (statusCode.equals(AssignmentStatusCode.CANCELED.getName())) {
            return AssignmentStatusCode.CANCELED;
        } else if (statusCode.equals(AssignmentStatusCode.ADJUSTER_WILL_CONTACT.getName())) {
            return AssignmentStatusCode.ADJUSTER_WILL_CONTACT;
        } else {
            // An unknown code maps to SUBMIT_VIN, which getActionStatus turns into PHOTO_NEEDED.
            return AssignmentStatusCode.SUBMIT_VIN;
        }
    }

    public AssignmentActionStatus getActionStatus() {
        switch (getStatusCode()) {
            case SUBMIT_VIN:
            case SUBMIT_PHOTOS:
                return AssignmentActionStatus.PHOTO_NEEDED;
            case PHOTOS_RECEIVED:
                // Received photos can still be incomplete: any overlay without a local photo or
                // CDN url keeps the action at PHOTO_NEEDED. This call queries PhotoManager
                // synchronously.
                if (determineMissingPhotos().size() > 0) {
                    return AssignmentActionStatus.PHOTO_NEEDED;
                } else {
                    return AssignmentActionStatus.IN_PROGRESS;
                }
            case APPRAISER_ASSIGNED:
            case WRITING_ESTIMATE:
                return AssignmentActionStatus.IN_PROGRESS;
            case ESTIMATE_COMPLETE:
                return AssignmentActionStatus.READY;
            case ADJUSTER_WILL_CONTACT:
                return AssignmentActionStatus.IN_PROGRESS;
            case CANCELED:
                return AssignmentActionStatus.COMPLETED;
        }
        // Only a constant with no case above reaches this point, because every current constant
        // returns inside the switch.
        if (determineMissingPhotos().size() > 0) {
            return AssignmentActionStatus.PHOTO_NEEDED;
        } else {
            return AssignmentActionStatus.IN_PROGRESS;
        }
    }

    /**
     * This method returns a list of PhotoSet objects that have been determined
     * to be missing photos in the Assignment's respective claim. Each returned
     * set only keeps the overlays that have neither a CDN url nor a known photo.
     *
     * TODO: This method should be called asynchronously, PhotoManager is
     * queried synchronously here.
     */
    public ArrayList<PhotoSet> determineMissingPhotos() {
        // Populate our photos into a set so we can quickly determine if
        // certain photos from our sections are missing. Basically we should be
        // able to say "does this photo exist in the list of valid photos?"
        // which lends itself to an efficient hashing implementation.
        List<Photo> consolidatedPhotos = new ArrayList<Photo>();
        // claim must be set, because its id selects which photos are known for this claim.
        consolidatedPhotos.addAll(PhotoManager.getInstance()
                .getPhotosSync(CalrolixStandardApp.getContext(), claim.id).values());

        // Populate a list of unique keys, which are generated from
        // the photosetID and overlayID together
        Set<String> photos = new HashSet<>();
        for (Photo photo : consolidatedPhotos) {
            // Keys are built the same way as for the overlays below, so a photo matches only when
            // both its set id and overlay id agree.
            photos.add(generateUniqueKeyForOverlayOnPhotoSet(photo.mPhotoSetId, photo.mOverlayId));
        }

        // This is the list of initial and requested photo sets that will be
        // filtered to remove any photos that we have (locally or on the CDN)
        ArrayList<PhotoSet> photoSets = new ArrayList<PhotoSet>(initialPhotoSets);
        // specialPhotoSets is not included, so its overlays are never reported as missing.
        photoSets.addAll(requestedPhotoSets);

        // Go through each photo set and remove the overlays from its photo
        // overlay list, that already exist in the list of photos
        ArrayList<PhotoSet> finalSets = new ArrayList<PhotoSet>();
        // Only the list was copied. The PhotoSet objects are the same ones held in
        // initialPhotoSets and requestedPhotoSets, and are left as they are.
        for (PhotoSet set : photoSets) {
            ArrayList<Overlay> finalOverlays = new ArrayList<Overlay>();
            for (Overlay overlay : set.overlays) {
                // Only add this overlay if we were unable to find a photo
                // or photo asset url for the given photoset and overlay.
                if ((overlay.mCloudFrontUrl != null && !overlay.mCloudFrontUrl
                        .isEmpty())
                    || photos.contains(generateUniqueKeyForOverlayOnPhotoSet(
                        set.id, overlay.id.intValue()
                ))) {
                    // Skip if we have a photo url for this overlay or if
                    // the photos set uniquely identified (photoSetID + overlayID)
                    // was found in our list of photos
                    continue;
                }

                finalOverlays.add(overlay);
            }

            if (finalOverlays.size() > 0) {
                // A copy of the set holds the missing overlays, so the assignment's own sets keep
                // every overlay. Sets with nothing missing are omitted. An empty result means no
                // photos are missing.
                PhotoSet missingSet = new PhotoSet(set.title, set.description);
                missingSet.sequence = set.sequence;
                missingSet.id = set.id;
                missingSet.category = set.category;
                missingSet.overlays = finalOverlays;
                finalSets.add(missingSet);
            }
        }
        return finalSets;
    }

    /**
     * Generates a unique id from a given photoSetID and overlayID pair.
     *
     * @param photoSetID Id of the PhotoSet
     * @param overlayID Id of the overlay on the PhotoSet
     * @return the key in the form "photoSetID-overlayID"
     */
    private String generateUniqueKeyForOverlayOnPhotoSet(int photoSetID, int overlayID) {
        // The hyphen keeps pairs apart: set 1 with overlay 23 gives "1-23", while set 12 with
        // overlay 3 gives "12-3".
        return String.format("%d-%d", photoSetID, overlayID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel in, int flag) {
        // The write order is the read order in Assignment(Parcel).
        ParcelableTools.writeLong(in, id);
        ParcelableTools.writeString(in, claimNumber);
        ParcelableTools.writeString(in, createdAt);
        ParcelableTools.writeString(in, fullVehicle);
        ParcelableTools.writeString(in, statusCode);

        // Serialize the ArrayList statuses, note that this list isn't a
        // specific object, so we will have to manually read/write it.
        if (statuses != null) {
            int numStatuses = statuses.size();
            // The map count uses writeInt, while each map's size uses
            // ParcelableTools.writeInteger. The reader must use readInt and readInteger at the
            // same positions. For example, two maps of 3 and 1 entries write 2, then 3, six
            // strings, then 1 and two strings.
            in.writeInt(numStatuses);
            for (int ii = 0; ii < numStatuses; ii++) {
                // Get the next Map we're going to serialize and write
                Map<String, String> dictionary = statuses.get(ii);

                // Write the dictionary size so we know how many Strings
                // follow it
                ParcelableTools.writeInteger(in, dictionary.size());

                // Write the actual keys and values
                for (Map.Entry<String, String> entry : dictionary.entrySet()) {
                    in.writeString(entry.getKey());
                    in.writeString(entry.getValue());
                }
            }
        } else {
            // A null list is written as 0 elements
            in.writeInt(0);
        }

        ParcelableTools.writeParcelable(in, claim);
        ParcelableTools.writeBoolean(in, allowPhotoRating);
        ParcelableTools.writeTypedList(in, initialPhotoSets);
        ParcelableTools.writeTypedList(in, requestedPhotoSets);
        ParcelableTools.writeTypedList(in, specialPhotoSets);
        ParcelableTools.writeTypedList(in, faqs);
        ParcelableTools.writeTypedList(in, faqRatings);
    }

    private Assignment(Parcel out) {
        id = ParcelableTools.readLong(out);
        claimNumber = ParcelableTools.readString(out);
        createdAt = ParcelableTools.readString(out);
        fullVehicle = ParcelableTools.readString(out);
        statusCode = ParcelableTools.readString(out);
        // This is always a new list, so a null statuses comes back as an empty list. Every map
        // comes back as a HashMap, whatever type was written.
        statuses = new ArrayList<Map<String, String>>();

        // Read out the number of Maps that we need to read out of the data
        // stream
        int numDictionaries = out.readInt();
        if (numDictionaries > 0) {
            // Iterate over how many dictionaries we need to read
            for (int ii = 0; ii < numDictionaries; ii++) {
                // Create and read out the dictionary
                HashMap<String, String> dictionary = new HashMap<String, String>();
                int dictionarySize = ParcelableTools.readInteger(out);
                for (int jj = 0; jj < dictionarySize; jj++) {
                    String key = out.readString();
                    String value = out.readString();
                    dictionary.put(key, value);
                }
                statuses.add(dictionary);
            }
        }

        claim = ParcelableTools.readParcelable(out, Claim.class.getClassLoader());
        allowPhotoRating = ParcelableTools.readBoolean(out);
        // These lists already exist from the field initializers, which run before this constructor
        // body, so readTypedList fills them in place.
        ParcelableTools.readTypedList(out, initialPhotoSets, PhotoSet.CREATOR);
        ParcelableTools.readTypedList(out, requestedPhotoSets, PhotoSet.CREATOR);
        ParcelableTools.readTypedList(out, specialPhotoSets, PhotoSet.CREATOR);
        ParcelableTools.readTypedList(out, faqs, FAQ.CREATOR);
        ParcelableTools.readTypedList(out, faqRatings, FAQ.FAQRatingInfo.CREATOR);
    }

    public static final Parcelable.Creator<Assignment> CREATOR = new Parcelable.Creator<Assignment>() {
        public Assignment createFromParcel(Parcel in) {
            return new Assignment(in);
        }

        public Assignment[] newArray(int size) {
            return new Assignment[size];
        }
    };

    public boolean isDoneRating() {
        // Rating counts as done only when the claim has both carrierRating and calrolixRating
        // set.
        return this.claim != null && this.claim.rating != null
            && this.claim.rating.carrierRating != null && this.claim.rating.calrolixRating != null;
    }

    public String displayDateRange() {
        // The range is built on the first call and cached, so later changes to createdAt or the
        // rating don't update it. The end reads "Present" until isDoneRating is true, and then
        // shows the formatted ratedAt.
        if (dateRange == null) {
            dateRange = String.format(
                    "%s - %s", ConfigurableResources.formatBackendDate(createdAt),
                    isDoneRating() ? ConfigurableResources.formatBackendDate(claim.rating.ratedAt)
                        : "Present");
        }
        return dateRange;
    }
}
