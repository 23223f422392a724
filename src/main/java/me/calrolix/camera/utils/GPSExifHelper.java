/*
 * Gets one device location and writes it into a JPEG's EXIF GPS tags before handing the image to
 * the host activity for upload. The constructor builds a LocationListener and asks for the
 * fine-location permission if it is missing. getCurrentLocation then registers that listener with
 * both the network and GPS providers. The first fix is stored, both registrations are removed, and
 * the fix is pushed into a BehaviorSubject that completes afterwards. prepareImageWithGpsData
 * reads the stored fix, so a caller has to wait for that subject first; it saves the coordinates
 * as degree/minute/second rationals and then calls uploadPackedUri on the activity.
 */
package me.calrolix.camera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;

import me.calrolix.camera.models.Overlay;

public class GPSExifHelper {
    private static final String TAG = "ExifHelper";
    /**
     * Passed to requestPermissions so the activity's permission-result callback can recognise this
     * request.
     */
    public static final int REQUEST_CODE_LOCATION_PERMISSIONS = 90;

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private GPSExifHelperListener mHelperListener;
    /**
     * Starts out holding 0 and later receives the Location once before completing; a subscriber
     * first sees either 0 or the fix.
     */
    private BehaviorSubject mGpsBehaviorSubject;
    private Location mLocation;

    private Context mContext;

    /**
     * The context must be an Activity that implements GPSExifHelperListener, because it is cast to
     * both types here and in requestLocationPermissions.
     */
    public GPSExifHelper(Context context) {
        mContext = context;
        mHelperListener = (GPSExifHelperListener) mContext;
        initializeLocationListener();
    }

    public void initializeLocationListener() {
        // Subscribers to a new subject first receive 0, because no fix has arrived yet.
        mGpsBehaviorSubject = BehaviorSubject.createDefault(0);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                mLocation = location;
                // The first fix from either provider ends the search: removeUpdates drops both
                // registrations of this listener, so later fixes are not delivered.
                mLocationManager.removeUpdates(mLocationListener);
                mGpsBehaviorSubject.onNext(mLocation);
                // After completion the subject no longer emits, so a fix that arrives later cannot
                // be pushed through it.
                mGpsBehaviorSubject.onComplete();
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(TAG, String.format("LocationListener:onStatusChanged: %s, %d", provider, status));
            }
            @Override
            public void onProviderEnabled(String provider) {
                Log.d(TAG, String.format("LocationListener:onProviderEnabled: %s", provider));
            }
            @Override
            public void onProviderDisabled(String provider) {
                Log.d(TAG, String.format("LocationListener:onProviderDisabled: %s", provider));
                checkLocationServices();
            }
        };
        // Only asks for the permission; if it is granted, getCurrentLocation still has to be
        // called to start updates.
        if (!locationPermissionsGranted()) {
            requestLocationPermissions();
        }
    }

    public BehaviorSubject getGpsBehaviorSubject() {
        return mGpsBehaviorSubject;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void requestLocationPermissions() {
        final ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityCompat.requestPermissions((Activity) mContext, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_LOCATION_PERMISSIONS);
    }

    public boolean checkLocationServices() {
        if (this.isLocationServicesOn()) {
            return true;
        }
        return false;
    }

    public void getCurrentLocation() {
        // Does nothing without the permission, or once a fix is stored, so repeated calls neither
        // register twice nor replace an existing fix.
        if (locationPermissionsGranted() && mLocation == null) {
            mLocationManager = ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
            // A distance and time of 0 ask for every update, but the listener stops after the
            // first one.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }
    }

    /**
     * Unregisters the listener from both providers, for a screen that closes before any fix came.
     */
    public void stopLocationUpdates() {
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
    }

    public boolean locationPermissionsGranted() {
        return (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isLocationServicesOn() {
        // Before KitKat the check asks whether either provider is enabled; from KitKat on it reads
        // the system location-mode setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gpsEnabled || networkEnabled;
        } else {
            // If the setting cannot be read, locationMode stays -1, which differs from
            // LOCATION_MODE_OFF, so services count as on.
            int locationMode = -1;
            try {
                locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return !(locationMode == Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    /**
     * Uses the stored mLocation, so getCurrentLocation must have produced a fix first; the
     * listener is called only after the EXIF data is saved, and not at all on an IOException.
     */
    public void prepareImageWithGpsData(Uri imageUri, Overlay overlay) {
        try {
            ExifInterface exif = new ExifInterface(imageUri.getPath());

            // Coordinates are stored as absolute values, with the sign carried by these letters;
            // for example, a longitude of -122.4 gives "W".
            String lng_ref = mLocation.getLongitude() > 0 ? "E":"W";
            String lat_ref = mLocation.getLatitude() > 0 ? "N":"S";

            String lng = formatGeoCoordinateData(mLocation, false);
            String lat = formatGeoCoordinateData(mLocation, true);

            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng_ref);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat_ref);

            exif.saveAttributes();

            this.mHelperListener.uploadPackedUri(imageUri, overlay);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null location gives zero coordinates in the same three-part rational format.
     */
    private String formatGeoCoordinateData(Location location, boolean isLatitude) {
        //falling back to zero coordinates
        if (location == null)
            return "0/1,0/1,0/1000";

        double decimalData = isLatitude ? location.getLatitude() : location.getLongitude();
        /*
        Math.abs is necessary here for proper format.

        In other words, use absolute value (Math.abs)
        to get the value needed for the EXIF GPS data
        then use the reference values (ALTITUDE_REF, LATITUDE_REF or LONGITUDE_REF)  to describe the real location.
        */
        String rationalString = Location.convert(Math.abs(decimalData), Location.FORMAT_SECONDS);

        // Location.convert with FORMAT_SECONDS gives "degrees:minutes:seconds", and the seconds
        // part may carry a fraction.
        String[] firstSplit = rationalString.split(":");
        // Example: latitude 37.7749 converts to "37:46:29.64", which gives "37/1,46/1,29640/1000";
        // seconds are kept to thousandths by scaling by 1000 and rounding.
        return new StringBuilder()
                .append(firstSplit[0])
                .append("/1,")
                .append(firstSplit[1])
                .append("/1,")
                .append(Math.round(Double.parseDouble(firstSplit[2].replace(',', '.')) * 1000))
                .append("/1000")
                .toString();

    }

    /**
     * Implemented by the activity passed to the constructor; it receives the image after its GPS
     * tags are saved.
     */
    public interface GPSExifHelperListener {

        void uploadPackedUri(Uri imageUri, Overlay overlay);
    }
}
