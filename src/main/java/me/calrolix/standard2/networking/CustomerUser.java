package me.calrolix.standard2.networking;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import me.calrolix.mobile.sdk.tools.ParcelableTools;
import me.calrolix.standard2.utilities.SharedPrefManager;

/**
 * Model of a Customer User
 */
@SuppressWarnings("WeakerAccess")
public class CustomerUser implements Parcelable {

    /**
     * These keys name entries in the app-wide shared preferences. Store, restore and clear must
     * use the same key for each field, or a value written by one is never found by the others. The
     * four public keys can also be read outside this class.
     */
    private static final String PREFS_USER_ID = "PREFS_USER_ID_v2";
    private static final String PREFS_USER_USERNAME = "PREFS_USER_NAME";
    private static final String PREFS_USER_EMAIL = "PREFS_USER_EMAIL";
    private static final String PREFS_USER_PHONE = "PREFS_USER_PHONE";
    private static final String PREFS_USER_RESET_PASSWORD_TOKEN = "PREFS_USER_RESET_PASSWORD_TOKEN";
    public static final String PREFS_USER_DEVICE_TOKEN = "PREFS_USER_DEVICE_TOKEN";
    public static final String PREFS_USER_SEND_TEXT = "PREFS_USER_SEND_TEXT";
    public static final String PREFS_USER_SEND_PUSH = "PREFS_USER_SEND_PUSH";
    public static final String PREFS_USER_SEND_EMAIL = "PREFS_USER_SEND_EMAIL";
    private static final String PREFS_USER_AUTHENTICATION_TOKEN = "PREFS_USER_AUTHENTICATION_TOKEN";

    /**
     * An id of 0 means "no stored user": restoreFromSharedPrefs returns null for it, so a user
     * worth keeping needs a non-zero id.
     */
    public long id = 0;
    public String username = "";
    public String email = "";
    public String phone = "";
    public String reset_password_token = "";
    public String device_token = "";
    public String authentication_token = "";
    /**
     * These are boxed, but storeInSharedPrefs passes them to putBoolean, which takes a primitive,
     * so a null here throws NullPointerException there.
     */
    public Boolean send_text_message = false;
    public Boolean send_push_notification = false;
    public Boolean send_email = false;

    /**
     * The assignment is never written to shared preferences, so a restored user always has a null
     * assignment.
     */
    @SerializedName("assignment")
    public Assignment assignment;


    /**
     * Default Constructor
     *
     * @param id                   the ID of the customer user
     * @param username             the username of the customer user
     * @param email                the email of the customer user
     * @param phone                the phone of the customer user
     * @param reset_password_token the token to reset the password for the customer user
     * @param device_token         the device token of the customer user to identify the device
     * @param authentication_token the authentication token of the customer user
     * @param assignment           the assignment object of the customer user
     */
    public CustomerUser(long id, String username, String email, String phone, String reset_password_token, String device_token, String authentication_token, Assignment assignment) {
        // The three notification flags keep their false defaults here.
        this.id = id;
        this.username = username;
        this.email = email;
        this.phone = phone;
        this.reset_password_token = reset_password_token;
        this.device_token = device_token;
        this.authentication_token = authentication_token;
        this.assignment = assignment;
    }

    /**
     * Default Constructor
     *
     * @param id                   the ID of the customer user
     * @param username             the username of the customer user
     * @param email                the email of the customer user
     * @param phone                the phone of the customer user
     * @param reset_password_token the token to reset the password for the customer user
     * @param device_token         the device token of the customer user to identify the device
     * @param authentication_token the authentication token of the customer user
     */
    public CustomerUser(long id, String username, String email, String phone, String reset_password_token, String device_token, boolean sendTextMessage, boolean sendPushNotification, boolean sendEmail, String authentication_token) {
        // restoreFromSharedPrefs uses this constructor, and it always sets assignment to null.
        this.id = id;
        this.username = username;
        this.email = email;
        this.phone = phone;
        this.reset_password_token = reset_password_token;
        this.device_token = device_token;
        this.authentication_token = authentication_token;
        this.send_text_message = sendTextMessage;
        this.send_push_notification = sendPushNotification;
        this.send_email = sendEmail;
        this.assignment = null;
    }

    /**
     * Customer User Parcelable Constructor
     *
     * @param in Parcel object passed from intent.
     */
    private CustomerUser(Parcel in) {
        // Reads must follow exactly the order writeToParcel writes: id, six strings, three flags,
        // then the assignment. Any change on one side needs the same change on the other.
        this.id = ParcelableTools.readLong(in);
        this.username = ParcelableTools.readString(in);
        this.email = ParcelableTools.readString(in);
        this.phone = ParcelableTools.readString(in);
        this.reset_password_token = ParcelableTools.readString(in);
        this.device_token = ParcelableTools.readString(in);
        this.authentication_token = ParcelableTools.readString(in);
        this.send_text_message = ParcelableTools.readBoolean(in);
        this.send_push_notification = ParcelableTools.readBoolean(in);
        this.send_email = ParcelableTools.readBoolean(in);
        this.assignment = ParcelableTools.readParcelable(in, Assignment.class.getClassLoader());
    }

