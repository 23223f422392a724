/*
 * Keeps app state between sessions in a single private SharedPreferences file. Assignment and
 * provider objects are stored as Gson JSON strings, and a null argument removes the entry.
 * Per-user flags use keys built by appending the user id, so several accounts on one device keep
 * separate values. Every write goes through apply(), and every getter returns a fixed default when
 * its key has never been written.
 */
package me.calrolix.standard2.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.CustomerUser;
import me.calrolix.standard2.networking.Provider;

/*
 * SharedPrefManager
 *
 * Handles the saving of various user preferences between app sessions.
 */
public class SharedPrefManager {
    /**
     * Name of the backing preferences file; renaming it would orphan every value already saved on
     * installed devices.
     */
    public static final String SHARED_PREFS_NAME = "CalrolixStandardAppPrefs";
    private static final String PREFS_STANDARDAPP_CURRENTASSIGNMENT = "PREFS_STANDARDAPP_CURRENTASSIGNMENT";
    private static final String PREFS_STANDARDAPP_PROVIDER = "PREFS_STANDARDAPP_PROVIDER";
    private static final String PREFS_PUSH_PREFS = "PREFS_PUSH_PREFS";
    private static final String PREFERENCES_ALREADY_SET = "PREFERENCES_ALREADY_SET";
    private static final String FIRST_TIME_FRESH_INSTALL = "FIRST_TIME_FRESH_INSTALL";
    private static final String SUPPLEMENT_INFO_KEY = "SUPPLEMENT_INFO_KEY";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String REMEMBER_LOGIN = "REMEMBER_LOGIN";
    private static final String FINGERPRINT_SAVED_PASSWORD = "FINGERPRINT_SAVED_PASSWORD";
    private static final String PHOTOS_RATING_ALREADY_SET = "PHOTOS_RATING_ALREADY_SET";

