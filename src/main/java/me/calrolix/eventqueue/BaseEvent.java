package me.calrolix.eventqueue;

import java.io.Serializable;

/***
 * Base class for collecting events that will be added to event queue
 */
public abstract class BaseEvent implements Serializable {

    /***
     * The type of the user log
     */
    public interface LogLevel {
        String toString();
    }

    /***
     * A user defined tag for a log
     */
    public interface LogTag {
        String toString();
    }

    /***
     * Default log levels for logging events
     */
    public enum DefaultLogLevel implements LogLevel {
        /**
         * toString returns the lowercase string, not name().
         */
        DEBUG("debug"),    // The log message is for debugging
        INFO("info"),    // The log message is informational.
        WARNING("warning"), // The log message is a warning.
        ERROR("error");   // The log message is an error.

        private final String level;

        DefaultLogLevel(String level) {
            this.level = level;
        }

        @Override
        public String toString() {
            return this.level;
        }
    }

    /***
     * Default log tags for easily logging events
     */
    public enum DefaultLogTag implements LogTag {
        /**
         * toString gives the snake_case form, e.g. PHOTO_RETAKE yields "photo_retake".
         */
        USER_ENTERED_APP("user_entered_app"),
        USER_EXITED_APP("user_exited_app"),
        USER_ENTRY_FLOW("user_entry_flow"),
        USER_SUCCESSFUL_EXIT_FLOW("user_successful_exit_flow"),
        VALIDATION_WARNING("validation_warning"),
        PHOTO_APPROVED("photo_approved"),
        PHOTO_RETAKE("photo_retake"),
        PHOTO_TOOLTIP_PRESSED("photo_tooltip_pressed"),
        PHOTO_EXITED_CAMERA("photo_exited_camera");

        private final String tag;

        DefaultLogTag(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return this.tag;
        }

    }

    /**
     * These fields, including custom LogLevel and LogTag implementations, must be Serializable.
     * Events travel in intent extras and are stored with ObjectOutputStream.
     */
    protected long mId;                 // Some unique identifier of a particular event
    protected String mDeviceToken;      // A unique id for this device
    protected LogLevel mLogLevel;       // What type of event (DEBUG, INFO, WARNING, ERROR)
    protected LogTag mLogTag;           // A user given short description of the event
    protected String mLogDetails;       // The details describing the event in more detail
    protected long mTimeStamp;        // The time in milliseconds since Epoch of when the event occurred

    public BaseEvent(long id, String deviceToken, LogLevel logLevel, LogTag logTag, String logDetails) {
        this.mId = id;
        mDeviceToken = deviceToken;
        mLogLevel = logLevel;
        mLogTag = logTag;
        mLogDetails = logDetails;
        // Set at construction, so retried posts keep the original event time.
        mTimeStamp = System.currentTimeMillis(); // now
    }

    /**
     * Boxes the primitive id, so the result is never null.
     */
    public Long getId() {
        return mId;
    }

    /**
     * Write this event to server
     * @return Return true if successfully written
     */
    protected abstract boolean postEvent();
}
