/*
 * Runs the activation and sign-in flow. It starts on a splash screen, or on code entry when opened
 * from home, then fetches the provider and any deferred activation code. From there it routes to
 * code entry, account creation, login or password reset, based on deep links, stored preferences
 * and server replies. Each screen fragment reports user actions through its listener interface,
 * and this activity makes the API call and pushes the next fragment or leaves for HomeActivity,
 * VinActivity or PhotoSetActivity. Shared fields carry state between steps: the activation code,
 * the reset token, the last phone and password (reused by topButtonPressed), and the fingerprint
 * crypto object that processPreferences uses.
 */
package me.calrolix.standard2.activities;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import me.calrolix.eventqueue.BaseEvent;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.R;
import me.calrolix.standard2.dialogs.FingerprintDialog;
import me.calrolix.standard2.dialogs.ResetAccountDialog;
import me.calrolix.standard2.fragments.activation.CodeInputFragment;
import me.calrolix.standard2.fragments.activation.CreateAccountFragment;
import me.calrolix.standard2.fragments.activation.ExistingAccountFragment;
import me.calrolix.standard2.fragments.activation.ForgotPasswordFragment;
import me.calrolix.standard2.fragments.activation.InitialChoiceFragment;
import me.calrolix.standard2.fragments.activation.LoginFragment;
import me.calrolix.standard2.fragments.activation.SplashFragment;
import me.calrolix.standard2.fragments.activation.UpdateRequestFragment;
import me.calrolix.standard2.networking.ActivationCode;
import me.calrolix.standard2.networking.ActivationCodeResponse;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.CustomerUser;
import me.calrolix.standard2.networking.Provider;
import me.calrolix.standard2.networking.StandardAPI;
import me.calrolix.standard2.networking.StandardEvent;
import me.calrolix.standard2.utilities.AbstractCompatActivity;
import me.calrolix.standard2.utilities.ActivationCodeResult;
import me.calrolix.standard2.utilities.DeepLinkParser;
import me.calrolix.standard2.utilities.FingerprintHelper;
import me.calrolix.standard2.utilities.InputName;
import me.calrolix.standard2.utilities.SharedPrefManager;
import me.calrolix.standard2.utilities.CalrolixStandardApp;
import me.calrolix.standard2.utilities.UserFlow;

/**
 * Listener for every activation screen. Each callback either calls the API or swaps fragments
 * through startNewFragment. topButtonPressed re-runs the last request for whichever of five
 * screens is on top.
 */
