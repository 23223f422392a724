package me.calrolix.standard2.utilities;

import android.content.Intent;

import me.calrolix.eventqueue.BaseEvent;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.activities.EmailActivity;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.fragments.preferences.PreferencesFragment;
import me.calrolix.standard2.networking.CustomerUser;

public class PreferencesBaseActivity
        extends UploadProgressBaseActivity
        implements PreferencesFragment.OnFragmentInteractionListener {
    public static final int RESULT_EMAIL_CODE = 1;
    public static final int RESULT_EMAIL_DISMISSED = 2;
    protected String mContactEmail;
    protected boolean mSavingPreferences = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_EMAIL_CODE) {
            if (resultCode == RESULT_EMAIL_DISMISSED) {
                PreferencesFragment fragment =
                        (PreferencesFragment) mFragmentManager.findFragmentById(mContainerID);
                fragment.changeEmailSwitch(false);
            } else if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("EXTRA_HOME_LOGIN_LAUNCH", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /* PREFERENCES FRAGMENT INTERACTION INTERFACE */

    /**
     * preferencesSaved
     * <p/>
     * Interface method: Receives from the Preferences Fragment to determine
     * if and how to save the user's preferences.
     */
    @Override
    public void preferencesSaved(boolean textEnabled, boolean pushEnabled, boolean emailEnabled) {
        saveUserNotifPreferences(textEnabled, pushEnabled, emailEnabled, emailEnabled);
    }

    /**
     * saveUserNotifPreferences
     * <p/>
     * Will either save the preferences or push to the Contact Email Activity
     * for submission.
     *
     * @param textEnabled  Determines whether or not to enable text updates for the
     *                     user's assignment.
     * @param pushEnabled  Determines whether or not to enable push notifications for the
     *                     user's assignment.
     * @param emailEnabled Determines whether or not to enable email updates
     *                     for the user's assignment.
     * @param needEmail    If set, prompt for the contact email.
     */
    private void saveUserNotifPreferences(
            boolean textEnabled,
            boolean pushEnabled,
            boolean emailEnabled,
            boolean needEmail) {
        if (needEmail) {
            pushToSubmitEmail(textEnabled, pushEnabled);
        } else {
            savePreferences(textEnabled, pushEnabled, emailEnabled);
        }
    }

    /**
     * pushToPreferences
     * <p/>
     * Does nothing by default; subclasses may override it.
     */
    protected void pushToPreferences() {
    }

    /**
     * pushToSubmitEmail
     * <p/>
     * Submits an intent to the Email Activity for submission.
     *
     * @param textEnabled Determines whether or not to enable text updates for the
     *                    user's assignment.
     * @param pushEnabled Determines whether or not to enable push notifications for the
     *                    user's assignment.
     */
    protected void pushToSubmitEmail(boolean textEnabled, boolean pushEnabled) {
        Intent intent = new Intent(this, EmailActivity.class);
        intent.putExtra("EXTRA_TEXT_ENABLED_KEY", textEnabled);
        intent.putExtra("EXTRA_PUSH_ENABLED_KEY", pushEnabled);
        intent.putExtra("EXTRA_EMAIL_ENABLED_KEY", true);
        startActivityForResult(intent, RESULT_EMAIL_CODE);
    }

    /**
     * savePreferences
     * <p/>
     * Sends an API call to attempt to save the user's preferences for an
     * assignment.
     *
     * @param textEnabled Determines whether or not to enable text updates for the
     *                    user's assignment.
     * @param pushEnabled Determines whether or not to enable push notifications for the
     *                    user's assignment.
     * @param emailEnabled Determines whether or not to enable email updates
     *                    for the user's assignment.
     */
    protected void savePreferences(boolean textEnabled, boolean pushEnabled, boolean emailEnabled) {
        showLoadingDialog();
        mSavingPreferences = true;
        final String authToken = sharedApp().getLoggedInUser().authentication_token;
        // We want to send up EMPTY STRING for no contact email (INSTEAD OF NULL)
        final String contactEmail = (mContactEmail != null) ? mContactEmail : "";
        sharedApp().getAPI().updateUserNotificationPreferences(
                authToken, contactEmail, textEnabled, pushEnabled, emailEnabled,
                new CalrolixAPI.Callback<CustomerUser>() {
                    @Override
                    public void onSuccess(CustomerUser user, int responseCode) {
                        mSavingPreferences = false;
                        dismissLoadingDialog();
                        SharedPrefManager.setPrefsPushPrefs(user, user.send_push_notification);
                        SharedPrefManager.setPreferencesAlreadySet(user, true);
                        CalrolixStandardApp app =
                                (CalrolixStandardApp) getApplication();

                        app.setCustomerUser(user);
                        postSavePreferences();
                    }

                    @Override
                    public void onFailure(int responseCode, String error) {
                        dismissLoadingDialog();
                        handleFailure(responseCode, error);
                        sharedApp().snapInfo(BaseEvent.DefaultLogTag.VALIDATION_WARNING,
                                InputName.EMAIL_PREFS_ENTRY);
                    }

                    @Override
                    public void onError(String e) {
                        dismissLoadingDialog();
                        showNetworkAlert();
                    }
                });
    }

    /**
     * postSavePreferences
     * NOTE: Override me if necessary to perform an operation after preferences have been saved.
     */
    protected void postSavePreferences() {
    }

    /**
     * topButtonPressed
     * <p/>
     * If the user has started saving preferences, this method will issue a request to
     * resubmit the saving preferences api call with the logged in user's settings.
     */
    @Override
    public void topButtonPressed() {
        super.topButtonPressed();
        if (mSavingPreferences) {
            CustomerUser user = ((CalrolixStandardApp) getApplication()).getLoggedInUser();
            savePreferences(user.send_text_message, user.send_push_notification, user
                    .send_email);
        }
    }
}
