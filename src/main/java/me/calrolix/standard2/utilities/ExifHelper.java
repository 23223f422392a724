/*
 * Writes and reads a photo's EXIF orientation tag as a rotation in degrees, working on the file at
 * the Uri's path. injectDegreesRotated and getDegreesRotated map 90, 180 and 270 to the matching
 * orientation values and back, so a rotation written by one reads back the same from the other.
 * Both methods log and swallow IOException instead of throwing.
 */
package me.calrolix.standard2.utilities;

import android.net.Uri;
import android.support.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ExifHelper {
    private static final String TAG = "ExifHelper";

    public static void injectDegreesRotated(final Uri photo, final int rotation) {
        try {
            final String photoFullPath = photo.getPath();
            final ExifInterface exif = new ExifInterface(photoFullPath);

            final String orientation;
            // Any rotation other than 90, 180 or 270, including 0, -90 or 360, is stored as normal
            // orientation.
            switch (rotation) {
                case 90:
                    orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
                    break;
                case 180:
                    orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
                    break;
                case 270:
                    orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
                    break;
                default:
                    orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
                    break;
            }

            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            // saveAttributes rewrites the file; without it the tag change stays in memory only.
            exif.saveAttributes();
        } catch (IOException e) {
            Log.d(TAG, "Error writing exif: " + e.getMessage());
        }
    }

    public static int getDegreesRotated(final Uri photo) {
        int rotation = 0;
        try {
            final ExifInterface exif = new ExifInterface(photo.getPath());
            // Undefined, normal and the flip or transpose orientations fall to the default and
            // report 0, as does a file whose EXIF cannot be read.
            switch (exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            Log.w(TAG, "getDegreesRotated: Couldn't read the EXIF: " + e.getMessage());
        }
        return rotation;
    }
}
