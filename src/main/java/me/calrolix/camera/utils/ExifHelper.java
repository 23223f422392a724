/*
 * Reads and writes the EXIF orientation tag of an image file, given as a Uri, and converts between
 * the tag's values and rotation angles of 0, 90, 180 or 270 degrees. injectDegreesRotated maps an
 * angle to a tag value and hands it to injectOrientationTag, which saves it to the file.
 * getDegreesRotated reads the tag back with the same mapping that translateTagToDegrees applies to
 * a value already read. Read and write failures are logged and not thrown.
 */
package me.calrolix.camera.utils;

import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class ExifHelper {
    private static final String TAG = "ExifHelper";

    //sets original photos rotation on the file 0/90/180/270 deg
    public static void injectDegreesRotated(Uri fileUri, int degrees) {
        String orientation;
        switch(degrees) {
            case 0:
                orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
                break;
            case 90:
                orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
                break;
            case 180:
                orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
                break;
            case 270:
                orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
                break;
            // Any other angle, for example 45 or -90, is stored as normal orientation.
            default:
                orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
                break;
        }
        injectOrientationTag(fileUri, orientation);
    }

    /**
     * The value is written as a string, which is why injectDegreesRotated turns the constants into
     * strings first.
     */
    public static void injectOrientationTag(Uri fileUri, String orientationTag) {
        try {
            // The Uri's path is used as a file path, so this expects a file Uri; an IOException is
            // only logged, and the caller cannot tell that the save failed.
            String filePath = fileUri.getPath();
            ExifInterface exif = new ExifInterface(filePath);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientationTag);
            exif.saveAttributes();
        } catch (IOException e) {
            Log.d(TAG, "Error writing exif: " + e.getMessage());
        }
    }

    /**
     * Maps EXIF orientation values to degrees; undefined, mirrored or unknown values all give 0.
     */
    public static int translateTagToDegrees(int orientation) {
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                degrees = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                degrees = 0;
                break;

        }
        return degrees;
    }

    /**
     * Returns 0 both when the file has no orientation tag and when it cannot be read, so callers
     * cannot tell the two cases apart.
     */
    public static int getDegreesRotated(Uri fileUri) {
        int degrees = 0;
        try {
                String filePath = fileUri.getPath();
                ExifInterface exif = new ExifInterface(filePath);
                // A missing tag falls back to ORIENTATION_UNDEFINED, which the switch maps to 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        degrees = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    default:
                        degrees = 0;
                        break;

                }
        } catch (IOException e) {
            Log.w(TAG, "getDegreesRotated: Couldn't read the EXIF: " + e.getMessage());
        }
        return degrees;
    }
}
