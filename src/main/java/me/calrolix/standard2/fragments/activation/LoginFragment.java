/*
 * Runs the login screen: it reads a saved phone number and two fingerprint flags from its
 * arguments, wires the phone, password, clear, show-password, forgot and login controls, and
 * reports user actions to the hosting activity through OnFragmentInteractionListener. The host
 * must implement that interface, or attaching fails. Arguments are read in onCreate before
 * onViewCreated builds the views. After each password edit, checkSubmission brings the clear
 * buttons and the login button in line with both inputs. The fingerprint switch starts from the
 * passed flag and reports each change back to the host. It is unchecked when the phone is cleared
 * or when a deletion starts at index 9 of the phone input.
 */
package me.calrolix.standard2.fragments.activation;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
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
import me.calrolix.standard2.utilities.CalrolixStandardApp;

/*
    This will support phone/password entry.

    If we decide to show fingerprint stuff, it goes here.

 */
public class LoginFragment extends FailureBaseFragment implements SnapCallbacks.CheckSubmissionCallback {

    /**
     * Argument bundle keys written by newInstance and read back in onCreate; the log tag is only
     * used for the switch debug message.
     */
    private static String TAG = "LoginFragment";
    private static String ARG_PHONE = "arg_phone";
    private static String ARG_CAN_USE_FINGERPRINT_READER = "LoginFingerprints";
    private static String ARG_ENABLE_FINGERPRINT_SWITCH = "LoginEnableFingerprintSwitch";

    private Button mShowPasswordButton, mClearPhoneButton, mClearPasswordButton, mForgotButton;
    private Button mLoginButton;
    private EditText mActualPhoneInput, mPasswordPinText, mPhoneText;
    private TextView mHeaderText;

    // fingerprint switch
    private SwitchCompat mTouchSwitch;
    /**
     * Phone number passed at creation. It is read as empty ("") when the key is absent from a
     * non-null arguments bundle, and an empty value makes the phone field start blank and take
     * keyboard focus.
     */
    private String mSavedPhone;
    /**
     * Whether the device may offer fingerprint login, and whether the switch should start checked.
     */
    private boolean mCanUseFingerprint, mEnableFingerprintSwitch;