public class MainActivity extends AbstractCompatActivity
        implements SplashFragment.OnFragmentInteractionListener,
        InitialChoiceFragment.OnFragmentInteractionListener,
        CodeInputFragment.OnFragmentInteractionListener,
        CreateAccountFragment.OnFragmentInteractionListener,
        ExistingAccountFragment.OnFragmentInteractionListener,
        UpdateRequestFragment.OnFragmentInteractionListener,
        LoginFragment.OnFragmentInteractionListener,
        ForgotPasswordFragment.OnFragmentInteractionListener {

    /**
     * Set by checkFingerprintCompat. It stays false on devices below API 23, without a secure lock
     * screen or enrolled fingerprints, and when opened from home, because that path never runs the
     * check. It is passed to the account and login screens so they can offer fingerprint sign-in.
     */
    private boolean mCanUseFingerprintReader;
    /**
     * Cipher holder from a successful enrollment dialog, used by processPreferences to encrypt the
     * password after the next successful sign-in. It is cleared on pause, on back and when
     * fingerprint is turned off, so enrollment and sign-in must happen in the same visit.
     */
    private FingerprintManager.CryptoObject mCryptoObject;

    private ImageButton mPhoneButton;
    private ImageButton mBackButton;

    /**
     * Extra whose presence marks the launch as coming from a tapped push message.
     */
    private static final String FIREBASE_NOTIFICATION_KEY = "google.message_id";
    /**
     * String extra holding the assignment id sent with that push message.
     */
    private static final String FIREBASE_ASSIGNMENT_ID_KEY = "assignment_id";

    /**
     * Why processPreferences was reached, which picks the next screen. After sign-up it opens the
     * update-preferences screen. When the typed password was the reset token it opens
     * create-account in reset mode. Otherwise it takes the logged-in route.
     */
    enum PreferenceReason {
        CreatedAccount,
        ResetPassword,
        LoggingIn
    }

    /**
     * Token from a reset-password deep link or returned with the user. When non-empty,
     * CreateAccountFragment opens in reset mode and topButtonPressed retries passwordResetting
     * instead of passwordSubmitted.
     */
    private String mResetToken="";
    /**
     * Code from an activation deep link, or fetched as a deferred code on first install.
     * determineStartPoint sets it back to empty when it opens code input with it.
     */
    private String mDeepLinkActivationCode ="";
    /**
     * Code accepted by the server in handleActivationFeedback, sent later by createUser or
     * linkAssignment and cleared when either succeeds. If it is still non-empty at login, the
     * assignment still has to be linked.
     */
    private String mActivationCode ="";
    /**
     * True when the launching intent carried EXTRA_HOME_ACTIVATION_FLAG. The splash is then
     * skipped, back from code input finishes the activity, and a linked assignment returns
     * RESULT_OK instead of navigating. Saved and restored across recreation.
     */
    private boolean mActivationFromHome =false;
    private ResetAccountDialog mResetAccountDialog;

    // these two are for caching if a user goes + returns / resets
    private String mPhone;
    private String mPassword;

    /**
     * Status that handleFailure treats as an expired session: the user is logged out and routing
     * starts over from determineStartPoint.
     */
    public static final int HTTP_CODE_SESSION_EXPIRED=440;

    /**
     * Set when the forgot-password screen was opened from login. After popping back, the header
     * back handler shows both header buttons again and resets the flag.
     */
    private boolean resetFromLogin =false;

    /**
     * Request code matched in onRequestPermissionsResult for the USE_FINGERPRINT request.
     */
    public static final int PERMISSION_REQUEST_FINGERPRINT =0;

    /**
     * Reads the launch extras (push message, home flag, deep link) before building the UI, so
     * splashTimeout and determineStartPoint see them later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }

            //condition: push notification from user on assignment
            if( getIntent().getExtras().containsKey(FIREBASE_NOTIFICATION_KEY)){

                // Records the push-tap entry, then stores the parsed assignment id on the shared
                // app object.
                sharedApp().snapInfo(BaseEvent.DefaultLogTag.USER_ENTRY_FLOW, UserFlow.PUSH_NOTIFICATION_TAPPED);
                // The id is read as a string extra and parsed to a long; a message without one
                // routes to no assignment.
                String assignmentId = getIntent().getStringExtra(FIREBASE_ASSIGNMENT_ID_KEY);
                if (assignmentId != null) {
                    sharedApp().setNotifiedAssignmentId(Long.parseLong(assignmentId));
                }
            }

        }

        // prevent tapping the launcher icon from opening a new workflow instead of continuing the current one
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            // Finishing before setContentView leaves the running task's screens untouched, and
            // return skips all the setup below.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        mContainerID = R.id.welcomeFragment;


        if(getIntent().hasExtra("EXTRA_HOME_ACTIVATION_FLAG")) {
            // The hasExtra guard leaves the field false when the extra is absent. The default of
            // true applies only if the key exists without a boolean value.
            mActivationFromHome =getIntent().getBooleanExtra("EXTRA_HOME_ACTIVATION_FLAG", true);
        }

        if(getIntent().getData()!=null) {
            // Only two link kinds are kept: an activation code or a reset token, each in its own
            // field and consumed later by determineStartPoint. Any other result leaves both fields
            // empty.
            DeepLinkParser parser = new DeepLinkParser(getIntent().getData());
            DeepLinkParser.URLResultType result = parser.getResult();
            switch (result) {
                case ACTIVATION:
                    mDeepLinkActivationCode = parser.getValue();
                    sharedApp().snapInfo(BaseEvent.DefaultLogTag.USER_ENTRY_FLOW, UserFlow.DEEP_LINK_ACTIVATION_CODE);
                    break;
                case RESET_PASSWORD:
                    mResetToken = parser.getValue();
                    sharedApp().snapInfo(BaseEvent.DefaultLogTag.USER_ENTRY_FLOW, UserFlow.DEEP_LINK_RESET_PASSWORD);
                    break;
                default:

            }
        }

        mPhoneButton=(ImageButton)findViewById(R.id.phoneButton);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneModal();
            }
        });

        mBackButton = (ImageButton)findViewById(R.id.backButton) ;
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Code input opened from home has no earlier screen in this flow, so back leaves
                // the activity.
                if(getTopFragment() instanceof CodeInputFragment && mActivationFromHome){
                    finish();
                    return;
                }
                // The pop comes first so the getTopFragment checks below see the screen now
                // showing. Both header buttons are hidden, and only the cases below show them
                // again.
                mFragmentManager.popBackStack();
                toggleHeaderButtons(false);

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Going back onto the forgot-password screen shows only the phone button and keeps
                // back hidden.
                if(getTopFragment() instanceof ForgotPasswordFragment){
                    mPhoneButton.setVisibility(View.VISIBLE);
                }

                if(resetFromLogin){
                    toggleHeaderButtons(true);
                    resetFromLogin=false;
                }
            }
        });
        // Headers start hidden. The code-input, login and reset screens show them when they open.
        toggleHeaderButtons(false);

        // Coming from home skips the splash, the provider fetch and the fingerprint check, and
        // goes straight to code input. A recreated activity keeps the screens it restored.
        if(mActivationFromHome){
            if (savedInstanceState == null) {
                choiceStartNewClaim();
            }
        } else {
            if (savedInstanceState == null) {
                startNewFragment(SplashFragment.newInstance());
            }
            checkFingerprintCompat();
        }



    }

    /**
     * Runs after onCreate, so the saved value overrides the one just read from the intent. A
     * missing key reads as false.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mActivationFromHome = savedInstanceState.getBoolean("EXTRA_HOME_ACTIVATION_FLAG");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same key as the intent extra, so onRestoreInstanceState and onCreate agree on
        // the flag.
        outState.putBoolean("EXTRA_HOME_ACTIVATION_FLAG",mActivationFromHome);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dropping the crypto object here means a fingerprint enrollment does not survive leaving
        // the screen.
        clearCryptoObject();

        Fragment fragmentTop = this.getTopFragment();
        if(fragmentTop != null && fragmentTop instanceof SplashFragment) {
            //don't want this splash fragment coming back on the back stack
            this.finish();
        }


    }


    /**
     * Shows or hides the phone and back header buttons together. Hidden means INVISIBLE, so the
     * header keeps its layout space.
     */
    private void toggleHeaderButtons(boolean show){

        int shown = View.VISIBLE;

        if(!show) {
            shown =View.INVISIBLE;
        }

        mPhoneButton.setVisibility(shown);
        mBackButton.setVisibility(shown);


    }

    /**
     * Mirrors the header back button: code input opened from home finishes the activity. The
     * update-preferences screen can't be backed out of; back sends the app to the background
     * instead. Any other screen gets the default back handling. The crypto object is dropped in
     * every case except the early return.
     */
    @Override
    public void onBackPressed() {

        if(getTopFragment() instanceof CodeInputFragment && mActivationFromHome){
            finish();
            mFragmentManager.popBackStack();
            return;
        }

        // on the update request screen, back sends the app to the background
        if(getTopFragment() instanceof  UpdateRequestFragment){
            Intent intent = CalrolixStandardApp.moveAppToBackgroundIntent();
            startActivity(intent);
        } else {
            super.onBackPressed();
        }

        clearCryptoObject();
    }

    /**
     * Passes false for the initial-choice and splash screens and true for every other screen to
     * the inherited two-argument overload.
     */
    private void startNewFragment(Fragment fragment) {
        startNewFragment(fragment,(!(fragment instanceof InitialChoiceFragment) && !(fragment instanceof SplashFragment))?true:false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only the fingerprint request is handled here. On a grant the enrollment dialog opens; on
        // a denial or an unexpected result count the method returns without doing anything.
        switch (requestCode) {
            case PERMISSION_REQUEST_FINGERPRINT: {

                // Requires exactly one result but checks the permission itself again rather than
                // reading grantResults[0].
                if (grantResults.length != 1 ||
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                showFingerprintDialog();
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

    }

    /**
     * Resets the flag, then sets it only on API 23 or later when the lock screen is secure,
     * fingerprint hardware is present and at least one fingerprint is enrolled. All three must
     * hold.
     */
    private void checkFingerprintCompat() {
        mCanUseFingerprintReader = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
            KeyguardManager keyguardManager;
            keyguardManager = getSystemService(KeyguardManager.class);

            if (keyguardManager.isKeyguardSecure() &&
                    fingerprintManager.isHardwareDetected() &&
                    fingerprintManager.hasEnrolledFingerprints()) {
                mCanUseFingerprintReader = true;
            }
        }
    }

    /**
     * Either asks for USE_FINGERPRINT, leaving the dialog to onRequestPermissionsResult, or opens
     * the dialog right away when the permission is already granted.
     */
    private void checkFingerprintPermissions() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.USE_FINGERPRINT},
                    PERMISSION_REQUEST_FINGERPRINT);
            return;
        }

        showFingerprintDialog();
    }

    private void clearCryptoObject() {
        mCryptoObject =null;
    }

    /**
     * Enrollment dialog, opened with true, unlike the sign-in prompt, which passes false. If the
     * user authenticated, the crypto object is kept for processPreferences on dismissal. Otherwise
     * the screen's fingerprint toggle is turned back off.
     */
    private void showFingerprintDialog() {
        final FingerprintDialog dialog = new FingerprintDialog(this, true);
        hideKeyboard();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.isUserAuthenticated()) {
                    mCryptoObject = dialog.getCryptoObject();
                } else {
                    toggleFingerprintStatus(false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Sends the fingerprint outcome to whichever of the three screens offering the option is on
     * top. Any other top screen is left alone.
     */
    private void toggleFingerprintStatus(boolean fingerprintOn) {
        Fragment fragment = getTopFragment();

        if (fragment instanceof LoginFragment) {
            ((LoginFragment) fragment).fingerprintPermissionFeedback(fingerprintOn);
        } else if (fragment instanceof ExistingAccountFragment) {
            ((ExistingAccountFragment) fragment).fingerprintPermissionFeedback(fingerprintOn);
        } else if (fragment instanceof CreateAccountFragment) {
            ((CreateAccountFragment)fragment).fingerprintPermissionFeedback(fingerprintOn);
        }

    }

    /**
     * Always pushes the initial-choice screen first, so it sits beneath any deep-link screen. A
     * pending activation code then opens code input. Otherwise a pending reset token opens
     * create-account in reset mode with the stored phone number. With neither, the initial-choice
     * screen stays. handleFailure also calls this after a session expires.
     */
    private void determineStartPoint() {

        //destination depends on whether or not we came from Deep Link
        String phoneNum = SharedPrefManager.getPrefsPhoneNumber();

        startNewFragment(InitialChoiceFragment.newInstance());
        Log.d(TAG, "determineStartPoint, code: " + mDeepLinkActivationCode);
        if(!mDeepLinkActivationCode.isEmpty()){
            CodeInputFragment fragment = CodeInputFragment.newInstance(mDeepLinkActivationCode);
            mDeepLinkActivationCode = "";  //prevent sticky reuse
            startNewFragment(fragment);
        } else if(!mResetToken.isEmpty()) {

            startNewFragment(CreateAccountFragment.newInstance("", phoneNum, mResetToken,mCanUseFingerprintReader));
        }
    }

    /**
     * Re-entered after each asynchronous step. Example: fresh install with no provider goes
     * splashTimeout, getProvider, splashTimeout, getUserActivationCodeIfAny, splashTimeout,
     * finishSplash. Later launches with a provider already set go straight to finishSplash.
     */
    @Override
    public void splashTimeout() {


        if (sharedApp().getProvider() == null) {
            getProvider();
        } else {
            if(SharedPrefManager.getFirstTimeFreshInstall()) {
                //No loading dialog is shown; this runs in the background.
                SharedPrefManager.setFirstTimeFreshInstall(false);
                getUserActivationCodeIfAny();
            } else {
                finishSplash();
            }
        }
    }

    /**
     * All three outcomes log FOUND, NOT_FOUND or ERROR and re-enter splashTimeout, so the splash
     * moves on whatever the network does.
     */
    private void getUserActivationCodeIfAny(){

        sharedApp().getAPI().getUserActivationCode(new CalrolixAPI.Callback<ActivationCode>() {
            @Override
            public void onSuccess(ActivationCode activationCode, int statusCode) {

                // A code from the link that started the app is kept; the fetched one only fills in.
                if (mDeepLinkActivationCode.isEmpty()) {
                    mDeepLinkActivationCode = activationCode.getActivationCode();
                }
                // Counts as NOT_FOUND whenever the fetched code is empty, even if a deep-link code
                // is already pending.
                ActivationCodeResult result = activationCode.getActivationCode().isEmpty() ? ActivationCodeResult.NOT_FOUND : ActivationCodeResult.FOUND;
                sharedApp().snapInfo(StandardEvent.StandardLogTag.DEFERRED_ACTIVATION_CODE_FETCH, result);
                splashTimeout();
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                sharedApp().snapInfo(StandardEvent.StandardLogTag.DEFERRED_ACTIVATION_CODE_FETCH,ActivationCodeResult.NOT_FOUND);
                splashTimeout();
            }

            @Override
            public void onError(String error) {
                sharedApp().snapInfo(StandardEvent.StandardLogTag.DEFERRED_ACTIVATION_CODE_FETCH,ActivationCodeResult.ERROR);
                splashTimeout();
            }
        });

    }

    /**
     * Ends the splash phase. A stored user with a non-empty auth token goes straight to
     * HomeActivity; anyone else goes through determineStartPoint. The Firebase token is stored on
     * the app object first on both routes.
     */
    private void finishSplash(){
        dismissLoadingDialog();

        CustomerUser currentUser = sharedApp().getLoggedInUser();

        String firebaseToken = FirebaseInstanceId.getInstance().getToken();
        ((CalrolixStandardApp) getApplication()).setFirebaseToken(firebaseToken);

        if(currentUser != null && !currentUser.authentication_token.isEmpty()) {
            pushToAllClaimsList();
        } else {
            determineStartPoint();
        }

    }


    /**
     * Used by both the login and existing-account forgot links. Only the login route sets
     * resetFromLogin.
     */
    private void transitionToResetPassword(String phone){

        Fragment resetFragment = ForgotPasswordFragment.newInstance(phone);
        startNewFragment(resetFragment);
        toggleHeaderButtons(true);
    }



    ////// CODE INPUT  /////////
    @Override
    public void submitCode(final String code) {

        // handleActivationFeedback dismisses this dialog only when the code is rejected.
        showLoadingDialog();

        ((CalrolixStandardApp) getApplication()).getAPI().checkActivationCode(code, new CalrolixAPI.Callback<ActivationCodeResponse>() {
            @Override
            public void onSuccess(ActivationCodeResponse activationCodeResponse, int statusCode) {
                handleActivationFeedback(true, code, activationCodeResponse);
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                // A server failure and a network error both count as an invalid code, so no
                // network alert is shown.
                handleActivationFeedback(false, code,null);
            }

            @Override
            public void onError(String error) {
                handleActivationFeedback(false, code,null);
            }
        });
    }

    @Override
    public void codeInputStarted() {
        toggleHeaderButtons(true);
    }

    /**
     * Routes a checked code. For a logged-in user, the code is linked at once only if it belongs
     * to an existing account with the same phone. For a logged-out user, an existing account opens
     * the existing-account screen; otherwise create-account opens prefilled with the name and
     * phone. Every other case, such as a valid code for another phone or a new account while
     * logged in, shows the invalid-code text.
     */
    private void handleActivationFeedback(boolean isValid, String code, ActivationCodeResponse response){
        boolean alert = true;

        if(isValid){

            // Kept so createUser or linkAssignment can send it in a later step.
            mActivationCode = code;
            CustomerUser currentUser = sharedApp().getLoggedInUser();

            if(currentUser != null) {

                // The phone comparison ignores case and checks against the account the code
                // belongs to.
                if (response.accountExists && currentUser.phone.equalsIgnoreCase(response.phoneNumber)) {
                    linkAndPushToVin();
                    alert=false;
                }
            } else {

                if (response.accountExists) {

                    boolean fingerprintPref = checkForFingerprintPreference();

                    Fragment existingFragment = ExistingAccountFragment.newInstance(response.phoneNumber, mCanUseFingerprintReader, fingerprintPref);
                    startNewFragment(existingFragment);
                } else {
                    Fragment newFragment = CreateAccountFragment.newInstance(response.firstName, response.phoneNumber, "", mCanUseFingerprintReader);
                    startNewFragment(newFragment);
                }
                alert=false;

            }
        }

        if(alert) {
            dismissLoadingDialog();
            Fragment fragment = getTopFragment();

            // The error text can only be shown on code input; any other top screen just logs.
            if(fragment instanceof CodeInputFragment) {
                ((CodeInputFragment) fragment).showInvalidCodeText();
            } else {
                Log.e(TAG,"unexpected fragment");
            }

            sharedApp().snapInfo(BaseEvent.DefaultLogTag.VALIDATION_WARNING, InputName.CODE_ENTRY);
        }
    }

    /// END CODE INPUT  ///

    ///////CREATE ACCOUNT  /////////
    @Override
    public void passwordSubmitted(final String phone, final String password){
        // Caches phone and password so topButtonPressed can resend them. The password is sent both
        // as password and as confirmation, together with the pending activation code.
        showLoadingDialog();
        mPhone=phone;
        mPassword=password;

        ((CalrolixStandardApp) getApplication()).getAPI().createUser(this.mPhone ,this.mPassword,this.mPassword,mActivationCode, new CalrolixAPI.Callback<CustomerUser>() {
            @Override
            public void onSuccess(CustomerUser customerUser, int statusCode) {
                mActivationCode="";  // code has been used
                sharedApp().setCurrentAssignment(customerUser.assignment);
                processPreferences(customerUser, phone, password ,PreferenceReason.CreatedAccount);
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                handleFailure(statusCode,errorResponse);
                sharedApp().snapInfo(BaseEvent.DefaultLogTag.VALIDATION_WARNING, InputName.NEW_ACTIVATION_PASSWORD);
            }

            @Override
            public void onError(String error) {
                showNetworkAlert();
            }
        });

    }

    /**
     * The reset token acts as the login password. The returned auth token and the same reset token
     * then authorize the new password. Success runs processPreferences with LoggingIn, which
     * clears the token.
     */
    @Override
    public void passwordResetting(final String phone, final String password) {

        showLoadingDialog();
        mPhone = phone;
        mPassword=password;

        // log in with the reset token, then change the password
        ((CalrolixStandardApp) getApplication()).getAPI().loginUser(mPhone, mResetToken, new CalrolixAPI.Callback<CustomerUser>() {
            @Override
            public void onSuccess(final CustomerUser customerUser, int statusCode) {
                ((CalrolixStandardApp) getApplication()).getAPI().changePassword(customerUser.authentication_token, mResetToken, password, new CalrolixAPI.Callback<Void>() {

                    @Override
                    public void onSuccess(Void result, int statusCode) {
                        processPreferences(customerUser, phone, password ,PreferenceReason.LoggingIn);
                    }


                    @Override
                    public void onFailure(int statusCode, String errorResponse) {
                        handleFailure(statusCode, errorResponse);
                    }

                    @Override
                    public void onError(String error) {
                        showNetworkAlert();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                handleFailure(statusCode, errorResponse);
            }

            @Override
            public void onError(String error) {
                showNetworkAlert();
            }
        });

    }

    /**
     * Fingerprint sign-in counts as enabled exactly when an encrypted password is stored; empty
     * means off.
     */
    private boolean checkForFingerprintPreference() {

        return !SharedPrefManager.getPrefsFingerprintPassword().isEmpty();
    }

    @Override
    public void createAccountFingerprintAction(boolean fingerprint) {
        toggledFingerprintAction(fingerprint);
    }

    @Override
    public void termsOfServiceClicked() {
        showTermsAndService();
    }

    /**
     * Turning on starts the permission and enrollment path. Turning off drops the pending crypto
     * object and empties the stored encrypted password.
     */
    private void toggledFingerprintAction(boolean turnedOn){

        if (turnedOn) {
            checkFingerprintPermissions();
        } else {
            clearCryptoObject();
            SharedPrefManager.setPrefsFingerprintPassword("");
        }

    }

    /**
     * Shared success path for sign-up, login and reset. It stores the user on the app object and
     * remembers the phone for the login screen. If a fingerprint was enrolled during this visit,
     * it replaces the stored encrypted password; an empty encryption result stores empty, which
     * turns fingerprint sign-in off.
     */
    private void processPreferences(CustomerUser customerUser, String phone, String password ,PreferenceReason reason) {
        sharedApp().setCustomerUser(customerUser);

        if(reason == PreferenceReason.CreatedAccount){
            sharedApp().snapInfo(StandardEvent.StandardLogTag.CREATE_ACCOUNT_SUCCESSFUL, UserFlow.NEW_INSPECTION);
        }

        SharedPrefManager.setPrefsRememberLogin(phone);

        if(mCryptoObject != null) {
            String encrypted = FingerprintHelper.encryptPayload(mCryptoObject, password);

            if (!encrypted.isEmpty()) {
                SharedPrefManager.setPrefsFingerprintPassword(encrypted);
            } else {
                SharedPrefManager.setPrefsFingerprintPassword("");
            }
        }

        switch (reason){
            case CreatedAccount:
                navigateToUpdatePreferences();
                break;
            case ResetPassword:
                // The token comes back with the user. Create-account then opens in reset mode so a
                // new password can be chosen, and its retry goes through passwordResetting.
                mResetToken = customerUser.reset_password_token;
                Fragment fragment = CreateAccountFragment.newInstance("",phone,mResetToken,mCanUseFingerprintReader);
                startNewFragment(fragment);
                break;
            case LoggingIn:
                mResetToken = "";
                navigateToLoggedIn();
                break;
        }

    }

    /**
     * Overrides the base handler. A 440 logs the user out and restarts routing, including any
     * pending deep link. An invalid-credentials status swaps the server message for the localized
     * login error. Every other status reaches the base handler unchanged.
     */
    @Override
    protected void handleFailure(int statusCode, String errorResponse){

        if(statusCode==HTTP_CODE_SESSION_EXPIRED){
            //token has expired between usages of an app
            sharedApp().logOutUser();
            determineStartPoint();
        } else {
            errorResponse = statusCode == StandardAPI.HTTP_CODE_INVALID_CREDENTIALS ? getResources().getString(R.string.login_label_mainError) : errorResponse;
            super.handleFailure(statusCode, errorResponse);

        }

    }
    /////  END CREATE ACCOUNT  ////

    ////// USER UPDATE PREFERENCES //
    private void navigateToUpdatePreferences(){
        // Headers are hidden here, and onBackPressed sends the app to the background while this
        // screen is on top.
        Fragment fragment = UpdateRequestFragment.newInstance();
        startNewFragment(fragment);
        toggleHeaderButtons(false);
    }

    /**
     * Both answers on the update screen lead here. The home flag is forwarded under the same extra
     * key.
     */
    private void navigateAfterAccountCreation(){
        Intent intent = new Intent(this, VinActivity.class);
        intent.putExtra("EXTRA_HOME_ACTIVATION_FLAG", mActivationFromHome);
        startActivity(intent);
    }

    @Override
    public void declinedUpdates() {
        navigateAfterAccountCreation();
    }

    @Override
    public void approvedUpdates() {
        // Saves the push preference for the logged-in user and also sets it on the in-memory user
        // object.
        SharedPrefManager.setPrefsPushPrefs(sharedApp().getLoggedInUser(), true);
        sharedApp().getLoggedInUser().send_push_notification=true;

        navigateAfterAccountCreation();
    }
    ////// USER UPDATE PREFERENCES //


    ///// LOGIN   ///////
    private void loginUser(final String phoneNumber, final String password) {
        // Caches the credentials for topButtonPressed. A success with a user goes to
        // processPreferences; a null user only dismisses the dialog.
        showLoadingDialog();
        mPhone = phoneNumber;
        mPassword = password;

        ((CalrolixStandardApp)getApplication()).getAPI().loginUser(phoneNumber, password, new CalrolixAPI.Callback<CustomerUser>() {

            @Override
            public void onSuccess(CustomerUser user, int statusCode) {

                if(user != null) {
                    // logging in with the reset token means the password still has to be reset
                    PreferenceReason reason = password.equals(user.reset_password_token) ? PreferenceReason.ResetPassword : PreferenceReason.LoggingIn;
                    processPreferences(user, phoneNumber, password ,reason);
                }  else {
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                handleFailure(statusCode,errorResponse);
                sharedApp().snapInfo(BaseEvent.DefaultLogTag.VALIDATION_WARNING, InputName.LOGIN);
            }

            @Override
            public void onError(String error) {
                showNetworkAlert();
            }
        });
    }

    /**
     * A code that was accepted but not yet linked is linked now; otherwise the user goes to the
     * claims list.
     */
    private void navigateToLoggedIn(){

        if(mActivationCode.isEmpty()){
            pushToAllClaimsList();
        } else {
            linkAndPushToVin();
        }
    }

    /**
     * The new-task and clear-task flags empty the back stack, so back cannot return to the
     * activation screens. The current assignment is reset before the launch.
     */
    private void pushToAllClaimsList(){
        Intent intent = new Intent(this,HomeActivity.class);
        intent.putExtra("EXTRA_HOME_LOGIN_LAUNCH", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        sharedApp().setCurrentAssignment(null);
        startActivity(intent);
    }

    /**
     * Links the pending code to the logged-in user's account. When opened from home, the activity
     * reports RESULT_OK and closes. Otherwise an assignment needing photos goes to its screen
     * through determineDestination, and anything else goes to the claims list.
     */
    private void linkAndPushToVin(){

        String authToken = sharedApp().getLoggedInUser().authentication_token;

        sharedApp().getAPI().linkAssignment(authToken, mActivationCode, new CalrolixAPI.Callback<Assignment>() {
            @Override
            public void onSuccess(Assignment assignment, int statusCode) {
                mActivationCode="";
                sharedApp().setCurrentAssignment(assignment);

                if (mActivationFromHome) {
                    Intent result = new Intent();
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
                else {
                    boolean needsPhotos = assignment.getActionStatus() == Assignment.AssignmentActionStatus.PHOTO_NEEDED;

                    if(needsPhotos) {
                        determineDestination(assignment);
                    } else {
                        pushToAllClaimsList();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                handleFailure(statusCode,errorResponse);
            }
            @Override
            public void onError(String error) {
                showNetworkAlert();
            }
        });
    }

    /**
     * SUBMIT_VIN opens VinActivity. SUBMIT_PHOTOS opens PhotoSetActivity with the assignment as an
     * extra. Any other status falls back to the claims list. The assignment is set on the app
     * object before routing.
     */
    private void determineDestination(Assignment assignment) {
        sharedApp().setCurrentAssignment(assignment);
        Assignment.AssignmentStatusCode statusCode = assignment.getStatusCode();
        switch (statusCode) {
            case SUBMIT_VIN: {
                Intent intent = new Intent(this, VinActivity.class);
                intent.putExtra("EXTRA_HOME_ACTIVATION_FLAG", mActivationFromHome);
                startActivity(intent);
                break;
            }
            case SUBMIT_PHOTOS: {
                Intent intent = new Intent(this, PhotoSetActivity.class);
                intent.putExtra("photo_set_activity_assignment", assignment);
                intent.putExtra("EXTRA_HOME_ACTIVATION_FLAG", mActivationFromHome);
                startActivity(intent);
                break;
            }
            default:
                pushToAllClaimsList();
                break;
        }
    }

    @Override
    public void loginTappedForgot(String phone) {
        resetFromLogin = true;
        transitionToResetPassword(phone);
    }

    @Override
    public void loginSubmit(String phone, String password) {
        loginUser(phone, password);
    }

    @Override
    public void loginFingerprintAction(boolean turnedOn) {
        toggledFingerprintAction(turnedOn);
    }


    @Override
    public void loginPromptFingerprint() {
        promptForFingerprint();
    }

    /**
     * Sign-in prompt, with the dialog opened with false. It returns at once when no encrypted
     * password is stored. After authentication it decrypts the stored password and logs in with
     * the phone remembered by processPreferences.
     */
    private void promptForFingerprint() {
        if(!checkForFingerprintPreference()) {
            return;
        }

        final FingerprintDialog dialog = new FingerprintDialog(this, false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Without a crypto object (the stored key is gone) the password cannot be read.
                if(dialog.isUserAuthenticated() && dialog.getCryptoObject() != null) {
                    String login = SharedPrefManager.getPrefsRememberLogin();
                    String encrypted = SharedPrefManager.getPrefsFingerprintPassword();
                    String password = FingerprintHelper.decryptPayload(dialog.getCryptoObject(), encrypted);

                    loginUser(login, password);
                } else {
                    // A failed or cancelled prompt turns the top screen's fingerprint toggle off.
                    toggleFingerprintStatus(false);
                }
            }
        });

        dialog.show();
    }
    /// END LOGIN   ////

    //// EXISTING ACCOUNT   /////

    //transitioned from code-screen
    @Override
    public void existingUserTappedForgot(final String phone) {


        // Unlike the login route, this leaves resetFromLogin false.
        transitionToResetPassword(phone);
    }

    @Override
    public void existingUserTappedLogin(String phone, String password) {
        loginUser(phone, password);
    }

    @Override
    public void existingUserFingerprintAction(boolean turnedOn) {
        toggledFingerprintAction(turnedOn);
    }

    @Override
    public void existingUserPromptForFingerprint(){
        promptForFingerprint();
    }
    //// END EXISTING ACCOUNT   /////

    //////  PASSWORD RESETS   ///
    @Override
    public void resetPasswordSubmitPhone(final String phone) {

        // Kept in a field so the dismiss listener can read the user's decision.
        mResetAccountDialog = new ResetAccountDialog(this, R.style.OverlayDialogStyle, phone, getApplication());

        final String phoneNum = phone;
        mResetAccountDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a confirmed decision sends the request. Cancelling leaves the
                // forgot-password screen as it was.
                boolean result = mResetAccountDialog.getUserDecision();

                if(result) {
                    showLoadingDialog();
                    // The forgot-password screen stays on top until the request succeeds, so a
                    // network error's retry (topButtonPressed) sends the reset request again.
                    requestReset(phoneNum);
                }
            }
        });

        mResetAccountDialog.show();
    }

    /**
     * Saves the phone in preferences first, because determineStartPoint passes that stored number
     * to create-account when a reset token arrives by deep link.
     */
    private void requestReset(String phone){


        SharedPrefManager.setPrefsPhoneNumber(phone);
        mPhone = phone;

        ((CalrolixStandardApp)getApplication()).getAPI().requestResetPassword(mPhone, new CalrolixAPI.Callback<Void>() {
            @Override
            public void onSuccess(Void result, int statusCode) {
                dismissLoadingDialog();
                // Removes three entries: the forgot-password screen and the two before it.
                mFragmentManager.popBackStack();
                mFragmentManager.popBackStack();
                mFragmentManager.popBackStack();
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                handleFailure(statusCode,errorResponse);
            }

            @Override
            public void onError(String error) {
                showNetworkAlert();
            }
        });

    }

    ///// END PASSWORD RESETS   ///


    /// INITIAL FRAGMENT HANDLING       ////

    @Override
    public void choiceStartNewClaim() {

        Fragment codeFragment = CodeInputFragment.newInstance("");
        startNewFragment(codeFragment);
        toggleHeaderButtons(true);
    }

    @Override
    public void choiceExistingAccount() {

        // Prefills the remembered phone and passes both the fingerprint capability and whether an
        // encrypted password is stored.
        String login = SharedPrefManager.getPrefsRememberLogin();
        boolean fingerprintPref = checkForFingerprintPreference();
        Fragment loginFragment = LoginFragment.newInstance(login,mCanUseFingerprintReader, fingerprintPref);
        startNewFragment(loginFragment);
        toggleHeaderButtons(true);

    }

    /**
     * Whenever the initial-choice screen resumes, the header buttons are hidden.
     */
    @Override
    public void onInitialResumed() {
        toggleHeaderButtons(false);
    }

    /**
     * Shows the loading dialog that finishSplash dismisses. Success stores the provider and
     * re-enters splashTimeout, which then skips this fetch. A network error uses the alert without
     * a bottom button, and topButtonPressed calls this again while the splash is on top.
     */
    private void getProvider() {

        showLoadingDialog();

        ((CalrolixStandardApp)getApplication()).getAPI().getStandardProvider(new CalrolixAPI.Callback<Provider>() {

                                                                                 @Override
                                                                                 public void onSuccess(Provider provider, int statusCode) {
                                                                                     Log.d(TAG, "Provider: " + provider.printContents());
                                                                                     Log.d(TAG, "Provider JSON: " + new Gson().toJson(provider));
                                                                                     sharedApp().setProvider(provider);
                                                                                     splashTimeout();
                                                                                 }

                                                                                 @Override
                                                                                 public void onFailure(int statusCode, String errorResponse) {
                                                                                     handleFailure(statusCode,errorResponse);
                                                                                 }

                                                                                 @Override
                                                                                 public void onError(String error) {

                                                                                     showNetworkAlertNoBottom();
                                                                                 }
                                                                             }
        );

    }


    /**
     * Resends the last request for the screen on top, using the cached mPhone and mPassword.
     * Create-account chooses reset or sign-up by whether a reset token is pending.
     * Existing-account and login retry the login, forgot-password retries the reset request, and
     * the splash fetches the provider again. Any other screen does nothing.
     */
    @Override
    public void topButtonPressed() {

        if(getTopFragment() instanceof  CreateAccountFragment){
           if(!mResetToken.isEmpty()){
               passwordResetting(mPhone, mPassword);
           } else {
               passwordSubmitted(mPhone, mPassword);
           }
        } else if(getTopFragment() instanceof ExistingAccountFragment) {
            loginUser(mPhone, mPassword);
        } else if(getTopFragment() instanceof ForgotPasswordFragment) {
            requestReset(mPhone);
        } else if(getTopFragment() instanceof LoginFragment){
            loginUser(mPhone, mPassword);
        } else if (getTopFragment() instanceof SplashFragment) {
            getProvider();
        }

    }


}
