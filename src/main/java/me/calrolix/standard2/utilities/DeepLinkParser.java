/*
 * Classifies a deep link URI as a password reset, an activation or neither, and extracts the value
 * after the matching marker. The constructor does all the work; getResult and getValue only read
 * the outcome.
 */
package me.calrolix.standard2.utilities;

import android.net.Uri;
import android.util.Log;

public class DeepLinkParser {

    private static final String TAG = "DeepLinkParser";
    private URLResultType mResult;
    private String mValue = "";

    static final String RESET_PASSWORD_TOKEN = "reset_password?token";
    static final String ACTIVATE_CODE = "activate?code";

    public enum URLResultType {
        NONE,
        ACTIVATION,
        RESET_PASSWORD
    }

    public DeepLinkParser(final Uri data) {
        final String uriString = data.toString();
        String targetString = "";

        // The reset marker is checked first, so a URI that holds both markers counts as a password
        // reset.
        if (uriString.contains(RESET_PASSWORD_TOKEN)) {
            mResult = URLResultType.RESET_PASSWORD;
            // Reset password token found
            targetString = uriString.substring(uriString.indexOf(RESET_PASSWORD_TOKEN));
            Log.d(TAG, RESET_PASSWORD_TOKEN + ":" + mValue);
        } else if (uriString.contains(ACTIVATE_CODE)) {
            mResult = URLResultType.ACTIVATION;
            // Activate code token found
            targetString = uriString.substring(uriString.indexOf(ACTIVATE_CODE));
            Log.d(TAG, ACTIVATE_CODE + ":" + mValue);
        } else {
            mResult = URLResultType.NONE;
            // No tokens found that this parser recognises
        }

        if (mResult != URLResultType.NONE) {
            // The value is everything after the first = that follows the marker, later query
            // parameters included: a URI ending in activate?code=123&x=1 gives 123&x=1. With no =
            // after the marker, the result falls back to NONE and the value stays empty.
            if (targetString.contains("=")) {
                mValue = targetString.substring(targetString.indexOf("=") + 1);
            } else {
                mResult = URLResultType.NONE;
            }
        }
    }

    public URLResultType getResult() {
        return mResult;
    }

    public String getValue() {
        return mValue;
    }
}
