/*
 * Asks for a password either to create an account or to reset one, and picks the mode from whether
 * newInstance got a reset token. Name, phone number and fingerprint flag travel through the
 * fragment arguments into onCreate, and onViewCreated builds the header text from them, wires the
 * listeners, then changes the wording for reset mode. A text watcher enables the next button once
 * the password reaches Constants.PASSWORD_LENGTH_MIN and, in create mode, also shows the
 * terms-and-conditions row. Submitting hides the keyboard and passes phone and password to the
 * host activity through passwordSubmitted or passwordResetting; the fingerprint switch and the
 * terms row report to the same listener.
 */
package me.calrolix.standard2.fragments.activation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;
import me.calrolix.standard2.utilities.Constants;
import me.calrolix.standard2.utilities.SnapCallbacks;

public class CreateAccountFragment extends BaseFragment
{
    //region Private constants
    private final static String TAG = "CreateAccountFragment";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_NAME = "FirstNameParam";
    private static final String ARG_PHONE_NUMBER = "PhoneNumberParam";
    private static final String ARG_RESET_TOKEN  = "ResetTokenParam";
    private static final String ARG_FINGERPRINT_SWITCH = "FingerprintSwitchParam";
    //endregion

    //region Layout declaration
    // UI references
    private TextView mHeader, mSubHeader, mSubTextHeader2;
    private EditText mPasswordInput;
    private Button mShowPasswordButton, mNextButton;
    private SwitchCompat mSwitch;
    private LinearLayout mTermsAndConditionsLayout;
    //endregion

    //region Input Parameters
    // Parameters
    private String mFullName;
    /**
     * Kept unformatted: it is formatted only for display and passed raw to the listener.
     */
    private String mPhoneNumber;
    //endregion

    private enum EntryReason {
        CreatingAccount, ResettingAccount
    };
    /**
     * Set once in onCreate from the reset token; every branch below that depends on the mode reads
     * it.
     */
    private EntryReason mEntryReason;

    /**
     * When false, the fingerprint switch is hidden and gets no listener.
     */
    private boolean mEnableFingerprint;
    private OnFragmentInteractionListener mListener;


