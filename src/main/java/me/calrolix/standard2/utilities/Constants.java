/*
 * Holds app-wide field length limits, a push-notification preference key and the 2,000 ms delay
 * that FailureBaseFragment waits before restoring text.
 */
package me.calrolix.standard2.utilities;

public class Constants {
    public static String KEY_PREFS_PUSH_NOTIFICATIONS = "pref_push_notifications";
    public static int PHONE_LENGTH_MAX = 10;
    public static int PASSWORD_LENGTH_MAX = 20;
    public static int PASSWORD_LENGTH_MAX_PUBLIC = 30;
    public static int PASSWORD_LENGTH_MIN = 6;
    public static int DELAY_MILLIS = 2_000;

}
