/*
 * Resources subclass that lets strings supplied by the server's provider override bundled string
 * resources, plus static helpers for currency, MD5 hex and backend date formatting. setup fills
 * one static map shared by every instance, so all ConfigurableResources objects see the latest
 * provider strings. getText and getString check that map before falling back to the bundled value.
 */
package me.calrolix.standard2.utilities;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.calrolix.mobile.sdk.model.DynamicString;
import me.calrolix.standard2.networking.Provider;

public class ConfigurableResources extends Resources {

    /**
     * Keyed by DynamicString code. getText looks it up by the resource's entry name, while
     * getString looks it up by the full package-qualified resource name.
     */
    private static final Map<String, String> sStringMap = new HashMap<>();

    public ConfigurableResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    /**
     * Replaces the whole map with the provider's strings; when two strings share a code, the later
     * one wins.
     */
    public static void setup(final Provider serverProvider) {
        sStringMap.clear();
        for (final DynamicString dynamicString : serverProvider.clientApplicationString) {
            sStringMap.put(dynamicString.code, dynamicString.string);
        }
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        final String idString = getResourceEntryName(id);
        CharSequence toReturn = sStringMap.get(idString);
        if (toReturn == null) {
            toReturn = super.getText(id);
        }
        return toReturn;
    }

    @NonNull
    @Override
    public String getString(int id) throws NotFoundException {
        final String resourceName = getResourceName(id);

        String s = sStringMap.get(resourceName);
        if (s == null) {
            return super.getString(id);

        } else {
            return s;
        }
    }

    /**
     * Formats as US dollars with exactly two fraction digits, so 1234.5 gives $1,234.50.
     */
    public static String currencyFormat(final Double amount) {
        final NumberFormat usCF = NumberFormat.getCurrencyInstance(Locale.US);
        usCF.setMaximumFractionDigits(2);
        usCF.setMinimumFractionDigits(2);
        return usCF.format(amount);
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns lowercase hex, two
     * characters per byte. If MD5 is unavailable, the input comes back unchanged.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF turns a negative byte into a value from 0 to 255; a byte of 10
                // becomes a and is then padded to 0a.
                String h = Integer.toHexString(0xFF & b);
                // Zero-pad this byte
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return s;
        }
    }

    /**
     * Reformats a yyyy-MM-dd'T'HH:mm:ss timestamp with a numeric zone offset such as +0000 into
     * MM/dd/yyyy in the device's default time zone. Null or unparsable input gives an empty
     * string.
     */
    public static final String formatBackendDate(final String dateString) {
        if (dateString == null) {
            return "";
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Date testDate = sdf.parse(dateString);
            SimpleDateFormat newFormat = new SimpleDateFormat("MM/dd/yyyy");
            return newFormat.format(testDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }
}
