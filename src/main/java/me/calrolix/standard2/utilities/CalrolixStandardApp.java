package me.calrolix.standard2.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import me.calrolix.eventqueue.BaseEvent;
import me.calrolix.eventqueue.EventQueueService;
import me.calrolix.mobile.sdk.base.SnapApplication;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.CustomerUser;
import me.calrolix.standard2.networking.Provider;
import me.calrolix.standard2.networking.StandardAPI;
import me.calrolix.standard2.networking.StandardEvent;

/**
 * The application: holds the one StandardAPI, the app's typefaces and the session state shared by
 * every screen (logged-in user, provider, assignments), and sends user logs.
 */
public class CalrolixStandardApp extends SnapApplication {

    /**
     * Not CustomerUser.PREFS_USER_DEVICE_TOKEN: that key holds the server's value for the user and
     * is removed on logout, while this id belongs to the install.
     */
    private static final String PREFS_STANDARDAPP_DEVICE_TOKEN = "PREFS_STANDARDAPP_DEVICE_TOKEN";

    private static Context sContext;

    public Typeface mQuicksandLight;
    public Typeface mQuicksandRegular;
    public Typeface mQuicksandBold;

    private StandardAPI mAPI;
    /**
     * The same instance is handed out until it is replaced or logged out, so changes made to it in
     * place are seen everywhere.
     */
    private CustomerUser mLoggedInUser;
    private Provider mProvider;
    /**
     * Null until the first setAllAssignments; callers test for that.
     */
    private ArrayList<Assignment> mAllAssignments;
    /**
     * The assignment a tapped push notification named, -1 when none.
     */
    private long mNotifiedAssignmentId = -1;
    private String mFirebaseToken;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        mQuicksandLight = Typeface.createFromAsset(getAssets(), "fonts/Quicksand-Light.ttf");
        mQuicksandRegular = Typeface.createFromAsset(getAssets(), "fonts/Quicksand-Regular.ttf");
        mQuicksandBold = Typeface.createFromAsset(getAssets(), "fonts/Quicksand-Bold.ttf");

        mAPI = new StandardAPI(this,
                getString(R.string.api_host),
                getString(R.string.api_provider_key),
                getString(R.string.api_provider_secret));
        StandardEvent.sWeakApiInterface = new WeakReference<>(mAPI.getStandardApiInterface());

        FirebaseApp.initializeApp(this);
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Starting this shows the home screen, sending the app to the background.
     */
    public static Intent moveAppToBackgroundIntent() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public StandardAPI getAPI() {
        return mAPI;
    }

    /* USER */

    /**
     * Null when no user is logged in.
     */
    public CustomerUser getLoggedInUser() {
        if (mLoggedInUser == null) {
            mLoggedInUser = CustomerUser.restoreFromSharedPrefs();
        }
        return mLoggedInUser;
    }

    public void setCustomerUser(final CustomerUser user) {
        mLoggedInUser = user;
        user.storeInSharedPrefs();
    }

    /**
     * Forgets the user and the assignments. The remembered login and the fingerprint password are
     * kept, so the next login is pre-filled.
     */
    public void logOutUser() {
        mLoggedInUser = null;
        CustomerUser.clearUserFromSharedPrefs();
        setCurrentAssignment(null);
        setAllAssignments(null);
        mNotifiedAssignmentId = -1;
    }

