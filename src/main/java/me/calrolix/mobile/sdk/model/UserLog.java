package me.calrolix.mobile.sdk.model;

import com.google.gson.annotations.SerializedName;

/***
 * These are the events used for logging events from users, each event has a tag,
 * log level, and log details
 */
public class UserLog {

    @SerializedName("log_tag")
    public String tag;
    @SerializedName("log_level")
    public UserLogLevel logLevel;
    @SerializedName("log_details")
    public String details;
    @SerializedName("device_token")
    public String userDeviceToken;


    public enum UserLogLevel {
        /**
         * Gson writes and reads these SerializedName strings, not the constant names. The int
         * value is separate from that.
         */
        @SerializedName("debug") LOG_LEVEL_DEBUG(0),    // The log message is for debugging
        @SerializedName("info") LOG_LEVEL_INFO(1),    // The log message is informational.
        @SerializedName("warning") LOG_LEVEL_WARNING(2), // The log message is a warning.
        @SerializedName("error") LOG_LEVEL_ERROR(3);   // The log message is an error.


        private final int value;

        public int getValue() {
            return this.value;
        }

        UserLogLevel(int value) {
            this.value = value;
        }

        /**
         * Unknown numbers fall back to LOG_LEVEL_INFO instead of failing, e.g. fromInteger(7)
         * returns INFO.
         */
        public static UserLogLevel fromInteger(int x) {
            switch(x) {
                case 0:
                    return LOG_LEVEL_DEBUG;
                case 1:
                    return LOG_LEVEL_INFO;
                case 2:
                    return LOG_LEVEL_WARNING;
                case 3:
                    return LOG_LEVEL_ERROR;
            }
            return LOG_LEVEL_INFO;
        }

    }

}