    /**
     * getAppSharedPreferences
     * <p/>
     * Shared accessor so all CalrolixStandardApp classes can access user settings
     * saved through CalrolixStandardApp.
     *
     * @return The SharedPreferences object to get or set preferences for the app.
     */
    public static SharedPreferences getAppSharedPreferences() {
        // Every accessor in this class goes through here, so all keys share one file opened in
        // MODE_PRIVATE. It depends on CalrolixStandardApp.getContext() returning a usable context
        // when called.
        return CalrolixStandardApp.getContext().getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    static void setCurrentAssignment(Assignment assignment) {
        Gson gson = new Gson();
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        // A null assignment removes the key instead of storing JSON, so getCurrentAssignment later
        // returns null rather than parsing a stored value.
        if (assignment == null) {
            prefsEditor.remove(PREFS_STANDARDAPP_CURRENTASSIGNMENT);
        } else {
            prefsEditor.putString(PREFS_STANDARDAPP_CURRENTASSIGNMENT, gson.toJson(assignment));
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this process already see the change.
        prefsEditor.apply();
    }

    static Assignment getCurrentAssignment() {
        Gson gson = new Gson();
        String assignmentString = getAppSharedPreferences().getString(
                PREFS_STANDARDAPP_CURRENTASSIGNMENT,
                "");
        Assignment assignment = null;

        // A missing key yields the empty default, so nothing is parsed and null is returned.
        if (!assignmentString.isEmpty()) {
            // Gson rebuilds the object from the JSON written by setCurrentAssignment, so renaming
            // Assignment fields changes what older stored strings map to.
            assignment = gson.fromJson(assignmentString, Assignment.class);
        }
        return assignment;
    }

    static void setProvider(Provider provider) {
        Gson gson = new Gson();
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        // Same removal rule as for the assignment: null clears the key so getProvider returns
        // null.
        if (provider == null) {
            prefsEditor.remove(PREFS_STANDARDAPP_PROVIDER);
        } else {
            prefsEditor.putString(PREFS_STANDARDAPP_PROVIDER, gson.toJson(provider));
        }
        prefsEditor.apply();
    }

    static Provider getProvider() {
        Gson gson = new Gson();
        String providerString = getAppSharedPreferences().getString(PREFS_STANDARDAPP_PROVIDER, "");
        Provider provider = null;

        if (!providerString.isEmpty()) {
            provider = gson.fromJson(providerString, Provider.class);
        }
        return provider;
    }

    static public void setPrefsPushPrefs(CustomerUser user, boolean prefsPushPrefs) {
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        // The key is the prefix followed by the user id, e.g. id 42 gives "PREFS_PUSH_PREFS42";
        // user must be non-null.
        prefsEditor.putBoolean(PREFS_PUSH_PREFS + user.id, prefsPushPrefs);
        prefsEditor.apply();
    }

    static public boolean getPrefsPushPref(CustomerUser user) {
        // Returns false for a user whose push preference was never saved.
        return getAppSharedPreferences().getBoolean(PREFS_PUSH_PREFS + user.id, false);
    }

    static public void setPreferencesAlreadySet(CustomerUser user, boolean preferencesAlreadySet) {
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        // Set to true by PreferencesBaseActivity after a successful save, per user id as above.
        prefsEditor.putBoolean(PREFERENCES_ALREADY_SET + user.id, preferencesAlreadySet);
        prefsEditor.apply();
    }

    static public boolean getPreferencesAlreadySet(CustomerUser user) {
        return getAppSharedPreferences().getBoolean(PREFERENCES_ALREADY_SET + user.id, false);
    }

    static public void setFirstTimeFreshInstall(boolean isFirstTimeFreshInstall) {
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        prefsEditor.putBoolean(FIRST_TIME_FRESH_INSTALL, isFirstTimeFreshInstall);
        prefsEditor.apply();
    }

    static public boolean getFirstTimeFreshInstall() {
        // Defaults to true, so a new install reads true until something stores false.
        return getAppSharedPreferences().getBoolean(FIRST_TIME_FRESH_INSTALL, true);
    }

    static public void setPrefsShowSupplementInfoKey(boolean showSupplement) {
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        prefsEditor.putBoolean(SUPPLEMENT_INFO_KEY, showSupplement);
        prefsEditor.apply();
    }

    static public boolean getPrefsShowSupplementInfoKey() {
        // Defaults to true, so the supplement info shows until it is turned off.
        return getAppSharedPreferences().getBoolean(SUPPLEMENT_INFO_KEY, true);
    }

    static public void setPrefsPhoneNumber(String phoneNumber) {
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        prefsEditor.putString(PHONE_NUMBER, phoneNumber);
        prefsEditor.apply();
    }

    public static String getPrefsPhoneNumber() {
        // Returns an empty string, never null from the default, when no number was saved.
        return getAppSharedPreferences().getString(PHONE_NUMBER, "");
    }

    static public void setPrefsRememberLogin(String saveLoginEmail) {
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        prefsEditor.putString(REMEMBER_LOGIN, saveLoginEmail);
        prefsEditor.apply();
    }

    static public String getPrefsRememberLogin() {
        // Empty string means no remembered login email.
        return getAppSharedPreferences().getString(REMEMBER_LOGIN, "");
    }

    static public void setPrefsFingerprintPassword(String password) {
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        prefsEditor.putString(FINGERPRINT_SAVED_PASSWORD, password);
        prefsEditor.apply();
    }

    static public String getPrefsFingerprintPassword() {
        return getAppSharedPreferences().getString(FINGERPRINT_SAVED_PASSWORD, "");
    }

    static public void setPhotosRatingAlreadySet(
            CustomerUser user, int assignment_id, boolean photosRatingAlreadySet) {
        SharedPreferences.Editor prefsEditor = getAppSharedPreferences().edit();
        // Key is prefix, user id, "_", assignment id, e.g. user 42 and assignment 7 give
        // "PHOTOS_RATING_ALREADY_SET42_7"; the underscore keeps user 4 with assignment 27 from
        // colliding with it.
        prefsEditor.putBoolean(PHOTOS_RATING_ALREADY_SET + user.id + "_" +
                assignment_id, photosRatingAlreadySet);
        prefsEditor.apply();
    }

    static public boolean getPhotosRatingAlreadySet(CustomerUser user, int assignment_id) {
        // Must build the key exactly as setPhotosRatingAlreadySet does; returns false when no
        // rating flag was stored for that pair.
        return getAppSharedPreferences().getBoolean(PHOTOS_RATING_ALREADY_SET + user.id + "_"
                + assignment_id, false);
    }
}
