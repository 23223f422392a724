package me.calrolix.standard2.fragments.activation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;
import me.calrolix.standard2.utilities.Constants;
import me.calrolix.standard2.utilities.SnapCallbacks;

/**
 * Phone entry for a password reset. mActualPhoneTextField holds the raw digits that are validated
 * and submitted. mPhoneText shows the formatted version.
 */
public class ForgotPasswordFragment extends BaseFragment implements SnapCallbacks.CheckSubmissionCallback {

    private static final String RESET_PASS_PHONE_NUM_PARAM = "PhoneNumber";

    // Ui elements
    private TextView mHeader1;
    private TextView mHeader2;
    private TextView mSubHeader1;
    private TextView mSubHeader2;
    private EditText mPhoneText;
    private EditText mActualPhoneTextField;
    private Button mSubmitButton;
    private Button mClearPhoneButton;

    // Tracker for the parameters being passed into the fragment for later use
    private String mPassedInPhone = "";

    // The hosting Activity, set when the fragment is attached
    private OnFragmentInteractionListener mListener;

    public static ForgotPasswordFragment newInstance(String phoneNumber) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString(RESET_PASS_PHONE_NUM_PARAM, phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, the submit button starts disabled and both fields start empty.
     */
    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    public ForgotPasswordFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPassedInPhone = getArguments().getString(RESET_PASS_PHONE_NUM_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get references to all the UI elements
        mSubmitButton = (Button)view.findViewById(R.id.resetPasswordSubmitButton);
        mClearPhoneButton = (Button) view.findViewById(R.id.resetPhoneClearButton);
        mHeader1 = (TextView)view.findViewById(R.id.resetPassHeader);
        mHeader2 = (TextView)view.findViewById(R.id.resetPassHeader2);
        mSubHeader1 = (TextView)view.findViewById(R.id.resetSubHeader);
        mSubHeader2 = (TextView)view.findViewById(R.id.resetSubHeader2);
        mPhoneText = (EditText)view.findViewById(R.id.resetPhoneEditText);
        mActualPhoneTextField = (EditText)view.findViewById(R.id.resetActualPhoneField);

        // Focus the phone field and bring up the keyboard
        mActualPhoneTextField.requestFocus();
        sharedApp().showKeyboard(mActualPhoneTextField);

        // Set the listeners up
        setupInputField();
        setupButtons();

        // Set fonts
        setTypefaces();

        // The button stays greyed out until a phone number is present
        if (mPassedInPhone.isEmpty()) {
            mSubmitButton.setEnabled(false);
        } else {
            mSubmitButton.setEnabled(true);
        }

        // Set the UI to show the formatted phone number - cache the non formatted value in
        // the hidden text field
        mActualPhoneTextField.setText(mPassedInPhone);
        mPhoneText.setText(SnapCallbacks.formatToPhone(mPassedInPhone));
    }

    private void setTypefaces() {
        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(
                mHeader1,
                mHeader2)
        ), mLightQuicksand);

        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(
                mSubHeader2,
                mPhoneText)
        ), mRegularQuicksand);

        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(
                mSubmitButton,
                mSubHeader1)
        ), mBoldQuicksand);
    }

    private void setupInputField() {
        mActualPhoneTextField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear text button should only appear when the field has text
                if (s.length() == 0) {
                    mClearPhoneButton.setAlpha(0);
                    mClearPhoneButton.setClickable(false);
                } else {
                    mClearPhoneButton.setAlpha(1);
                    mClearPhoneButton.setClickable(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Submit when the user presses done on the keyboard
        mActualPhoneTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is consumed even when submit is disabled, so the keyboard action is not
                // passed on to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mSubmitButton.isEnabled()) {
                        // callOnClick takes the same path as a tap: it dismisses the keyboard and
                        // submits the raw digits.
                        mSubmitButton.callOnClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // When the user taps on the fake text view the keyboard should toggle
        SnapCallbacks.toggleKeyboardOnField(mActualPhoneTextField);

        // Setup the phone number input field
        SnapCallbacks.setupPhoneInput(mPhoneText, mActualPhoneTextField, this);
    }

    private void setupButtons() {
        // Submit the phone number for a password reset
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedApp().dismissKeyboard(getActivity());
                // The unformatted digits are submitted, not the displayed formatted text.
                mListener.resetPasswordSubmitPhone(mActualPhoneTextField.getText().toString());
            }
        });

        // Allow user to clear a text field if necessary
        mClearPhoneButton.setAlpha(0);
        mClearPhoneButton.setClickable(false);
        mClearPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The TextWatcher also hides the button after this. The lines below repeat that
                // directly.
                mActualPhoneTextField.setText("");
                mClearPhoneButton.setAlpha(0);
                mClearPhoneButton.setClickable(false);
            }
        });

    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof ForgotPasswordFragment.OnFragmentInteractionListener) {
            mListener = (ForgotPasswordFragment.OnFragmentInteractionListener) context;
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
    public void checkSubmission() {
        // This is an exact length, not a minimum. Raw input that is shorter or longer keeps submit
        // disabled.
        if (mActualPhoneTextField.getText().toString().length()
                == Constants.PHONE_LENGTH_MAX) {
            mSubmitButton.setEnabled(true);
        } else {
            mSubmitButton.setEnabled(false);
        }
    }

    public interface OnFragmentInteractionListener {
        void resetPasswordSubmitPhone(String phoneNumber);
    }
}