    @SuppressWarnings("unused")
    public static final Creator<CustomerUser> CREATOR = new Creator<CustomerUser>() {
        @Override
        public CustomerUser createFromParcel(Parcel in) {
            return new CustomerUser(in);
        }

        @Override
        public CustomerUser[] newArray(int size) {
            return new CustomerUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableTools.writeLong(out, this.id);
        ParcelableTools.writeString(out, this.username);
        ParcelableTools.writeString(out, this.email);
        ParcelableTools.writeString(out, this.phone);
        ParcelableTools.writeString(out, this.reset_password_token);
        ParcelableTools.writeString(out, this.device_token);
        ParcelableTools.writeString(out, this.authentication_token);
        ParcelableTools.writeBoolean(out, this.send_text_message);
        ParcelableTools.writeBoolean(out, this.send_push_notification);
        ParcelableTools.writeBoolean(out, this.send_email);
        ParcelableTools.writeParcelable(out, this.assignment);
    }

    /**
     * Saves the customer user to the shared preferences of the app
     */
    public void storeInSharedPrefs() {
        // Writes the same ten keys that restoreFromSharedPrefs reads and clearUserFromSharedPrefs
        // removes.
        SharedPreferences.Editor editor = SharedPrefManager.getAppSharedPreferences().edit();
        editor.putLong(PREFS_USER_ID, this.id);
        editor.putString(PREFS_USER_USERNAME, this.username);
        editor.putString(PREFS_USER_EMAIL, this.email);
        editor.putString(PREFS_USER_PHONE, this.phone);
        editor.putString(PREFS_USER_RESET_PASSWORD_TOKEN, this.reset_password_token);
        editor.putString(PREFS_USER_DEVICE_TOKEN, this.device_token);
        editor.putBoolean(PREFS_USER_SEND_TEXT, this.send_text_message);
        editor.putBoolean(PREFS_USER_SEND_PUSH, this.send_push_notification);
        editor.putBoolean(PREFS_USER_SEND_EMAIL, this.send_email);
        editor.putString(PREFS_USER_AUTHENTICATION_TOKEN, this.authentication_token);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Restores a customer user from the shared preferences of the app
     */
    public static CustomerUser restoreFromSharedPrefs() {
        SharedPreferences prefs = SharedPrefManager.getAppSharedPreferences();

        // 0 serves both as the default for a missing key and as the "no user" marker checked
        // below.
        long id = prefs.getLong(PREFS_USER_ID, 0);
        if (id == 0) {
            return null;
        }

        String username = prefs.getString(PREFS_USER_USERNAME, "");
        String email = prefs.getString(PREFS_USER_EMAIL, "");
        String phone = prefs.getString(PREFS_USER_PHONE, "");
        String reset_password_token = prefs.getString(PREFS_USER_RESET_PASSWORD_TOKEN, "");
        String device_token = prefs.getString(PREFS_USER_DEVICE_TOKEN, "");
        boolean sendTextMessage = prefs.getBoolean(PREFS_USER_SEND_TEXT, false);
        boolean sendPushNotification = prefs.getBoolean(PREFS_USER_SEND_PUSH, false);
        boolean sendEmail = prefs.getBoolean(PREFS_USER_SEND_EMAIL, false);
        String authtoken = prefs.getString(PREFS_USER_AUTHENTICATION_TOKEN, "");
        return new CustomerUser(id, username, email, phone, reset_password_token, device_token, sendTextMessage, sendPushNotification, sendEmail, authtoken);
    }

    /**
     * Removes customer user from shared preferences
     */
    public static void clearUserFromSharedPrefs() {
        // After this, the id key is gone, so the next restoreFromSharedPrefs returns null.
        SharedPreferences.Editor editor = SharedPrefManager.getAppSharedPreferences().edit();

        editor.remove(PREFS_USER_ID);
        editor.remove(PREFS_USER_USERNAME);
        editor.remove(PREFS_USER_EMAIL);
        editor.remove(PREFS_USER_PHONE);
        editor.remove(PREFS_USER_RESET_PASSWORD_TOKEN);
        editor.remove(PREFS_USER_DEVICE_TOKEN);
        editor.remove(PREFS_USER_SEND_TEXT);
        editor.remove(PREFS_USER_SEND_PUSH);
        editor.remove(PREFS_USER_SEND_EMAIL);
        editor.remove(PREFS_USER_AUTHENTICATION_TOKEN);

        editor.apply();
    }

    /**
     * Gson wrapper for a response whose top-level key is "customer_user".
     */
    @SuppressWarnings("unused")
    class CustomerUserResponse {
        CustomerUser customer_user;
    }

}