    // communicating with parent activity
    private OnFragmentInteractionListener mListener;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Preferred way to build the fragment, since onCreate only fills the fields from this
     * arguments bundle.
     */
    public static LoginFragment newInstance(String phone, boolean canUseFingers, boolean enableFingerSwitch) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, phone);
        args.putBoolean(ARG_CAN_USE_FINGERPRINT_READER, canUseFingers);
        args.putBoolean(ARG_ENABLE_FINGERPRINT_SWITCH, enableFingerSwitch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSavedPhone = getArguments().getString(ARG_PHONE, "");
            mCanUseFingerprint = getArguments().getBoolean(ARG_CAN_USE_FINGERPRINT_READER);
            mEnableFingerprintSwitch = getArguments().getBoolean(ARG_ENABLE_FINGERPRINT_SWITCH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the fingerprint switch enabled the keyboard is not raised, leaving the screen free
        // for the host's fingerprint flow.
        if (!mEnableFingerprintSwitch)
            decideKeyboardFocus();
    }

    /**
     * Focus goes to the password field when a phone number was supplied, otherwise to the phone
     * field, and the shared app object shows the keyboard for it.
     */
    private void decideKeyboardFocus() {
        EditText focusedText;

        // request keyboard focus here
        if (!mSavedPhone.isEmpty()) {
            focusedText = mPasswordPinText;
        } else {
            focusedText = mActualPhoneInput;
        }
        sharedApp().showKeyboard(focusedText);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get handles to views
        mClearPhoneButton = (Button) view.findViewById(R.id.clearPhoneButton);
        mClearPasswordButton = (Button) view.findViewById(R.id.clearPasswordButton);
        mForgotButton = (Button) view.findViewById(R.id.loginForgotButton);
        mShowPasswordButton = (Button) view.findViewById(R.id.loginShowPasswordButton);
        mLoginButton = (Button) view.findViewById(R.id.loginButton);
        mActualPhoneInput = (EditText) view.findViewById(R.id.actualPhoneInput);
        mPhoneText = (EditText) view.findViewById(R.id.loginPhone);
        mPasswordPinText = (EditText) view.findViewById(R.id.loginPassword);
        mTouchSwitch = (SwitchCompat) view.findViewById(R.id.loginFingerprintSwitch);
        // The initial state is set before the change listener is attached below, so this first
        // setChecked does not notify the host.
        mTouchSwitch.setChecked(mEnableFingerprintSwitch);

        mHeaderText = (TextView) view.findViewById(R.id.loginHeaderText);

        // set up buttons, text fields, typefaces, etc
        setupButtons();
        // Buttons are set up before the text fields, so the login button is already disabled when
        // the password watcher first runs checkSubmission.
        setupTextFields();
        setupTypefaces();

        mTouchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // let parent activity handle the fingerprint action
                Log.d(TAG, "Toggled touch switch: " + (isChecked));
                // Switch listeners fire only on a real change of state, so each toggle, including
                // the programmatic unchecks elsewhere in this class, reaches the host once.
                mListener.loginFingerprintAction(isChecked);
            }
        });

        // Filling the saved phone happens after setupTextFields, so the phone watcher already sees
        // this text being set.
        if (!mSavedPhone.isEmpty())
            mActualPhoneInput.setText(mSavedPhone);

        // disable non-compatible fingerprint readers
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !mCanUseFingerprint)
            mTouchSwitch.setVisibility(View.INVISIBLE);

        // The host is asked to prompt for fingerprint on every view creation, even when the switch
        // was made invisible just above.
        mListener.loginPromptFingerprint();
    }

    private void setupTypefaces() {
        // set all typefaces
        ArrayList<TextView> views = new ArrayList<TextView>(Arrays.<TextView>asList(
                mForgotButton,
                mShowPasswordButton,
                mTouchSwitch
        ));
        super.setTextViewTypefaces(views, mRegularQuicksand);

        ArrayList<TextView> moreViews = new ArrayList<TextView>(Arrays.<TextView>asList(
                mPhoneText,
                mPasswordPinText,
                mHeaderText,
                mLoginButton
        ));
        // Phone, password, header and login button get the bold face; forgot, show-password and
        // the switch get the regular face.
        super.setTextViewTypefaces(moreViews, mBoldQuicksand);
    }

    private void setupButtons() {
        // clear buttons start hidden
        mClearPhoneButton.setVisibility(View.INVISIBLE);
        mClearPasswordButton.setVisibility(View.INVISIBLE);

        // button action bindings
        mClearPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear the field
                mActualPhoneInput.setText("");
                // disable fingerprint since there's a new one to be entered
                mTouchSwitch.setChecked(false);
            }
        });
        mClearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear the field
                mPasswordPinText.setText("");
            }
        });

        // Sends whatever phone text is in the field at tap time, so an edited number is passed
        // rather than the one from creation.
        mForgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This passes the phone in the field now, which starts as the one given at
                // creation.
                mListener.loginTappedForgot(mActualPhoneInput.getText().toString());
            }
        });
        mShowPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deal with showing/hiding password or PIN
                Typeface quicksand = ((CalrolixStandardApp) getActivity().getApplication()).mQuicksandRegular;
                // The typeface is set again on both views after the toggle, so they end with the
                // regular face whatever the toggle left on them.
                SnapCallbacks.showOrHideTextField(mShowPasswordButton, mPasswordPinText, getContext());
                mPasswordPinText.setTypeface(quicksand);
                mShowPasswordButton.setTypeface(quicksand);
            }
        });

        // submit phone and password
        mLoginButton.setEnabled(false);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is dismissed before the phone and password strings go to the host.
                sharedApp().dismissKeyboard(getActivity());
                mListener.loginSubmit(mActualPhoneInput.getText().toString(), mPasswordPinText.getText().toString());
            }
        });
    }


    private void setupTextFields() {

        // -- phone input
        mActualPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // after == 0 means characters are being removed with nothing inserted; only a
                // removal that begins exactly at index 9 unchecks the switch.
                if (start == 9 && after == 0) {
                    // a character was removed at position 9, so disable fingerprints
                    mTouchSwitch.setChecked(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                return;
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                return;
            }
        });

        // -- password / pin input
        // enforce max length of PIN code
        InputFilter[] filterArray = new InputFilter[1];
        // LengthFilter rejects typed or pasted input beyond Constants.PASSWORD_LENGTH_MAX_PUBLIC
        // characters.
        filterArray[0] = new InputFilter.LengthFilter(Constants.PASSWORD_LENGTH_MAX_PUBLIC);
        mPasswordPinText.setFilters(filterArray);

        mPasswordPinText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every password change, so button states follow each keystroke.
                checkSubmission(); // updates enabled status of login button
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                return;
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                return;
            }
        });

        // handle keyboard submit for password field
        mPasswordPinText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done is always consumed by returning true, so the keyboard's default action does
                // not run, but login is only triggered when the button is already enabled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mLoginButton.isEnabled()) {
                        mLoginButton.callOnClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // set up custom input handling for the phone fields
        SnapCallbacks.setupPhoneInput(mPhoneText, mActualPhoneInput, this);

    }


    /**
     * Clear buttons are shown and enabled only while their field has text. Login is enabled only
     * when the password has at least one character and the phone length equals
     * Constants.PHONE_LENGTH_MAX exactly, so a phone one character short keeps the button disabled
     * even with a password entered.
     */
    @Override
    public void checkSubmission() {
        // mLoginButton depends...
        // 1. valid PIN code input (at least 1 char)
        int plen = mPasswordPinText.getText().toString().length();
        // 2. valid phone number input
        int phlen = mActualPhoneInput.getText().toString().length();

        // handle clear phone button
        if (phlen > 0) {
            mClearPhoneButton.setEnabled(true); // allow clearing of wrong inputs
            mClearPhoneButton.setVisibility(View.VISIBLE);
        } else {
            mClearPhoneButton.setEnabled(false);
            mClearPhoneButton.setVisibility(View.INVISIBLE);
        }

        // clear password button
        if (plen > 0) {
            mClearPasswordButton.setEnabled(true);
            mClearPasswordButton.setVisibility(View.VISIBLE);
        } else {
            mClearPasswordButton.setEnabled(false);
            mClearPasswordButton.setVisibility(View.INVISIBLE);
        }

        boolean passwordOK = (plen >= 1);
        boolean phoneOK = (phlen == Constants.PHONE_LENGTH_MAX);
        boolean enableLoginButton = (passwordOK && phoneOK);
        mLoginButton.setEnabled(enableLoginButton);
    }


    @Override
    protected void specifyFailureView() {
        // The header text view is handed to FailureBaseFragment as the view used for failure
        // display.
        mFailureView = mHeaderText;
    }


    // public methods that will be called by parent activity as needed

    // feedback from the parent activity on the fingerprint setting
    public void fingerprintPermissionFeedback(boolean allowedFingerprint) {
        // A change here fires the switch listener, which sends the new state back through
        // loginFingerprintAction.
        mTouchSwitch.setChecked(allowedFingerprint);
    }


    // communication with parent activity
    public interface OnFragmentInteractionListener {
        void loginTappedForgot(String phoneNumber);
        void loginSubmit(String phone, String password);
        void loginPromptFingerprint();
        void loginFingerprintAction(boolean enableFingerprint);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws immediately rather than
        // failing later on a button tap.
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
        // Releases the reference to the host activity once the fragment is detached.
        mListener = null;
    }
}