    /**
     * Logs out and restarts at the start screen in a new task, from whatever screen is showing.
     */
    public void cleanUpAndLogout() {
        logOutUser();
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /* PROVIDER */

    /**
     * Falls back to the provider stored by an earlier run, so screens restored after the process
     * was killed still have it. Null until the first fetch.
     */
    public Provider getProvider() {
        if (mProvider == null) {
            mProvider = SharedPrefManager.getProvider();
            if (mProvider != null) {
                ConfigurableResources.setup(mProvider);
            }
        }
        return mProvider;
    }

    /**
     * Also installs the provider's strings in place of the packaged ones.
     */
    public void setProvider(final Provider provider) {
        mProvider = provider;
        SharedPrefManager.setProvider(provider);
        ConfigurableResources.setup(provider);
    }

    /* ASSIGNMENTS */

    public Assignment getCurrentAssignment() {
        return SharedPrefManager.getCurrentAssignment();
    }

    /**
     * Null removes the current assignment.
     */
    public void setCurrentAssignment(final Assignment assignment) {
        SharedPrefManager.setCurrentAssignment(assignment);
    }

    /**
     * 0 when there is no current assignment.
     */
    public long getCurrentAssignmentId() {
        final Assignment assignment = getCurrentAssignment();
        return assignment == null ? 0 : assignment.id;
    }

    public ArrayList<Assignment> getAllAssignments() {
        return mAllAssignments;
    }

    public void setAllAssignments(final ArrayList<Assignment> assignments) {
        mAllAssignments = assignments;
    }

    /**
     * Puts a refreshed assignment in place of the held one with the same id and makes it current.
     */
    public void updateAssignment(final Assignment assignment) {
        if (mAllAssignments != null) {
            for (int i = 0; i < mAllAssignments.size(); i++) {
                if (mAllAssignments.get(i).id == assignment.id) {
                    mAllAssignments.set(i, assignment);
                }
            }
        }
        setCurrentAssignment(assignment);
    }

    public long getNotifiedAssignmentId() {
        return mNotifiedAssignmentId;
    }

    public void setNotifiedAssignmentId(final long assignmentId) {
        mNotifiedAssignmentId = assignmentId;
    }

    /* PHONE */

    /**
     * Opens the dialer on the provider's help line; null when there is no number.
     */
    public Intent dialHelp() {
        final Provider provider = getProvider();
        return provider == null ? null : dial(provider.phone);
    }

    /**
     * Opens the dialer on the carrier's support number; null when there is no number.
     */
    public Intent dialCarrier() {
        final Provider provider = getProvider();
        return provider == null ? null : dial(provider.carrier_phone);
    }

    private Intent dial(final String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
    }

    /* KEYBOARD */

    /**
     * Posted, because fragments call this while their views are not attached yet.
     */
    public void showKeyboard(final EditText editText) {
        editText.requestFocus();
        editText.post(new Runnable() {
            @Override
            public void run() {
                final InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public void dismissKeyboard(final Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        final InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /* TOKENS */

    /**
     * An id made once per install and kept in the app's preferences.
     */
    public String getDeviceToken() {
        final SharedPreferences prefs = SharedPrefManager.getAppSharedPreferences();
        String deviceToken = prefs.getString(PREFS_STANDARDAPP_DEVICE_TOKEN, null);
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_STANDARDAPP_DEVICE_TOKEN, deviceToken).apply();
        }
        return deviceToken;
    }

    /**
     * Null until the start screen has read it from Firebase.
     */
    public String getFirebaseToken() {
        return mFirebaseToken;
    }

    public void setFirebaseToken(final String firebaseToken) {
        mFirebaseToken = firebaseToken;
    }

    /* USER LOGS */

    /**
     * Queues an informational user log. A screen class is logged as its flow name (see UserFlow);
     * any other detail as its text.
     */
    public void snapInfo(final BaseEvent.LogTag tag, final Object details) {
        final String detailsText = (details instanceof Class)
                ? UserFlow.flowName((Class) details).toString()
                : String.valueOf(details);
        queueEvent(tag, detailsText);
    }

    /**
     * A camera event: its name is the log tag and its value the details.
     */
    public void snapInfo(final String name, final Long value) {
        BaseEvent.LogTag tag = new NamedLogTag(name);
        for (final BaseEvent.DefaultLogTag defaultTag : BaseEvent.DefaultLogTag.values()) {
            if (defaultTag.toString().equals(name)) {
                tag = defaultTag;
            }
        }
        queueEvent(tag, String.valueOf(value));
    }

    /**
     * EventQueueService stores the event and posts it to the server, keeping it for a later try
     * when that fails.
     */
    private void queueEvent(final BaseEvent.LogTag tag, final String details) {
        final CustomerUser user = getLoggedInUser();
        final ArrayList<BaseEvent> events = new ArrayList<>();
        events.add(new StandardEvent(
                getCurrentAssignmentId(),
                user == null ? 0 : user.id,
                getDeviceToken(),
                BaseEvent.DefaultLogLevel.INFO,
                tag,
                details));

        final Intent intent = new Intent(this, EventQueueService.class);
        intent.putExtra(EventQueueService.EXTRA_EVENTS, events);
        startService(intent);
    }

    /**
     * A log tag for an event name that is not one of the default tags. Serializable, because
     * queued events are written to a file.
     */
    private static class NamedLogTag implements BaseEvent.LogTag, Serializable {
        private final String mName;

        NamedLogTag(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
