/*
 * Shows the password step for a returning user and hands every user action to the host activity
 * through OnFragmentInteractionListener. newInstance packs the phone number and two fingerprint
 * flags into arguments, and onCreate unpacks them. onViewCreated then wires the views, listeners
 * and fonts and asks the host to prompt for a fingerprint. The login button stays disabled until
 * the password field holds at least one character. The host can push a fingerprint permission
 * result back through fingerprintPermissionFeedback, and failure messages are routed into the
 * sub-header through the FailureBaseFragment hooks.
 */
package me.calrolix.standard2.fragments.activation;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.Constants;
import me.calrolix.standard2.utilities.FailureBaseFragment;
import me.calrolix.standard2.utilities.SnapCallbacks;

public class ExistingAccountFragment extends FailureBaseFragment {
    private static String TAG = "ExistingAccountFragment";

    private OnFragmentInteractionListener mListener;

    private static final String ARG_PHONE_NUMBER = "PhoneNumberParam";
    private static final String ARG_CAN_USE_FINGERPRINT_READER = "ExistingAccountFingerprints";
    private static final String ARG_ENABLE_FINGERPRINT_SWITCH = "ExistingAccountEnableFingerprint";

    private String mPhoneNumber;
    private boolean mCanUseFingerprintReader;
    private boolean mEnableFingerprintSwitch;

    private TextView mHeaderText;
    private TextView mSubHeaderText;
    private TextView mSubHeaderSubText;

    private Button mShowPasswordButton;
    private Button mForgotPasswordButton;
    private Button mLoginButton;
    private Button mClearPasswordButton;

    private SwitchCompat mFingerSwitch;

    private EditText mPassword;

    /**
     * Stores the values as arguments rather than fields, so onCreate reads them back the same way
     * whether the fragment is new or recreated by the framework.
     */
    public static ExistingAccountFragment newInstance(String phoneNumber, boolean
            canUseFingerprint, boolean enableSwitch) {
        ExistingAccountFragment fragment = new ExistingAccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putBoolean(ARG_CAN_USE_FINGERPRINT_READER, canUseFingerprint);
        args.putBoolean(ARG_ENABLE_FINGERPRINT_SWITCH, enableSwitch);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the phone number stays null and both flags stay false, which later
        // hides the fingerprint switch.
        if (getArguments() != null) {
            mPhoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
            mCanUseFingerprintReader = getArguments().getBoolean(ARG_CAN_USE_FINGERPRINT_READER);
            mEnableFingerprintSwitch = getArguments().getBoolean(ARG_ENABLE_FINGERPRINT_SWITCH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_existing_account, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPassword = (EditText) view.findViewById(R.id.existingAccountPassword);
        mFingerSwitch = (SwitchCompat) view.findViewById(R.id.existingAccountFingerSwitch);

        // The initial state is set before the listener is attached, so applying it does not report
        // a fingerprint action to the host; later changes, including those from
        // fingerprintPermissionFeedback, do.
        mFingerSwitch.setChecked(mEnableFingerprintSwitch);
        mFingerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mListener.existingUserFingerprintAction(isChecked);
            }
        });

        mHeaderText = (TextView) view.findViewById(R.id.existingAccountHeader);
        mSubHeaderText = (TextView) view.findViewById(R.id.existingAccountSubHeader);
        mSubHeaderSubText = (TextView) view.findViewById(R.id.existingAccountSubHeaderSubText);

        mShowPasswordButton = (Button) view.findViewById(R.id.existingShowPasswordButton);
        mForgotPasswordButton = (Button) view.findViewById(R.id.existingForgotButton);

        mLoginButton = (Button) view.findViewById(R.id.existingLoginButton);

        mClearPasswordButton = (Button) view.findViewById(R.id.existingAccountClearPasswordButton);

        sharedApp().showKeyboard(mPassword);
        setInputFields();
        setupButtons();
        setTypefaces();

        // The switch is hidden below API 23 or when the reader cannot be used, so API 26 with the
        // flag false still hides it; INVISIBLE rather than GONE keeps its space in the layout.
        if (Build.VERSION.SDK_INT < 23 || !mCanUseFingerprintReader) {
            mFingerSwitch.setVisibility(View.INVISIBLE);
        }

        // Called on every view creation, whether or not the switch is visible.
        mListener.existingUserPromptForFingerprint();
    }

    private void setTypefaces() {
        mHeaderText.setTypeface(mLightQuicksand);

        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(
                mSubHeaderText,
                mLoginButton)
        ), mBoldQuicksand);

        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(
                mSubHeaderSubText,
                mPassword,
                mShowPasswordButton,
                mFingerSwitch,
                mForgotPasswordButton)
        ), mRegularQuicksand);
    }

    private void setInputFields() {

        // LengthFilter caps the field at Constants.PASSWORD_LENGTH_MAX_PUBLIC characters and
        // truncates longer pasted text.
        mPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.PASSWORD_LENGTH_MAX_PUBLIC)});

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Runs after every edit, including the clear button setting empty text, so the login
            // button follows the current length.
            @Override
            public void afterTextChanged(Editable s) {
                checkSubmissionEnable();
            }
        });

        mPassword.requestFocus();
    }

    private void setupButtons() {
        mShowPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The regular typeface is reapplied to both views after the helper runs, so they
                // keep the font set in setTypefaces.
                SnapCallbacks.showOrHideTextField(mShowPasswordButton, mPassword, getContext());
                mShowPasswordButton.setTypeface(mRegularQuicksand);
                mPassword.setTypeface(mRegularQuicksand);
            }
        });

        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.existingUserTappedForgot(mPhoneNumber);
            }
        });

        // Disabled here because the field starts empty; checkSubmissionEnable turns it on once a
        // character is typed.
        mLoginButton.setEnabled(false);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.existingUserTappedLogin(mPhoneNumber, mPassword.getText().toString());
            }
        });

        mClearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPassword.setText("");
            }
        });
    }

    /**
     * Any non-empty password enables login: typing "a" gives length 1 and enables it, and clearing
     * back to "" gives 0 and disables it.
     */
    private void checkSubmissionEnable() {
        if (mPassword.getText().toString().length() >= 1) {
            mLoginButton.setEnabled(true);
        } else {
            mLoginButton.setEnabled(false);
        }
    }

    /**
     * Changing the checked state here fires the switch listener set in onViewCreated, so the host
     * receives existingUserFingerprintAction with the new value; setting the same state again
     * fires nothing. Needs the view to exist, since mFingerSwitch is only assigned in
     * onViewCreated.
     */
    public void fingerprintPermissionFeedback(boolean permitted) {
        mFingerSwitch.setChecked(permitted);
    }

    /**
     * Every callback in this fragment goes through mListener, so a host that does not implement
     * the interface fails here at attach time instead of at the first tap.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void existingUserTappedLogin(String phoneNumber, String password);
        void existingUserTappedForgot(String phoneNumber);
        void existingUserFingerprintAction(boolean turnOn);
        void existingUserPromptForFingerprint();
    }

    /**
     * Directs failure messages from FailureBaseFragment into the sub-header text view.
     */
    @Override
    protected void specifyFailureView() {
        mFailureView = mSubHeaderText;
    }

    /**
     * Hides the sub-header sub-text while a failure shows, and afterShowingFailure restores it, so
     * the failure text in the sub-header appears without the sub-text under it.
     */
    @Override
    protected void beforeShowingFailure() {
        mSubHeaderSubText.setVisibility(View.GONE);
    }

    @Override
    protected void afterShowingFailure() {
        mSubHeaderSubText.setVisibility(View.VISIBLE);
    }
}
