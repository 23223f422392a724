/*
 * Describes one set of photos to take, with a sequence, id, category, title, description and a
 * list of camera overlays, and carries it between Android components as a Parcelable. Every
 * constructor creates a fresh overlays list, so overlays is non-null however the object is built.
 * The parcel constructor reads fields in the same order writeToParcel writes them, ending with the
 * overlay list.
 */
package me.calrolix.standard2.networking;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import me.calrolix.camera.models.Overlay;
import me.calrolix.mobile.sdk.tools.ParcelableTools;

public class PhotoSet implements Parcelable {

    public int sequence = 0;

    public int id = 0;

    public String category;

    public String title;

    public String description;

    public ArrayList<Overlay> overlays;

    /**
     * Default Constructor
     */
    public PhotoSet() {
        this.overlays = new ArrayList<>();
    }

    /**
     * PhotoSet Parcelable Constructor
     *
     * @param in Parcel object passed from intent.
     */
    private PhotoSet(Parcel in) {
        this.sequence = ParcelableTools.readInteger(in);
        this.id = ParcelableTools.readInteger(in);
        this.category = ParcelableTools.readString(in);
        this.title = ParcelableTools.readString(in);
        this.description = ParcelableTools.readString(in);

        this.overlays = new ArrayList<>();
        // The list is created first because readTypedList takes it as the destination for overlays
        // rebuilt with Overlay.CREATOR.
        ParcelableTools.readTypedList(in, this.overlays, Overlay.CREATOR);
    }


    /**
     * Only title and description are set here. sequence and id stay 0, and category stays null.
     */
    public PhotoSet(String pTitle, String pDescription) {
        this.overlays = new ArrayList<>();
        this.title = pTitle;
        this.description = pDescription;
    }

    @SuppressWarnings("unused")
    public static final Creator<PhotoSet> CREATOR = new Creator<PhotoSet>() {
        @Override
        public PhotoSet createFromParcel(Parcel in) {
            return new PhotoSet(in);
        }

        @Override
        public PhotoSet[] newArray(int size) {
            return new PhotoSet[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableTools.writeInteger(out, this.sequence);
        ParcelableTools.writeInteger(out, this.id);
        ParcelableTools.writeString(out, this.category);
        ParcelableTools.writeString(out, this.title);
        ParcelableTools.writeString(out, this.description);
        // Written last, matching the read order in the parcel constructor.
        ParcelableTools.writeTypedList(out, this.overlays);
    }
}
