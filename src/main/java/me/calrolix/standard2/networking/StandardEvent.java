/*
 * A log event that adds an assignment id and a customer user id to BaseEvent and sends itself
 * synchronously through postUserLog. It reaches the API only through the static weak reference
 * sWeakApiInterface. That reference must be assigned before any event posts, and its target can be
 * garbage collected. postEvent returns true only when the server replies with a 2xx status.
 */
package me.calrolix.standard2.networking;

import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import me.calrolix.eventqueue.BaseEvent;

import retrofit2.Call;
import retrofit2.Response;

public class StandardEvent extends BaseEvent {

    private static String TAG = "StandardEvent";
    public static WeakReference<StandardAPIInterface> sWeakApiInterface;

    // Additional fields of Standard Event.
    private long mAssignmentId;
    private long mCustomerUserId;

    /**
     * toString returns the snake_case tag, which postEvent sends as the log_tag form field.
     */
    public enum StandardLogTag implements LogTag {
        CLICKED_VIN_CONFIRM_DIALOG("clicked_vin_confirmation_dialog"),
        SUBMITTED_VIN_SUCCESSFUL("submitted_vin_successfully"),
        CREATE_ACCOUNT_SUCCESSFUL("create_account_successful"),
        PHOTOS_TAKEN_SUCCESSFUL("photos_taken_successfully"),
        CALL_HELP_CLICKED("call_help_clicked"),
        DEFERRED_ACTIVATION_CODE_FETCH("deferred_activation_code_fetch"),
        STARTING_PHOTOS("starting_photos");

        private final String tag;

        StandardLogTag(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return tag;
        }
    }

    public StandardEvent(long assignmentId, long customerUserId, String deviceToken, LogLevel logLevel,
                         LogTag logTag, String logDetails) {
        // The first BaseEvent argument is always 0L here; the two ids are kept in this class
        // instead.
        super(0L, deviceToken, logLevel, logTag, logDetails);
        mAssignmentId = assignmentId;
        mCustomerUserId = customerUserId;
    }

    @Override
    protected boolean postEvent() {
        // sWeakApiInterface itself must be non-null. If its target was collected, postEvent
        // returns false and sends nothing.
        StandardAPIInterface apiInterface = sWeakApiInterface.get();

        if (apiInterface != null) {

            String logLevelString = mLogLevel.toString();
            String logTagString = mLogTag.toString();

            // Zero means no id: it becomes null so Retrofit drops the field from the form; for
            // example, assignmentId 0 sends no user_log[assignment_id].
            Long assignmentId = mAssignmentId == 0 ? null : mAssignmentId;
            Long customerUserId = mCustomerUserId == 0 ? null : mCustomerUserId;

            Call<Void> call = apiInterface.postUserLog(mTimeStamp,
                    mDeviceToken,
                    logLevelString,
                    logTagString,
                    mLogDetails,
                    assignmentId,
                    customerUserId);

            try {
                // execute blocks the current thread until the reply arrives, so postEvent must not
                // run on Android's main thread.
                Response<Void> response = call.execute();
                if (response.isSuccessful()) {
                    Log.d(TAG, String.format("SUCCESSFULLY POSTED EVENT with level: %s, tag: %s, log details: %s", logLevelString, logTagString, mLogDetails));
                    return true;
                } else {
                    Log.d(TAG, String.format("FAILED TO POST EVENT with level: %s, tag: %s, log details: %s", logLevelString, logTagString, mLogDetails));
                    return false;
                }
            } catch (IOException e) {
                // A network failure returns false, the same as a rejected post.
                return false;
            }
        }
        return false;
    }
}
