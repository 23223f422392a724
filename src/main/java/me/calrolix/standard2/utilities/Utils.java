package me.calrolix.standard2.utilities;

import android.util.Patterns;

/**
 * Small stateless helpers.
 */
public class Utils {

    /**
     * True for a non-empty address of the usual name@domain.tld form.
     */
    public static boolean isValidEmail(final String email) {
        return email != null && !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
