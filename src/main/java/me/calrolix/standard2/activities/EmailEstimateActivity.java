package me.calrolix.standard2.activities;

import android.os.Bundle;

import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.R;
import me.calrolix.standard2.fragments.emailEstimate.EmailEntryFragment;
import me.calrolix.standard2.fragments.emailEstimate.EmailOptionFragment;
import me.calrolix.standard2.fragments.emailEstimate.EmailSuccessFragment;
import me.calrolix.standard2.utilities.AbstractCompatActivity;

/**
 * Emails the estimate PDF of EXTRA_ESTIMATE_ID: the user picks who gets it (option), enters the
 * address (entry), and sees where it went (success). "Email another" returns RESULT_OK so the
 * caller starts this again; every other way out returns RESULT_CANCELED.
 */
public class EmailEstimateActivity extends AbstractCompatActivity implements
        EmailOptionFragment.OnFragmentInteractionListener,
        EmailEntryFragment.OnFragmentInteractionListener,
        EmailSuccessFragment.OnFragmentInteractionListener {

    public static final String EXTRA_ESTIMATE_ID = "EXTRA_ESTIMATE_ID";

    private int mEstimateId;

    /**
     * The address last submitted, re-sent by the network alert's retry.
     */
    private String mSubmittedEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_estimate);

        TAG = "EmailEstimateActivity";
        mContainerID = R.id.emailEstimateFragment;

        mEstimateId = getIntent().getIntExtra(EXTRA_ESTIMATE_ID, 0);

        // The fragment manager restores the screens after a re-creation.
        if (savedInstanceState == null) {
            startNewFragment(EmailOptionFragment.newInstance(), false);
        }
    }

    /* EMAIL OPTION FRAGMENT INTERACTION INTERFACE */

    @Override
    public void cancelEmailEstimate() {
        finish();
    }

    /**
     * Sending to oneself starts with the user's own address.
     */
    @Override
    public void pushToEntry(EmailOptionFragment.EmailOptions option) {
        final String savedEmail = (option == EmailOptionFragment.EmailOptions.Self)
                ? sharedApp().getLoggedInUser().email
                : "";
        startNewFragment(EmailEntryFragment.newInstance(option, savedEmail), true);
    }

    /* EMAIL ENTRY FRAGMENT INTERACTION INTERFACE */

    @Override
    public void exitPressed() {
        finish();
    }

    @Override
    public void backPressed() {
        mFragmentManager.popBackStack();
    }

    @Override
    public void emailSubmitted(String email) {
        mSubmittedEmail = email;
        sendEstimate();
    }

    /* EMAIL SUCCESS FRAGMENT INTERACTION INTERFACE */

    @Override
    public void emailAdditionalEstimate() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void finishedEmailingEstimate() {
        finish();
    }

    /**
     * The network alert's retry.
     */
    @Override
    public void topButtonPressed() {
        super.topButtonPressed();
        if (mSubmittedEmail != null) {
            sendEstimate();
        }
    }

    /**
     * On success the entry screen is taken off the back stack, so Back from the success screen
     * leaves.
     */
    private void sendEstimate() {
        showLoadingDialog();
        sharedApp().getAPI().emailEstimatePDF(
                sharedApp().getLoggedInUser().authentication_token,
                mEstimateId,
                mSubmittedEmail,
                new CalrolixAPI.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result, int statusCode) {
                        mFragmentManager.popBackStack();
                        startNewFragment(EmailSuccessFragment.newInstance(mSubmittedEmail), false);
                    }

                    @Override
                    public void onFailure(int rcode, String message) {
                        showNetworkAlert();
                    }

                    @Override
                    public void onError(String message) {
                        showNetworkAlert();
                    }
                });
    }
}
