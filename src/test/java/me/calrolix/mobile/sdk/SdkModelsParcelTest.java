/*
 * Checks that the Photo, Overlay and DynamicString models survive a Parcelable round trip: each is
 * written to a Parcel, read back through its CREATOR and compared field by field.
 */
package me.calrolix.mobile.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import me.calrolix.mobile.sdk.model.DynamicString;
import me.calrolix.mobile.sdk.model.Overlay;
import me.calrolix.mobile.sdk.model.Photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SdkModelsParcelTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without rewinding, createFromParcel
        // would read from the end and not get the written values.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy is complete before the parcel is returned to the pool, so recycling here is
        // allowed.
        parcel.recycle();
        return copy;
    }

    @Test
    public void photoKeepsItsStatusAndFields() {
        Photo photo = new Photo();
        photo.mClaimId = 7;
        photo.mPhotoSetId = 16;
        photo.mOverlayId = 2;
        photo.mLocalUri = "file:///tmp/a.jpg";
        photo.mStatus = Photo.PhotoUploadStatus.UPLOADED;
        photo.photo_id = 41;
        photo.aws_photo_url = "http://localhost/";
        photo.fields = new HashMap<>();
        photo.fields.put("key", "photos/41.jpg");
        photo.mHardRetryAttempt = 3;
        photo.mIsAdditional = true;

        Photo copy = roundTrip(photo, Photo.CREATOR);

        // Comparing getKey covers whatever fields the key is built from, without listing them
        // here.
        assertEquals(photo.getKey(), copy.getKey());
        assertEquals(Photo.PhotoUploadStatus.UPLOADED, copy.mStatus);
        assertEquals(41, copy.photo_id);
        assertEquals("photos/41.jpg", copy.fields.get("key"));
        assertEquals(3, copy.mHardRetryAttempt);
    }

    @Test
    public void overlayKeepsNullBoxedFields() {
        Overlay overlay = new Overlay();
        overlay.title = "Front";
        overlay.minInt = 1.5f;

        Overlay copy = roundTrip(overlay, Overlay.CREATOR);

        // id, sequence and maxInt are never set, so they must come back null rather than 0. The
        // written form therefore has to record absence for boxed fields.
        assertNull(copy.id);
        assertNull(copy.sequence);
        assertNull(copy.maxInt);
        // minInt is boxed, so the expected value is boxed too and compared with equals.
        assertEquals(Float.valueOf(1.5f), copy.minInt);
        assertEquals("Front", copy.title);
    }

    @Test
    public void dynamicStringKeepsCodeAndString() {
        DynamicString string = new DynamicString();
        string.code = "initial_choice_title";
        string.string = "Welcome";

        DynamicString copy = roundTrip(string, DynamicString.CREATOR);

        assertEquals("initial_choice_title", copy.code);
        assertEquals("Welcome", copy.string);
    }
}
