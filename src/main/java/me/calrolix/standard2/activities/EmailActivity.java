/*
 * Collects the address that email updates go to and saves it along with the notification switches
 * handed in by the preferences screen. Tapping Save validates the trimmed text and then calls
 * saveContactEmail. On success the returned user is stored and RESULT_OK is set. When the server
 * rejects the request, the field shows an error and the screen stays open. When there is no
 * response, the network alert appears, and its retry (topButtonPressed) sends the last address
 * again. Cancel and Back both return RESULT_EMAIL_DISMISSED.
 */
package me.calrolix.standard2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import me.calrolix.eventqueue.BaseEvent;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.R;
import me.calrolix.standard2.networking.CustomerUser;
import me.calrolix.standard2.utilities.AbstractCompatActivity;
import me.calrolix.standard2.utilities.InputName;
import me.calrolix.standard2.utilities.PreferencesBaseActivity;
import me.calrolix.standard2.utilities.SharedPrefManager;
import me.calrolix.standard2.utilities.Utils;

/**
 * Contact Email Activity: asks for the address that email updates go to and saves the
 * notification preferences with it, e-mail updates on. Returns RESULT_OK once saved, or
 * PreferencesBaseActivity.RESULT_EMAIL_DISMISSED when the user leaves without saving.
 */
public class EmailActivity extends AbstractCompatActivity {

    private TextView mContactEmailLabel;
    private EditText mContactEmailEditText;
    private Button mSaveButton;
    private Button mCancelButton;

    /**
     * The other choices of the preferences screen, sent along with the address.
     */
    private boolean mTextEnabled;
    private boolean mPushEnabled;
    private boolean mEmailEnabled;

    /**
     * The address last sent, re-sent by the network alert's retry.
     */
    private String mContactEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email);

        // When an extra is missing, text and push default to off and email defaults to on.
        mTextEnabled = getIntent().getBooleanExtra("EXTRA_TEXT_ENABLED_KEY", false);
        mPushEnabled = getIntent().getBooleanExtra("EXTRA_PUSH_ENABLED_KEY", false);
        mEmailEnabled = getIntent().getBooleanExtra("EXTRA_EMAIL_ENABLED_KEY", true);

        mContactEmailLabel = findViewById(R.id.contactEmailLabel);
        mContactEmailEditText = findViewById(R.id.contactEmailEditText);
        mSaveButton = findViewById(R.id.contactEmailSaveButton);
        mCancelButton = findViewById(R.id.contactEmailCancelButton);

        // Pre-fills the field with the logged-in user's stored email, so saving without edits
        // sends that address.
        mContactEmailEditText.setText(sharedApp().getLoggedInUser().email);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = mContactEmailEditText.getText().toString().trim();
                if (Utils.isValidEmail(email)) {
                    // The keyboard is hidden before the loading dialog appears over the screen.
                    hideKeyboard();
                    saveContactEmail(email);
                } else {
                    mContactEmailEditText.setError(getString(R.string.contact_email_error_invalid));
                    // Only the input name is logged with the warning, not the text the user typed.
                    sharedApp().snapInfo(BaseEvent.DefaultLogTag.VALIDATION_WARNING,
                            InputName.EMAIL_PREFS_ENTRY);
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWithoutSaving();
            }
        });

        mContactEmailLabel.setTypeface(sharedApp().mQuicksandBold);
        mContactEmailEditText.setTypeface(sharedApp().mQuicksandRegular);
        mSaveButton.setTypeface(sharedApp().mQuicksandBold);
        mCancelButton.setTypeface(sharedApp().mQuicksandRegular);
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as Cancel, so the caller gets RESULT_EMAIL_DISMISSED rather
        // than the default RESULT_CANCELED.
        dismissWithoutSaving();
    }

    /**
     * The network alert's retry.
     */
    @Override
    public void topButtonPressed() {
        super.topButtonPressed();
        // A null here means no save has been tried yet, so the retry has nothing to send.
        if (mContactEmail != null) {
            saveContactEmail(mContactEmail);
        }
    }

    private void dismissWithoutSaving() {
        setResult(PreferencesBaseActivity.RESULT_EMAIL_DISMISSED);
        finish();
    }

    /**
     * Saves the preferences with the address, as PreferencesBaseActivity does without one.
     */
    private void saveContactEmail(final String email) {
        // The address is kept before the request starts, so a retry after a network error resends
        // exactly this address.
        mContactEmail = email;
        showLoadingDialog();
        // The token is read again on every call, retries included.
        final String authToken = sharedApp().getLoggedInUser().authentication_token;
        sharedApp().getAPI().updateUserNotificationPreferences(
                authToken, email, mTextEnabled, mPushEnabled, mEmailEnabled,
                new CalrolixAPI.Callback<CustomerUser>() {
                    @Override
                    public void onSuccess(CustomerUser user, int responseCode) {
                        dismissLoadingDialog();
                        // The push setting is taken from the user the server returned, not from
                        // mPushEnabled.
                        SharedPrefManager.setPrefsPushPrefs(user, user.send_push_notification);
                        SharedPrefManager.setPreferencesAlreadySet(user, true);
                        // Replaces the app's held user and writes it to the preferences, so other
                        // screens see the saved address.
                        sharedApp().setCustomerUser(user);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailure(int responseCode, String error) {
                        dismissLoadingDialog();
                        // The screen stays open with the error on the field; the user can edit the
                        // address and tap Save again.
                        mContactEmailEditText.setError(getString(R.string.contact_email_error_not_saved));
                        sharedApp().snapInfo(BaseEvent.DefaultLogTag.VALIDATION_WARNING,
                                InputName.EMAIL_PREFS_ENTRY);
                    }

                    @Override
                    public void onError(String e) {
                        dismissLoadingDialog();
                        // The alert's top button calls topButtonPressed, which resends
                        // mContactEmail.
                        showNetworkAlert();
                    }
                });
    }
}