    public static CreateAccountFragment newInstance(String fullName, String phoneNumber, String resetToken, boolean enableFingerprint) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, fullName);
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putBoolean(ARG_FINGERPRINT_SWITCH, enableFingerprint);
        // A null token is stored as "", so onCreate can test it with isEmpty. Only whether a token
        // is present matters; its content is not kept.
        if (resetToken != null) {
            args.putString(ARG_RESET_TOKEN, resetToken);
            Log.d(TAG, "ResetToken!");
            Log.d(TAG, "Phone: " + phoneNumber);
        } else
            args.putString(ARG_RESET_TOKEN, "");
        fragment.setArguments(args);
        return fragment;
    }

    public CreateAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFullName = getArguments().getString(ARG_NAME);
            mPhoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
            String resetToken = getArguments().getString(ARG_RESET_TOKEN);
            mEnableFingerprint = getArguments().getBoolean(ARG_FINGERPRINT_SWITCH);
            // For example, newInstance(name, phone, null, flag) stores "", which gives
            // CreatingAccount, while any non-empty token gives ResettingAccount.
            if (resetToken.isEmpty()) {
                mEntryReason = EntryReason.CreatingAccount;
            } else {
                mEntryReason = EntryReason.ResettingAccount;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_account, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeader = (TextView) view.findViewById(R.id.createAccountHeader);
        mSubHeader = (TextView) view.findViewById(R.id.createAccountSubHeader);
        mSubTextHeader2 = (TextView) view.findViewById(R.id.createAccountSubHeader2);

        mShowPasswordButton = (Button) view.findViewById(R.id.createAccountShowPassButton);
        mPasswordInput = (EditText) view.findViewById(R.id.passwordInput);
        mSwitch = (SwitchCompat) view.findViewById(R.id.fingerPrintAccountSwitch);
        mNextButton = (Button) view.findViewById(R.id.nextButtonCreateAccount);

        String phone = SnapCallbacks.formatToPhone(mPhoneNumber);
        mSubTextHeader2.setText(mSubTextHeader2.getText().toString() + " " + phone);

        // Caps input at Constants.PASSWORD_LENGTH_MAX; the minimum is checked separately in
        // checkSubmissionAvailability.
        InputFilter lengthFilter = new InputFilter.LengthFilter(Constants.PASSWORD_LENGTH_MAX);
        mPasswordInput.setFilters(new InputFilter[] { lengthFilter });

        mNextButton.setEnabled(false);
        mHeader.setText(String.format(getString(R.string.login_password_label_newInstruction), mFullName));
        // Replaces the text appended to this view just above; in reset mode, setLayoutContent
        // replaces it again.
        mSubTextHeader2.setText(String.format(getString(R.string.login_password_label_formatted), SnapCallbacks.formatToPhone(mPhoneNumber)));

        setListeners();
        setTypefaces();
        // Runs after the header texts are set, so the reset wording overwrites them.
        setLayoutContent();

        // Looked up after setListeners. The watcher that uses this row runs only when the text
        // changes, and nothing in this method changes the text.
        mTermsAndConditionsLayout = (LinearLayout) view.findViewById(R.id.createAccountToCLayout);

        // In create mode the terms row starts hidden and becomes tappable; in reset mode it keeps
        // its visibility from the layout and gets no click listener.
        if (mEntryReason == EntryReason.CreatingAccount) {
            mTermsAndConditionsLayout.setVisibility(View.INVISIBLE);
            mTermsAndConditionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.termsOfServiceClicked();
                }
            });
        }
    }

    /** Sets the content on this page - creation and resetting */
    private void setLayoutContent() {
        switch (mEntryReason) {
            case CreatingAccount:
                break;
            case ResettingAccount:
                // In reset mode, a blank name clears the greeting instead of leaving the name slot
                // in the formatted header empty.
                if (mFullName.isEmpty())
                    mHeader.setText("");

                mSubHeader.setText(getString(R.string.reset_label_header));
                mSubTextHeader2.setText(getString(R.string.reset_label_subtext));
                mNextButton.setText(getString(R.string.reset_label_submit));
        }
    }

    private void setTypefaces() {
        mHeader.setTypeface(mLightQuicksand);
        super.setTextViewTypefaces(new ArrayList<TextView>(Arrays.asList(mSubHeader, mNextButton)), mBoldQuicksand);
        super.setTextViewTypefaces(new ArrayList<TextView>(Arrays.asList(mSubTextHeader2, mPasswordInput, mShowPasswordButton, mSwitch)), mRegularQuicksand);
    }

    /** All listeners for this screen */
    private void setListeners() {
        //region Show Password Text Button Listener
        mShowPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the typeface again after the toggle, so both views keep the regular font
                // whatever the toggle changed.
                SnapCallbacks.showOrHideTextField(mShowPasswordButton, mPasswordInput, getContext());
                mPasswordInput.setTypeface(mRegularQuicksand);
                mShowPasswordButton.setTypeface(mRegularQuicksand);
            }
        });
        // endregion

        //region Submit on the Keyboard Next Button Listener
        mPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only when the next button is enabled, and consumes the action
                // either way.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mNextButton.isEnabled())
                        submitPassword();
                    return true;
                }
                return false;
            }
        });
        // endregion

        // region Check Password Length on Text Change Listener
        mPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                checkSubmissionAvailability();
            }
        });
        // endregion

        //region Fingerprint Settings Switch Checked Listener
        if (mEnableFingerprint) {
            // Each toggle asks the host to act, and the host answers through
            // fingerprintPermissionFeedback.
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    mListener.createAccountFingerprintAction(b);
                }
            });
        } else {
            mSwitch.setVisibility(View.INVISIBLE);
        }
        //endregion

        //region Next Button Listener
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked next button!");
                submitPassword();
            }
        });
        //endregion
    }

    /** Submit the password to the submission callback */
    private void submitPassword()
    {
        // Hides the keyboard before handing off, if the password field has focus.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mPasswordInput.hasFocus()) {
            imm.hideSoftInputFromWindow(mPasswordInput.getWindowToken(), 0);
        }

        String password = mPasswordInput.getText().toString();
        // The mode picks the callback; both get the unformatted phone number.
        if (mEntryReason == EntryReason.CreatingAccount) {
            mListener.passwordSubmitted(mPhoneNumber, password);
        } else {
            mListener.passwordResetting(mPhoneNumber, password);
        }

    }

    /** Checks that the password being used is long enough for submission */
    private void checkSubmissionAvailability()
    {
        int length = mPasswordInput.getText().length();
        // At exactly the minimum length the button turns on, and one character less turns it off.
        // In reset mode this method only ever hides the terms row and never shows it.
        if (length >= Constants.PASSWORD_LENGTH_MIN) {
            mNextButton.setEnabled(true);
            if (mEntryReason == EntryReason.CreatingAccount)
                mTermsAndConditionsLayout.setVisibility(View.VISIBLE);
        } else {
            mNextButton.setEnabled(false);
            mTermsAndConditionsLayout.setVisibility(View.INVISIBLE);

        }
    }

    public void fingerprintPermissionFeedback(boolean toggled)
    {
        // setChecked also notifies the checked listener from setListeners when the state actually
        // changes.
        mSwitch.setChecked(toggled);
    }

    public interface OnFragmentInteractionListener {
        void passwordSubmitted(String phone, String password);
        void passwordResetting(String phone, String password);
        void createAccountFingerprintAction(boolean toggled);
        void termsOfServiceClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume, focuses the password field and asks for the keyboard through the static
        // helper in CodeInputFragment.
        CodeInputFragment.showSoftKeyboard(getActivity(), mPasswordInput);
    }
}
