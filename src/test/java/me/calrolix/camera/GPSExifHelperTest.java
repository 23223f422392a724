/*
 * Checks that GPSExifHelper writes its first location fix into a photo's EXIF data and hands the
 * photo back to its listener. The test switches the default locale to German, grants fine
 * location, has the helper start listening, then feeds a GPS fix through the shadow
 * LocationManager. It writes a blank 8×8 JPEG to the cache directory, passes it to
 * prepareImageWithGpsData, and reads the tags back with ExifInterface. The finally block restores
 * the original locale so other tests are unaffected.
 */
package me.calrolix.camera;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

import me.calrolix.camera.models.Overlay;
import me.calrolix.camera.utils.GPSExifHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPSExifHelperTest {

    /** The screen that uses the helper, as PhotoSetActivity does. */
    public static class HostActivity extends Activity implements GPSExifHelper.GPSExifHelperListener {
        /**
         * Records what the helper passes to uploadPackedUri, for the assertions.
         */
        Uri packed;
        Overlay overlay;

        @Override
        public void uploadPackedUri(Uri imageUri, Overlay overlay) {
            packed = imageUri;
            this.overlay = overlay;
        }
    }

    @Test
    public void firstFixIsWrittenIntoTheJpegWhateverTheDecimalSign() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale uses a comma as the decimal separator, so number formatting that
        // follows the locale would produce values EXIF does not expect.
        Locale.setDefault(Locale.GERMANY);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
            GPSExifHelper helper = new GPSExifHelper(host);
            // Listening starts before the fix is simulated. Idling the looper then delivers the
            // fix to the helper.
            helper.getCurrentLocation();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(33.86751);
            fix.setLongitude(-118.25);
            shadowOf(host.getSystemService(LocationManager.class)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();

            File jpeg = new File(host.getCacheDir(), "photo.jpg");
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            Overlay overlay = new Overlay();
            helper.prepareImageWithGpsData(Uri.fromFile(jpeg), overlay);

            ExifInterface exif = new ExifInterface(jpeg.getPath());
            assertArrayEquals(new double[]{33.86751, -118.25}, exif.getLatLong(), 1e-7);
            // 33.86751 degrees is 33° plus 0.86751 × 60 = 52.0506′, that is 52′ plus 0.0506 × 60 =
            // 3.036″, stored as the rationals 33/1, 52/1 and 3036/1000.
            assertEquals("33/1,52/1,3036/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            // The listener has been called with the same URI and overlay by the time
            // prepareImageWithGpsData returns.
            assertEquals(Uri.fromFile(jpeg), host.packed);
            assertSame(overlay, host.overlay);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
